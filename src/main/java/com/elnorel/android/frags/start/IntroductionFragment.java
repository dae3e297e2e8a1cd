/*
 * Hosts the start screen, where a user can go on to email sign-in or sign-up through the host
 * container, open the privacy policy, or log in with Facebook. The Facebook path runs in a fixed
 * order. The button asks LoginManager for read permissions, and the result comes back through
 * onActivityResult to the activity's callback manager. facebookCallback then spins the logo and
 * requests the user's Graph profile, and the profile fields go into createLoginTask, whose
 * PostFbLoginTask result either opens email confirmation or completes login. The view fields are
 * filled by the generated binding class, and the navigation casts need the host activity to be a
 * FirstActivityContainer.
 */
package com.elnorel.android.frags.start;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.elnorel.android.R;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.frags.dialogfragments.DialogFragmentShowPrivacyPolicy;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.FacebookPref;
import com.elnorel.android.task.PostFbLoginTask;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.FacebookLoginUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroductionFragment extends EversnapBaseFragment
{
    /**
     * Spun while the Facebook login is in progress; bound from R.id.logoImageView by the binding
     * class.
     */
    ImageView eversnapLogo;

    /**
     * The server login started from the profile callback; kept so onPause can cancel it.
     */
    PostFbLoginTask loginTask;

    // Variables related to Facebook Login
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>()
    {
        // One Bundle per fragment instance serves twice: first as the Graph request parameters
        // carrying "fields", then, with the profile values added, as the user bundle handed to
        // createLoginTask, which therefore still holds the "fields" entry. Repeated logins
        // overwrite the same keys.
        Bundle params = new Bundle();

        @Override
        public void onSuccess(LoginResult loginResult)
        {
            // Rotates the logo from 0 to 360 degrees every 2000 ms without end, reversing
            // direction each cycle; the login task's onPostExecute cancels it.
            logoAnimator = ObjectAnimator.ofFloat(eversnapLogo, "rotation", 0f, 360f);
            logoAnimator.setRepeatCount(ValueAnimator.INFINITE);
            logoAnimator.setRepeatMode(ValueAnimator.REVERSE);
            logoAnimator.setDuration(2000);
            logoAnimator.start();
            summaryDescription.setVisibility(View.VISIBLE);
            summaryDescription.setText(getString(R.string.wait_for_login));

            // Asks the Graph API for the logged-in user's own profile with the fresh token; the
            // callback runs when the response arrives, after onSuccess has already returned.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback()
                    {
                        @Override
                        public void onCompleted(JSONObject object,
                                                GraphResponse response)
                        {
                            response.toString();
                            // A failed profile request gives no object.
                            if (object == null)
                            {
                                showLoginFailure();
                                return;
                            }

                            try
                            {

                                // getString throws JSONException when id, first_name, last_name or
                                // name is missing, which lands in the catch and shows the failure
                                // dialog; email uses optString with an empty default because the
                                // profile may not include it.
                                params.putString("id",
                                        object.getString("id"));
                                params.putString("first_name",
                                        object.getString("first_name"));
                                params.putString("last_name",
                                        object.getString("last_name"));
                                params.putString("name", object.getString("name"));
                                params.putString("email", object.optString("email", ""));

                                createLoginTask(params);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                showLoginFailure();
                            }
                        }
                    });
            // Limits the profile to these fields; it is set after the callback is built but before
            // executeAsync, so the request carries it.
            params.putString("fields", "id,name,last_name,email,first_name");

            request.setParameters(params);
            request.executeAsync();
        }

        @Override
        public void onCancel()
        {
            // A cancelled login is undone through FacebookLoginUtil, and so is a failed one below;
            // neither case shows a dialog.
            FacebookLoginUtil.logOut(getActivity());
        }

        @Override
        public void onError(FacebookException e)
        {
            e.printStackTrace();
            FacebookLoginUtil.logOut(getActivity());
        }
    };

    /**
     * Status line under the logo; it shows the wait text, then the email wait text or the error
     * text.
     */
    TextView summaryDescription;

    Button facebookLoginButton;

    TextView emailSignupButton;

    TextView signInText;
    /**
     * Created afresh on each successful Facebook login and cancelled when the login task finishes.
     */
    private ValueAnimator logoAnimator;

    /**
     * Both navigation methods cast the host activity, so this fragment must live in a
     * FirstActivityContainer; the binding class wires them to the sign-up and sign-in views.
     */
    public void goToSigninFragment() {
        ((FirstActivityContainer)getActivity()).showSignIn();
    }

    public void goToSignupFragment() {
        ((FirstActivityContainer)getActivity()).showSignUp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frag_introduction, container, false);
        // Fills the view fields and click handlers through the generated binding; this must happen
        // before onViewCreated uses those fields.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    /** The Facebook login started from this fragment reports here; it goes on to the callback manager. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        getBaseActivity().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hands the server login to AsyncUtil for cancelling when the screen leaves the
        // foreground.
        AsyncUtil.cancelTask(this.loginTask);
    }

    public void onPolicyClicked() {
        DialogFragmentShowPrivacyPolicy dialogFragmentShowPrivacyPolicy = new DialogFragmentShowPrivacyPolicy();
        dialogFragmentShowPrivacyPolicy.show(getActivity().getSupportFragmentManager(), dialogFragmentShowPrivacyPolicy.getTag());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AnalyticsTracker.trackScreen(getActivity(), "login-register");
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Rendered through Html.fromHtml so that markup in the string resources takes effect.
        signInText.setText(Html.fromHtml(getString(R.string.start_text2_new)));
        facebookLoginButton.setText(Html.fromHtml(getString(R.string.start_facebook)));

        // Registering here is how the results forwarded in onActivityResult reach onSuccess,
        // onCancel or onError.
        LoginManager.getInstance().registerCallback(getBaseActivity().getCallbackManager(), this.facebookCallback);

        this.facebookLoginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Requests the preset permissions plus any the current token already holds. For
                // example, a preset list [a] with a token granting [a, b] yields [a, a, b];
                // duplicates are passed on as they are.
                List<String> permissionNeeds = new ArrayList<>(FacebookPref.permissions.length);
                permissionNeeds.addAll(Arrays.asList(FacebookPref.permissions));

                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    Set<String> permission = AccessToken.getCurrentAccessToken().getPermissions();
                    for (String task: permission) {
                        permissionNeeds.add(task);
                    }
                }
                // Passing the fragment routes the login activity's result back to this fragment's
                // onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(IntroductionFragment.this, permissionNeeds);
            }
        });
    }

    /**
     * Used by the profile callback and by the login task on failure: it shows the error text,
     * re-enables the three entry controls and raises a non-cancellable dialog that only its OK
     * button closes.
     */
    private void showLoginFailure()
    {
        summaryDescription.setText(getString(R.string.err_login));

        facebookLoginButton.setEnabled(true);
        emailSignupButton.setEnabled(true);
        signInText.setEnabled(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.err_login)
                .setCancelable(false)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void createLoginTask(Bundle user)
    {
        String userMessage = "creating task with name " + user.getString("first_name") + " and last name " + user.getString("last_name");
        // Only the email goes to the task; the other profile values in the bundle are not passed
        // on here.
        loginTask = new PostFbLoginTask(getActivity(), user.getString("email"))
        {
            @Override
            public void onPostExecute(JSONObject resp)
            {
                // The spinner stops on every outcome, before the result is inspected.
                logoAnimator.cancel();
                if (resp != null)
                {
                    summaryDescription.setText(Html.fromHtml(getString(R.string.wait_for_email)));
                    // A missing flag counts as false, so that response goes straight to
                    // completeLogin.
                    boolean isUserCreated = resp.optBoolean("isUserCreated", false);

                    if (isUserCreated)
                    {
                        // A new account goes to email confirmation with the server's user id, auth
                        // token, email and names, each defaulting to an empty string when absent.
                        FirstActivityContainer.showConfirmEmail(IntroductionFragment.this.getActivity(),
                                resp.optString(ElnorelAPI.KEY_USER_ID, ""),
                                resp.optString(ElnorelAPI.KEY_AUTH_TOKEN, ""),
                                resp.optString(ElnorelAPI.KEY_EMAIL, ""),
                                resp.optString(ElnorelAPI.KEY_FIRST_NAME, ""),
                                resp.optString(ElnorelAPI.KEY_LAST_NAME, ""));
                    }
                    else
                    {
                        EverSnapMixPanel.trackFacebookLogin(IntroductionFragment.this.getContext(), false, false, true);
                        FirstActivityContainer.completeLogin(IntroductionFragment.this.getActivity(), false);
                    }
                }
                else
                {
                    showLoginFailure();
                }
                // The base task's own onPostExecute runs last, after the fragment has acted on the
                // result.
                super.onPostExecute(resp);
            }
        };
        loginTask.execute();
    }

}
