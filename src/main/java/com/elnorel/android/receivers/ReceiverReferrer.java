/*
 * Stores the invitation code from a Play Store install-referrer broadcast so the app can use it
 * later. The referrer string is parsed as query parameters, and the first "invitationcode" value
 * is saved in the shared preferences under "pending_invitation_code".
 */
package com.elnorel.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.Utils;

import java.util.List;
import java.util.Map;

public class ReceiverReferrer extends BroadcastReceiver {

  public final String tag = ReceiverReferrer.class.getName();

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Returns quietly when the intent or its extras bundle is missing, because the referrer is
    // read from the extras.
    if (intent == null || intent.getExtras() == null) return;

    if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
      String referrer = intent.getExtras().getString("referrer");
      try {
        Map<String, List<String>> params = Utils.parseQueryParams(referrer);

        final SharedPreferences.Editor editor = ElnorelPref.getPreferences(context).edit();

        String invitationCode = null;

        // Only the first value is used when the parameter appears more than once.
        if (params.containsKey("invitationcode")) {
          invitationCode = params.get("invitationcode").get(0);
        }

        if (!TextUtils.isEmpty(invitationCode)) {
          try {
            editor.putString("pending_invitation_code", invitationCode);
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
        // The edit is committed even when no code was found. The outer catch swallows any failure,
        // such as the parameters failing to parse or getPreferences returning null, and in that
        // case nothing is stored.
        editor.commit();

      } catch (Exception e) {
      }
    }
  }
}
