/*
 * Static helpers that send screen views and events to the EasyTracker instance, plus a Parcelable
 * bundle that carries an event's category, action and label between components. Both send methods
 * return without sending when the context is null.
 */
package com.elnorel.android.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AnalyticsTracker
{
	public static void trackScreen(Context context, String screen)
	{
		if (context == null)
		{
			return;
		}

		final EasyTracker tracker = EasyTracker.getInstance(context);

		// set the screen name for the following hit
		tracker.set("&cd", screen);
		// this is needed for sending it
		tracker.send(MapBuilder.createAppView().build());
	}

	public static void trackEvent(Context context, String category, String action, String label)
	{
		if (context == null)
		{
			return;
		}

		// The event value argument is null, so the hit carries no value.
		EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, null).build());
	}

	/**
	 * Fields are written and read in the same order, category, action, label; changing one side
	 * without the other shifts the values.
	 */
	public static class AnalyticsBundle implements Parcelable
	{
		public String		category;
		public String		action;
		public String		label;

		public AnalyticsBundle(Parcel in)
		{
			category = in.readString();
			action = in.readString();
			label = in.readString();
		}

		public static AnalyticsBundle of(String category, String action, String label)
		{
			AnalyticsBundle analyticsBundle = new AnalyticsBundle();
			analyticsBundle.category = category;
			analyticsBundle.action = action;
			analyticsBundle.label = label;

			return analyticsBundle;
		}

		/**
		 * Leaves action null; Parcel writes and reads null strings, so it round-trips as null.
		 */
		public static AnalyticsBundle ofCategoryLabel(String category, String label)
		{
			AnalyticsBundle analyticsBundle = new AnalyticsBundle();
			analyticsBundle.category = category;
			analyticsBundle.label = label;

			return analyticsBundle;
		}

		public String getCategory()
		{
			return category;
		}

		public String getLabel()
		{
			return label;
		}

		/**
		 * Used by the factory methods; all fields start null.
		 */
		public AnalyticsBundle()
		{

		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(category);
			dest.writeString(action);
			dest.writeString(label);
		}

		/**
		 * Parcelable requires this CREATOR to rebuild bundles through the Parcel constructor.
		 */
		public static final Parcelable.Creator<AnalyticsBundle> CREATOR = new Parcelable.Creator<AnalyticsBundle>()
		{
			@Override
			public AnalyticsBundle createFromParcel(Parcel in)
			{
				return new AnalyticsBundle(in);
			}

			@Override
			public AnalyticsBundle[] newArray(int size)
			{
				return new AnalyticsBundle[size];
			}
		};
	}

}
