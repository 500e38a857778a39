package com.lorverex.momocart.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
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

import b.s.m;

import c.b.a.a.g;
import c.c.a.d.k.b0;
import c.c.a.d.k.c_2;
import c.c.a.d.k.i;
import c.c.b.k.q;
import c.c.b.k.r;

import com.google.firebase.auth.FirebaseAuth;
import com.lorverex.momocart.R;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppLaunchActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult; both places
     * must use the same value.
     */
    private static final int RESPONSE_SIGN_IN = 1001;

    public Button signInButton;
    public ProgressDialog progressDialog;
    public PreferenceInfo preferences;

    public c.a.a.a.a_2 installReferrerClient;

    public final void routeToNextScreen() {
        String userName = null;

        // Check if user is signed in
        UserInfo loggedInUser = UserStore.getInstance(AppLaunchActivity.this).getLoggedInUser();
        Intent intent;
        if (loggedInUser != null) {
            userName = loggedInUser.userName;

            // HomeActivity needs both city and userName. A user with a name but no city matches
            // neither branch and falls through to the sign-in button.
            if (loggedInUser.city != null && userName != null) {
                intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                // finish() removes this screen so Back does not return to the launch screen.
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

        // Reached when nobody is signed in or the signed-in user has a name but no city.
        signInButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog is shown for every result before the request code is checked.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        if (requestCode == RESPONSE_SIGN_IN) {
            g response = g.b(data);

            if (resultCode == RESULT_OK) {
                q user = FirebaseAuth.getInstance().f;
                if (user != null) {
                    c.c.a.d.k.g<r> task = user.z(true);
                    ((b0) task).b(i.a, new c_2<r>() {
                        @Override
                        public void a(c.c.a.d.k.g<r> task) {
                            if(task.o() && task.k() != null) {
                                String idToken = task.k().a;

                                // go to next steps
                                new SignInWithFirebaseTask(AppLaunchActivity.this, new AppLaunchSignInListener(AppLaunchActivity.this)).execute(new String[]{idToken});
                                // Returning here skips hideProgress, so the dialog stays up while
                                // SignInWithFirebaseTask runs. Only the logout paths below dismiss
                                // it.
                                return;
                            } else if (task.o() && task.k() == null) {
                                // No token for the signed in user, sign out
                                new LogoutTask(AppLaunchActivity.this, new SignOutListener(AppLaunchActivity.this)).execute("0");
                            } else {
                                new LogoutTask(AppLaunchActivity.this, new SignOutListener(AppLaunchActivity.this)).execute("0");
                            }
                            hideProgress();
                        }
                    });
                } else {
                    // RESULT_OK with a null user is treated as a failed sign-in: log out, hide the
                    // dialog, and show the error.
                    new LogoutTask(AppLaunchActivity.this, new SignOutListener(AppLaunchActivity.this)).execute("0");
                    hideProgress();
                    Toast.makeText(this, getString(R.string.txt_sign_in_err_3), Toast.LENGTH_LONG).show();
                }
            } else {
                String errorStr = getString(R.string.txt_sign_in_err_2);

                // This falls back to the generic message unless the response and its error detail
                // are both present.
                if (response != null && response.g != null) {
                    errorStr = getString(R.string.txt_sign_in_err_1, response.g.b_4);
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
            String str = deepLinkData.toString();
            if (str != null) {
                System.out.println("url"+str);
                Pattern p = Pattern.compile(getString(R.string.regex_deep_link_1));
                Matcher m = p.matcher(str);
                // Every match stores its group 1 under the same preference key, so when the link
                // matches more than once, the last match wins.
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
            c.a.a.a.b_2 referrerClient = new c.a.a.a.b_2(this);
            installReferrerClient = referrerClient;
            ReferrerListener referrerListener = new ReferrerListener(this);
            // Connect to the install referrer service of the Play Store
            if (referrerClient.b()) {
                m.f("InstallReferrerClient", "Service connection is valid. No need to re-initialize.");
                referrerListener.a(0);
            } else {
                int clientState = referrerClient.a;
                String message;
                // As the log messages say, state 1 means a connection is already in progress and
                // state 3 means the client was closed. Both report the same code to the listener
                // without binding again.
                if (clientState == 1) {
                    message = "Client is already in the process of connecting to the service.";
                    m.g("InstallReferrerClient", message);
                    referrerListener.a(3);
                } else if (clientState != 3) {
                    m.f("InstallReferrerClient", "Starting install referrer service setup.");
                    Intent serviceIntent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
                    serviceIntent.setComponent(new ComponentName("com.android.vending",
                            "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
                    List<ResolveInfo> services = referrerClient.b_4.getPackageManager().queryIntentServices(serviceIntent, 0);
                    ServiceInfo serviceInfo;
                    if (services != null && !services.isEmpty() && (serviceInfo = services.get(0).serviceInfo) != null) {
                        String packageName = serviceInfo.packageName;
                        String serviceName = serviceInfo.name;
                        // The resolved service must belong to com.android.vending and have a name.
                        // Any other resolution is reported like an incompatible Play Store.
                        if ("com.android.vending".equals(packageName) && serviceName != null) {
                            PackageManager packageManager = referrerClient.b_4.getPackageManager();
                            boolean playStoreCompatible;
                            try {
                                playStoreCompatible = packageManager.getPackageInfo("com.android.vending",
                                        PackageManager.GET_META_DATA).versionCode >= 80837300;
                            } catch (PackageManager.NameNotFoundException e) {
                                playStoreCompatible = false;
                            }
                            if (playStoreCompatible) {
                                Intent bindIntent = new Intent(serviceIntent);
                                c.a.a.a.b_2.b_3 connection = referrerClient.new b_3(referrerListener, null);
                                // The connection is stored on the client before bindService, so it
                                // is already set whenever binding succeeds.
                                referrerClient.d = connection;
                                if (referrerClient.b_4.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)) {
                                    m.f("InstallReferrerClient", "Service was bonded successfully.");
                                } else {
                                    m.g("InstallReferrerClient", "Connection to service is blocked.");
                                    // Each failure path resets the client state to 0 before
                                    // notifying the listener, so the client is not left in the
                                    // connecting state.
                                    referrerClient.a = 0;
                                    referrerListener.a(1);
                                }
                            } else {
                                m.g("InstallReferrerClient",
                                        "Play Store missing or incompatible. Version 8.3.73 or later required.");
                                referrerClient.a = 0;
                                referrerListener.a(2);
                            }
                        } else {
                            m.g("InstallReferrerClient",
                                    "Play Store missing or incompatible. Version 8.3.73 or later required.");
                            referrerClient.a = 0;
                            referrerListener.a(2);
                        }
                    } else {
                        referrerClient.a = 0;
                        m.f("InstallReferrerClient", "Install Referrer service unavailable on device.");
                        referrerListener.a(2);
                    }
                } else {
                    message = "Client was already closed and can't be reused. Please create another instance.";
                    m.g("InstallReferrerClient", message);
                    referrerListener.a(3);
                }
            }
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_signing_in));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        // The dialog is non-cancelable, so it stays up until hideProgress dismisses it.
        progressDialog.setCancelable(false);

        // Start the sign-in flow
        signInButton = findViewById(R.id.btn_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List signInProviders =
                        Collections.singletonList(new c.b.a.a.c_2.b_2.c_3().a());

                c.b.a.a.c_2.a_2 signInIntentBuilder = c.b.a.a.c_2.b().a();
                signInIntentBuilder.b(signInProviders);
                Intent signInIntent = signInIntentBuilder.a();

                startActivityForResult(signInIntent, RESPONSE_SIGN_IN);
            }
        });

        // This must run after signInButton is assigned, because the fallthrough path calls
        // setVisibility on it and would throw if the button were still null.
        routeToNextScreen();
    }

    /**
     * Checking isShowing first means calling this twice, or before the dialog was shown, does
     * nothing.
     */
    public final void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
