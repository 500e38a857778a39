/*
 * Robolectric tests of SettingsActivity and its PreferencesFragment. Each test signs in, builds
 * the activity and finds the fragment in the R.id.settings container. It then clicks preferences
 * and checks the screen started, the dialog shown, the stored preference or the queued sync
 * action. The notification test follows the switch screen that replaces the fragment in the same
 * container. It checks that switches turned off stop NotificationHelper from posting and stop
 * ProductCatalogueActivity from vibrating.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;
import com.lorverex.momocart.fragments.NotificationPreferenceFragment;

import app.database.PreferenceInfo;
import app.database.UserStore;
import app.dialogs.FeedbackDialog;
import app.dialogs.LanguageDialog;
import app.util.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, job 2: the settings screen, its dialogs and the notification switches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingJobScheduler.class)
public class SettingsActivityTest {

    private Context context;
    private SettingsActivity activity;
    private SettingsActivity.PreferencesFragment fragment;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private void open(String phoneNumber) {
        assertTrue(Host.signIn(context, phoneNumber));
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is looked up after setup, once the activity has attached it to
        // R.id.settings.
        fragment = (SettingsActivity.PreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void accountAndAddressesOpenTheirScreensAndTheMobileNumberIsUpdated() {
        open("+919880200001");
        fragment.accountPreference.performClick();
        assertEquals(AccountActivity.class.getName(), Host.nextScreen(activity));
        fragment.addressesPreference.performClick();
        assertEquals(ViewAddressesActivity.class.getName(), Host.nextScreen(activity));

        fragment.mobilePreference.performClick();
        // Changing the number goes through a fresh sign-in, answered here with the new number. The
        // success toast and the stored user's new telephone follow once progressDialog closes.
        Host.answerSignIn(activity, "+919880200002");

        Host.await(() -> !activity.progressDialog.isShowing());
        assertEquals(context.getString(R.string.txt_update_telephone_success), ShadowToast.getTextOfLatestToast());
        assertEquals("+919880200002", UserStore.getInstance(context).getLoggedInUser().telephone);
    }

    @Test
    public void languageIsStoredAndFeedbackNeedsSubjectAndMessage() {
        open("+919880200003");
        fragment.languagePreference.performClick();
        // Showing a DialogFragment commits a fragment transaction that runs later. Executing
        // pending transactions lets findFragmentByTag see the dialog and its view straight away.
        activity.getSupportFragmentManager().executePendingTransactions();
        LanguageDialog language = (LanguageDialog) activity.getSupportFragmentManager().findFragmentByTag("language");
        // Save is pressed without choosing a language, so the stored "en" is the dialog's
        // preselected value. A SET_PREFERENCES sync action is queued as well.
        language.requireView().findViewById(R.id.btn_save).performClick();
        assertEquals("en", PreferenceInfo.getInstance(context).getString(context.getString(R.string.pref_language), null));
        assertTrue(Host.queuedSyncActions().contains("com.lorverex.momocart.services.action.SET_PREFERENCES"));

        fragment.feedbackPreference.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        FeedbackDialog feedback = (FeedbackDialog) activity.getSupportFragmentManager().findFragmentByTag("send_feedback");
        // Checks run in order. An empty subject stops the submit with err_1 on its layout; a
        // subject with an empty message gives err_2; only with both filled is feedback sent.
        feedback.requireView().findViewById(R.id.btn_submit).performClick();
        assertEquals(context.getString(R.string.txt_send_feedback_err_1), String.valueOf(feedback.subjectLayout.getError()));
        feedback.subjectInput.setText("Delivery");
        feedback.requireView().findViewById(R.id.btn_submit).performClick();
        assertEquals(context.getString(R.string.txt_send_feedback_err_2), String.valueOf(feedback.feedbackLayout.getError()));
        feedback.feedbackInput.setText("The order came early.");
        feedback.requireView().findViewById(R.id.btn_submit).performClick();
        // The success toast is polled rather than read right after the click.
        Host.await(() -> context.getString(R.string.txt_send_feedback_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationSwitchesAreReachedFromSettingsAndTurnNotificationsOff() {
        open("+919880200004");
        ((PreferenceFragmentCompat) fragment).findPreference(context.getString(R.string.settings_notifications)).performClick();
        // The cast gives access to findPreference. The click swaps in
        // NotificationPreferenceFragment under the same container id.
        activity.getSupportFragmentManager().executePendingTransactions();
        NotificationPreferenceFragment switches = (NotificationPreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        SwitchPreferenceCompat show = switches.findPreference(context.getString(R.string.pref_notifications));
        SwitchPreferenceCompat vibrate = switches.findPreference(context.getString(R.string.pref_notifications_vibrate));
        // Both switches start on.
        assertTrue(show.isChecked());
        assertTrue(vibrate.isChecked());

        show.performClick();
        vibrate.performClick();
        PreferenceInfo prefs = PreferenceInfo.getInstance(context);
        // getBoolean is given true as its default, so a false result shows the click stored false
        // rather than leaving the key absent.
        assertFalse(prefs.getBoolean(context.getString(R.string.pref_notifications), true));
        assertFalse(prefs.getBoolean(context.getString(R.string.pref_notifications_vibrate), true));

        // With the show switch off, handling an email-verify message posts nothing to
        // NotificationManager.
        new NotificationHelper(context).handle(context.getString(R.string.notify_email_verify), "title", "");
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // adding to the cart in the catalogue vibrates only while the switch is on
        ProductCatalogueActivity catalogue = Robolectric.buildActivity(ProductCatalogueActivity.class).get();
        // The activity is built without setup, so onCreate never runs, and vibrateOnAdd is called
        // directly.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        catalogue.vibrateOnAdd();
        assertFalse(shadowOf(vibrator).isVibrating());
        // This third click turns vibrate back on, so the next add vibrates.
        vibrate.performClick();
        catalogue.vibrateOnAdd();
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
