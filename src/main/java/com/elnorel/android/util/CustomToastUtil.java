/*
 * Shows a Toast centred on screen whose view is inflated from the custom_toast layout, with the
 * message set into its text view; the resource variant looks up the string first. A null activity
 * shows nothing.
 */
package com.elnorel.android.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.android.R;

public class CustomToastUtil {

	public static void showToastResource (Activity activity, int messageId, int duration) {
		String message = null;
		if (activity != null) {
			message = activity.getString(messageId);
			showToastMessage(activity, message, duration);
		}
	}
	
	public static void showToastMessage (Activity activity, String message, int duration) {
		if (activity == null)
			return;
		// Toast.LENGTH_SHORT is 0 and LENGTH_LONG is 1, so a zero or negative duration becomes the
		// long duration.
		if (duration <= 0) {
			duration = 1;
		}
	    LayoutInflater inflater = activity.getLayoutInflater();

	        View layout = inflater.inflate(R.layout.custom_toast,
	                                       (ViewGroup) activity.findViewById(R.id.toast_layout_root));

	        TextView text = (TextView) layout.findViewById(R.id.text);
	        text.setText(message);

	        Toast toast = new Toast(activity);
	        toast.setDuration(duration);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.setView(layout);
	        toast.show();
	}
	
}
