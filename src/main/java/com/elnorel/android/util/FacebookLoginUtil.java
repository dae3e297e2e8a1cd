/*
 * Runs the Facebook login flow. login registers a result callback with the CallbackManager and
 * then asks LoginManager for read permissions. On success, the callback fires an asynchronous
 * Graph "me" request. When that request completes, the callback reads a temporary user id from
 * preferences and starts FacebookConnectAfterLogin with the SDK's current token. The Activity's
 * onActivityResult must hand results to the same CallbackManager, or the callback never fires.
 */
package com.elnorel.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.elnorel.android.activity.EversnapBaseActivity;
import com.elnorel.android.prefs.FacebookPref;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.FacebookConnectAfterLogin;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginUtil {
    public static AccessToken getCurrentAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public static void logOut(Context context) {
        LoginManager.getInstance().logOut();
        // LoginManager's logOut clears the current token, and this check then clears it again
        // whenever one is still set.
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    public static FacebookCallback<LoginResult> createLoginCallback(final Context context, final CallbackManager callbackManager,
            final AsyncUtil.AsyncTaskCallback<Integer> callback) {
        return new FacebookCallback<LoginResult>() {

            // A single Bundle per callback serves both sides of the exchange. onSuccess puts the
            // "fields" parameter into it for the request, and onCompleted later adds the user's
            // fields to that same Bundle.
            public Bundle params = new Bundle();

            @Override
            public void onSuccess(final LoginResult loginResult) {
                GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                        // The temp id is read with a default of 0, so a missing "userid_temp" key
                        // passes 0 to FacebookConnectAfterLogin.
                        int tempUserId = ElnorelPref.getPreferences(context).getInt(
                                "userid_temp", 0);
                        graphResponse.toString();
                        // getString throws when a field is absent; email may not be granted, so it
                        // is read with optString. The exception is only printed, and
                        // FacebookConnectAfterLogin does not run.
                        try {
                            if (jsonObject != null) {
                                params.putString("id", jsonObject.getString("id"));


                                params.putString("first_name", jsonObject.getString("first_name"));
                                params.putString("last_name", jsonObject.getString("last_name"));
                                params.putString("name", jsonObject.getString("name"));
                                params.putString("email", jsonObject.optString("email"));
                            }

                            // This runs even when jsonObject is null. It takes the token from
                            // AccessToken.getCurrentAccessToken() rather than from the
                            // LoginResult, so it relies on the SDK having already stored the new
                            // token.
                            FacebookConnectAfterLogin afterLogin = new FacebookConnectAfterLogin(
                                    FacebookLoginUtil.getCurrentAccessToken().getToken(),
                                    context, false, tempUserId, callback);
                            afterLogin.execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The fields must be put into the Bundle before setParameters, because that call
                // copies the parameters the request will send.
                params.putString("fields", "id,name,last_name,email,first_name");
                graphRequest.setParameters(params);//set bundle to request
                graphRequest.executeAsync();//executes the request
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        };
    }

    public static void login(Activity activity, CallbackManager callbackManager,
            AsyncUtil.AsyncTaskCallback<Integer> callback) {
        FacebookCallback<LoginResult> loginCallback = createLoginCallback(activity, callbackManager, callback);
        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

        ArrayList<String> permissions = new ArrayList<>();
        // The configured permissions come first, followed by the permissions of any saved token.
        permissions.addAll(Arrays.asList(FacebookPref.permissions));

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            // The list is not deduplicated, so a permission that is both configured and already
            // granted appears twice in the request.
            for(String permission : accessToken.getPermissions()) {//Saved token
                permissions.add(permission);
            }
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    public static void loginWithBaseActivity(EversnapBaseActivity activity, CallbackManager callbackManager,
            Runnable callback) {
    }

}
