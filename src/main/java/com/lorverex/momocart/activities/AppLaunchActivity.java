/*
 * Decides where the app opens and runs phone sign-in when no usable stored user exists. A stored
 * user with a name and a city goes to HomeActivity, and one with no name goes to UserNameActivity.
 * Any other case, including a user with a name but no city, stays here with the sign-in button
 * shown. onCreate saves a referral token from a deep link, starts a one-time Play Store install
 * referrer read, builds the spinner dialog, wires the button to FirebaseUI and then routes. The
 * sign-in result comes back to onActivityResult, which exchanges a fresh Firebase ID token through
 * SignInWithFirebaseTask or signs out through LogoutTask.
 */
package com.lorverex.momocart.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.callbacks.AppLaunchSignInListener;
import app.callbacks.BaseActivity;
import app.callbacks.ReferrerListener;
import app.callbacks.SignOutListener;
import app.cart.LogoutTask;
import app.cart.SignInWithFirebaseTask;
import app.database.PreferenceInfo;
import app.database.UserStore;
import app.model.UserInfo;

import com.android.installreferrer.api.InstallReferrerClient;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.lorverex.momocart.R;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppLaunchActivity extends BaseActivity {

    /**
     * Request code that links the startActivityForResult call in the button handler to the check
     * in onActivityResult.
     */
    private static final int RESPONSE_SIGN_IN = 1001;

    public Button signInButton;
    public ProgressDialog progressDialog;
    public PreferenceInfo preferences;

    /**
     * Built only when the referrer flag in preferences is still false; otherwise it stays null.
     */
    public InstallReferrerClient installReferrerClient;

    /**
     * Reads the stored user and either leaves for another screen or reveals the sign-in button, so
     * it must run after signInButton is assigned.
     */
    public final void routeToNextScreen() {
        String userName = null;

        // Check if user is signed in
        UserInfo loggedInUser = UserStore.getInstance(AppLaunchActivity.this).getLoggedInUser();
        Intent intent;
        if (loggedInUser != null) {
            userName = loggedInUser.name;

            // Example: a user with name "A" and city null matches neither branch and falls through
            // to showing the button.
            if (loggedInUser.city != null && userName != null) {
                intent = new Intent(this, HomeActivity.class);
                // Brings an existing instance of the target activity to the front instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                // Finishing removes this launch screen from the back stack, and the return skips
                // showing the button.
                finish();
                return;
            } else if (userName == null) {
                intent = new Intent(this, UserNameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                return;
            }
        }

        signInButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The isShowing check keeps the dialog from being shown twice while the token exchange
        // runs.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        if (requestCode == RESPONSE_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    // Passing true forces a token refresh from Firebase instead of returning a
                    // cached token.
                    Task<GetTokenResult> task = user.getIdToken(true);
                    // The callback runs on the main thread, so it can start the tasks and dismiss
                    // the dialog directly.
                    task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            if(task.isSuccessful() && task.getResult() != null) {
                                String idToken = task.getResult().getToken();

                                // go to next steps
                                new SignInWithFirebaseTask(AppLaunchActivity.this, new AppLaunchSignInListener(AppLaunchActivity.this)).execute(new String[]{idToken});
                                // Returning here skips hideProgress, so the dialog stays up while
                                // the sign-in task runs.
                                return;
                            } else if (task.isSuccessful() && task.getResult() == null) {
                                // No token for the signed in user, sign out
                                new LogoutTask(AppLaunchActivity.this, new SignOutListener(AppLaunchActivity.this)).execute("0");
                            } else {
                                // The token request failed, so the session is cleared in the same
                                // way as when no token comes back.
                                new LogoutTask(AppLaunchActivity.this, new SignOutListener(AppLaunchActivity.this)).execute("0");
                            }
                            hideProgress();
                        }
                    });
                } else {
                    // FirebaseUI reported success but no current user exists, so the user is
                    // signed out and told with a toast.
                    new LogoutTask(AppLaunchActivity.this, new SignOutListener(AppLaunchActivity.this)).execute("0");
                    hideProgress();
                    Toast.makeText(this, getString(R.string.txt_sign_in_err_3), Toast.LENGTH_LONG).show();
                }
            } else {
                // Default message used when no error detail is available, for example when
                // response is null.
                String errorStr = getString(R.string.txt_sign_in_err_2);

                if (response != null && response.getError() != null) {
                    // The FirebaseUI error code is formatted into the message so that the failure
                    // can be told apart.
                    errorStr = getString(R.string.txt_sign_in_err_1, response.getError().getErrorCode());
                }
                Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_launch);

        preferences = PreferenceInfo.getInstance(this);

        Intent intent = getIntent();
        Uri deepLinkData = intent.getData();
        String token;

        // Check if the user has clicked a sharing link, if yes then extract the code
        if (deepLinkData != null) {
            // The regex comes from resources, and its first group is taken as the token; with
            // several matches each one overwrites the stored value, so the last one wins.
            String str = deepLinkData.toString();
            if (str != null) {
                System.out.println("url"+str);
                Pattern p = Pattern.compile(getString(R.string.regex_deep_link_1));
                Matcher m = p.matcher(str);
                while (m.find()) {
                    if (m.group(1) != null) {
                        token = m.group(1);
                        System.out.println("Token1: " + token);

                        if (token != null) {
                            // store it to preferences
                            preferences.putString(this, getString(R.string.pref_referred_token), token);
                            System.out.println("Token: " + token);
                        }
                    }
                }
            }
        }

        // Read Play Store Referrer if it has not been read yet
        if (! preferences.getBoolean(getString(R.string.pref_referred_token_read), false)) {
            installReferrerClient = InstallReferrerClient.newBuilder(this).build();
            ReferrerListener referrerListener = new ReferrerListener(this);
            // Connect to the install referrer service of the Play Store
            installReferrerClient.startConnection(referrerListener);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_signing_in));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so a tap outside or the back key cannot dismiss it during sign-in.
        progressDialog.setCancelable(false);

        // Start the sign-in flow
        signInButton = findViewById(R.id.btn_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone number is the only sign-in provider offered.
                List signInProviders =
                        Collections.singletonList(new AuthUI.IdpConfig.PhoneBuilder().build());

                AuthUI.SignInIntentBuilder signInIntentBuilder = AuthUI.getInstance().createSignInIntentBuilder();
                signInIntentBuilder.setAvailableProviders(signInProviders);
                Intent signInIntent = signInIntentBuilder.build();

                startActivityForResult(signInIntent, RESPONSE_SIGN_IN);
            }
        });

        // Routing comes last because it may finish this activity or make the button just found
        // visible.
        routeToNextScreen();
    }

    /**
     * Guarded dismiss, safe to call whether or not the dialog is currently showing.
     */
    public final void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
