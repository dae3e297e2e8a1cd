/*
 * Logs in with the current Facebook access token. A progress dialog shows while the background
 * step posts the token, stores the returned user key and profile fields in the app's preferences,
 * and returns the response JSON with the token added, or null after any failure. Nothing is
 * written to the preferences unless the whole response parses, since all writes are applied
 * together at the end.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.content.SharedPreferences;

import ch.boye.httpclientandroidlib.util.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.elnorel.android.R;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.ElnorelAPI;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

public class PostFbLoginTask extends AsyncTask<Void,Void,JSONObject> {

    public final String facebookToken;
    public final String facebookUserId;
    public final Context context;
    public final String email;
    public final SharedPreferences prefs;
    public ProgressDialogStoppable progressDialog;


    public PostFbLoginTask(Context context,String email) {
        // A current Facebook access token must exist when the task is built; its user id and token
        // are captured here.
        this.facebookUserId= AccessToken.getCurrentAccessToken().getUserId();
        this.facebookToken= AccessToken.getCurrentAccessToken().getToken();
        this.context=context;
        this.email=email;
        prefs =ElnorelPref.getPreferences(context);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (context==null)return;
        // No dialog is created without a context, and onPostExecute makes the same check before
        // dismissing.
        progressDialog= ProgressDialogStoppable.showProgressRes(context,null,R.string.waitingtxt,false);
    }

    @Override
    public JSONObject doInBackground(Void... voids) {
        try {
            RestRequest request=new RestRequest(context,false);
            JSONObject jsonBody=new JSONObject();
            jsonBody.put(ElnorelAPI.KEY_FACEBOOK_TOKEN,this.facebookToken);
            jsonBody.put(ElnorelAPI.PARAM_PLATFORM,"android");
            String result=request.post(ElnorelAPI.URL_FACEBOOK_LOGIN, jsonBody, new int[]{201}).getBody();
            jsonBody=new JSONObject(result);
            SharedPreferences.Editor editor=prefs.edit();
            // Missing required keys such as key, user_id, thumb, firstName or lastName throw
            // before apply, leaving the preferences untouched and returning null.
            editor.putString("user_key",jsonBody.getString("key"));
            // Without an email in the response, fall back to the given email, then to the Facebook user id
            editor.putString("user_email", jsonBody.optString("email", !TextUtils.isBlank(PostFbLoginTask.this.email)
                    ? PostFbLoginTask.this.email : PostFbLoginTask.this.facebookUserId));
            editor.putInt("userid_temp",jsonBody.getInt("user_id"));
            // The user id is read again from the current token, not from the value captured in the
            // constructor.
            editor.putString("fb_userid", AccessToken.getCurrentAccessToken().getUserId());
            editor.putString(ElnorelAPI.KEY_FACEBOOK_TOKEN,this.facebookToken);
            editor.putString("user_thumb",jsonBody.getString("thumb"));
            editor.putString("user_first_name",jsonBody.getString("firstName"));
            editor.putString("user_last_name",jsonBody.getString("lastName"));
            // Absent flags default to false.
            editor.putBoolean("user_is_photographer",jsonBody.optBoolean("isPhotographer",false));
            editor.putBoolean("user_is_app_customer",jsonBody.optBoolean("isAppCustomer",false));
            editor.putBoolean("user_is_photography_customer",jsonBody.optBoolean("isPhotographyCustomer",false));
            editor.putBoolean("user_is_photography_guest",jsonBody.optBoolean("isWasPhotographyGuest",false));
            editor.apply();
            // The token is added to the returned object after saving, so callers get it alongside
            // the server's fields.
            jsonBody.put(ElnorelAPI.KEY_FACEBOOK_TOKEN,this.facebookToken);
            return jsonBody;
        } catch (Exception e) {
            // The exception is only reported to Crashlytics when Fabric is initialized.
            if (Fabric.isInitialized())Crashlytics.logException(e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(JSONObject jsonBodyResponse) {
        // The result is ignored here.
        if (this.context==null)return;
        progressDialog.dismiss();
    }
}
