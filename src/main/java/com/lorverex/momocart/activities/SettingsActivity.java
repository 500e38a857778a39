/*
 * Shows the settings screen: a preference fragment whose entries open the account and address
 * screens, language and feedback dialogs, or a phone sign-in flow. The phone entry shows the
 * activity's progress dialog and starts sign-in with request code 1001. onActivityResult then
 * requests a fresh ID token for the signed-in user and passes it to UpdateTelephoneTask, which
 * reports to a SettingsUpdateListener holding the activity. Failure paths hide the dialog through
 * hideProgress, and sign-in errors appear as a toast.
 */
package com.lorverex.momocart.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.callbacks.BaseActivity;
import app.callbacks.SettingsUpdateListener;
import app.cart.UpdateTelephoneTask;
import app.dialogs.FeedbackDialog;
import app.dialogs.LanguageDialog;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseUiException;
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

/**
 * Suppressed because the class uses ProgressDialog and startActivityForResult.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends BaseActivity {

    /**
     * Made non-cancelable in onCreate, so a back press does not dismiss it. It is shown by the
     * mobile preference and hidden through hideProgress.
     */
    public ProgressDialog progressDialog;


    /**
     * Click handlers use the activity passed to the constructor. When the system re-creates the
     * fragment (rotation, process restore) through the no-argument constructor, they use the
     * activity it is attached to.
     */
    public static class PreferencesFragment extends PreferenceFragmentCompat {

        public Preference accountPreference;
        public Preference addressesPreference;
        public Preference mobilePreference;
        public Preference languagePreference;
        public Preference feedbackPreference;

        public SettingsActivity activity;

        public PreferencesFragment(SettingsActivity activity) {
            this.activity = activity;
        }

        /**
         * Used when the framework re-creates the fragment; activity stays null until
         * onCreatePreferences fills it.
         */
        public PreferencesFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // requireActivity throws if the fragment is not attached, and the cast expects
            // SettingsActivity as host.
            if (activity == null)
                activity = (SettingsActivity) requireActivity();

            // findPreference returns null for a key missing from root_preferences, so each key
            // used below must be defined there before its listener is set.
            accountPreference = findPreference(getString(R.string.settings_account));
            addressesPreference = findPreference(getString(R.string.settings_addresses));
            mobilePreference = findPreference(getString(R.string.settings_mobile));
            languagePreference = findPreference(getString(R.string.settings_language));
            feedbackPreference = findPreference(getString(R.string.settings_feedback));

            accountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(activity, AccountActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                    // Returns false, unlike the other handlers, so the click is reported as not
                    // handled; the activity is started in either case.
                    return false;
                }
            });

            addressesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(activity, ViewAddressesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                    return true;
                }
            });

            mobilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Shown before sign-in starts; onActivityResult hides it on each of its
                    // failure paths.
                    if (!activity.progressDialog.isShowing()) {
                        activity.progressDialog.show();
                    }

                    // Only the phone provider is configured, so the sign-in screen asks only for a
                    // phone number.
                    List<AuthUI.IdpConfig> optionProviders = Collections.singletonList(
                        new AuthUI.IdpConfig.PhoneBuilder().build()
                    );

                    AuthUI.SignInIntentBuilder intentBuilder = AuthUI.getInstance()
                            .createSignInIntentBuilder();
                    intentBuilder.setAvailableProviders(optionProviders);

                    Intent intent = intentBuilder.build();

                    // Started from the activity rather than the fragment, so the result arrives in
                    // SettingsActivity.onActivityResult with code 1001.
                    activity.startActivityForResult(intent, 1001);
                    return true;
                }
            });

            languagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Both dialogs receive an empty argument bundle.
                    Bundle bundle = new Bundle();
                    LanguageDialog dialog = new LanguageDialog();
                    dialog.setArguments(bundle);
                    dialog.show(activity.getSupportFragmentManager(), "language");
                    return true;
                }
            });

            feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Bundle bundle = new Bundle();
                    FeedbackDialog dialog = new FeedbackDialog();
                    dialog.setArguments(bundle);
                    dialog.show(activity.getSupportFragmentManager(), "send_feedback");
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // No savedInstanceState check is made, so every onCreate, including after re-creation,
        // commits a new fragment built with this activity into the settings container.
        transaction.replace(R.id.settings, new PreferencesFragment(this), null);
        transaction.commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            // Read before checking the result code because the error path below needs it; with
            // null data it is null.
            IdpResponse result = IdpResponse.fromResultIntent(data);

            if (resultCode == Activity.RESULT_OK) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    // getIdToken(true) forces a refresh instead of returning a cached token, and
                    // TaskExecutors.MAIN_THREAD runs the listener on the UI thread.
                    Task<GetTokenResult> task = user.getIdToken(true);
                    task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new OnCompleteListener<GetTokenResult>() {

                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {
                                    String token = task.getResult().getToken();
                                    // This is the only branch that leaves the dialog showing while
                                    // UpdateTelephoneTask runs.
                                    if (token != null) {
                                        UpdateTelephoneTask updateTelephoneTask = new UpdateTelephoneTask(SettingsActivity.this,
                                            new SettingsUpdateListener(SettingsActivity.this));
                                        updateTelephoneTask.execute(token);
                                    }
                                } else {
                                    hideProgress();
                                }
                            } else {
                                hideProgress();
                            }
                        }
                    });
                } else {
                    // Sign-in reported success but there is no current user, so the generic
                    // telephone error is shown.
                    hideProgress();
                    Toast.makeText(this, getString(R.string.txt_update_telephone_err_2),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                String message;
                FirebaseUiException error;
                // The inline assignment reads the error once. A sign-in error gives the err_1 text
                // formatted with its error code, and a null result or null error gives err_2.
                if (result != null && (error = result.getError()) != null) {
                    message = getString(R.string.txt_update_telephone_err_1, error.getErrorCode());
                } else {
                    message = getString(R.string.txt_update_telephone_err_2);
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }
    }

    /**
     * Checks isShowing first, so calling it when the dialog is already hidden does nothing.
     */
    public final void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
