/*
 * Static helpers for login state, string emptiness and starting a logout task.
 */
package com.elnorel.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.AsynchronousLogoutTask;

public class ApplicationUtil
{
	public static boolean isLoggedIn(Context context)
	{
		SharedPreferences preferences = ElnorelPref.getPreferences(context);
		// A missing key returns the null default, so an absent key and an empty key both mean not
		// logged in.
		return !TextUtils.isEmpty(preferences.getString("user_key", null));
	}

	public static boolean isNotEmpty(String string)
	{
		return !TextUtils.isEmpty(string);
	}

	public static AsyncTask<Void, Void, Boolean> logout(Activity activity, final AsyncUtil.AsyncTaskCallback<Boolean> callback)
	{
		final AsynchronousLogoutTask task = new AsynchronousLogoutTask(activity, callback);
		// The task is returned already started so callers can cancel it, for example through
		// AsyncUtil.cancelTask.
		task.execute();
		return task;
	}
}
