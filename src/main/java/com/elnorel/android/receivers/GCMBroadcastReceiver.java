/*
 * Forwards each broadcast it receives to ServiceReceiverGCM and holds a wake lock until that
 * service calls completeWakefulIntent on the same intent.
 */
package com.elnorel.android.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // The incoming intent is redirected to the service by setting its component, so extras such as
    // "content" reach handleIntent unchanged.
    ComponentName comp = new ComponentName(context.getPackageName(), ServiceReceiverGCM.class.getName());
    WakefulBroadcastReceiver.startWakefulService(context, (intent.setComponent(comp)));
    // Sets the result code so an ordered broadcast sees the message as handled.
    setResultCode(Activity.RESULT_OK);
  }
}
