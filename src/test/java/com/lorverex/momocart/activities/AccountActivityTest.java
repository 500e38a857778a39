/*
 * Exercises the profile screen, AccountActivity, under Robolectric against the server that Host
 * provides. A save must pass the name check and then the city check before it sends the profile. A
 * successful save stores the profile locally, finishes the screen and posts one email-verification
 * notification. A reopened screen shows the locally stored profile, and the refresh menu item
 * replaces it with the server's copy. The second test shadows the geocoder: detection fills
 * country, city and area code on the form only, and the values reach the store on the next save
 * and survive later saves that don't detect.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import java.util.List;

import app.database.UserStore;
import app.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, job 1: the profile screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Reset before the application context is read, so each test signs in from the same
        // starting state.
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void saveChecksNameThenCitySendsTheProfileAndAsksToVerifyTheEmail() {
        // The screen reads the signed-in user when it is built, so sign-in has to succeed before
        // buildActivity.
        assertTrue(Host.signIn(context, "+919880100001"));
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();

        // With every field empty, the first click reports only the name error. After a name is
        // typed, the second click reaches the city error, which proves the name is checked first.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(context.getString(R.string.txt_user_name_err_1), String.valueOf(activity.userNameLayout.getError()));
        activity.userNameInput.setText("Asha Rao");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(context.getString(R.string.txt_city_err_2), String.valueOf(activity.cityLayout.getError()));

        activity.cityInput.setText("Pune");
        activity.emailInput.setText("asha@mail.example");
        activity.findViewById(R.id.btn_save).performClick();
        // The save completes asynchronously and the screen finishes only on success, so the toast,
        // the store and the notification are read after waiting for isFinishing.
        Host.await(activity::isFinishing);

        assertEquals(context.getString(R.string.txt_update_user_success), ShadowToast.getTextOfLatestToast());
        UserInfo user = UserStore.getInstance(context).getLoggedInUser();
        assertEquals("Asha Rao", user.name);
        assertEquals("Pune", user.city);
        assertEquals("asha@mail.example", user.email);
        // Exactly one notification is expected, titled with the verify-email text formatted with
        // the entered address.
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(context.getString(R.string.txt_email_verify, "asha@mail.example"),
                String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));

        // the profile is shown again from the store; refresh reads it back from the server
        UserStore.getInstance(context).dbHelper.getWritableDatabase()
                .execSQL("UPDATE user_info SET name = ?", new Object[]{"Stale name"});
        // A fresh screen built after the name was overwritten in the database shows the
        // overwritten name, so the form is filled from the local store and not from the server.
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("Stale name", again.userNameInput.getText().toString());
        assertEquals("Pune", again.cityInput.getText().toString());
        // Index 2 of the relative compound drawables is the end drawable, which is present on the
        // email field once a saved email is shown.
        assertNotNull(again.emailInput.getCompoundDrawablesRelative()[2]);
        shadowOf(again).clickMenuItem(R.id.action_refresh);
        // The refresh completes asynchronously: first wait for the server's name to come back into
        // the field, then wait for the progress dialog to close.
        Host.await(() -> "Asha Rao".equals(again.userNameInput.getText().toString()));
        Host.await(() -> !again.progressDialog.isShowing());
    }

    @Test
    @Config(shadows = Host.DeviceGeocoder.class)
    public void detectLocationFillsCountryCityAndAreaCode() {
        assertTrue(Host.signIn(context, "+919880100002"));
        // Sets the device position and the address the shadowed geocoder reports for it, which are
        // the values the form is expected to show.
        Host.deviceAt(context, 18.52, 73.85, "12, FC Road, Pune, Maharashtra", "Pune", "Maharashtra", "India", "411001");

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        activity.findViewById(R.id.detect_location).performClick();
        // Detection is asynchronous; locationUpdated is the flag to wait on before reading the
        // fields.
        Host.await(() -> activity.locationUpdated);

        assertEquals("India", activity.countryInput.getText().toString());
        assertEquals("Pune", activity.cityInput.getText().toString());
        assertEquals("411001", activity.areaCodeInput.getText().toString());
        assertEquals("Location is updated", ShadowToast.getTextOfLatestToast());
        assertEquals(18.52, activity.latitude, 0.0001);
        // The stored city is still null, so detection writes only to the form and nothing reaches
        // the store before a save.
        assertNull(UserStore.getInstance(context).getLoggedInUser().city);

        activity.userNameInput.setText("Ravi");
        // Only the name is typed. The city filled in by detection is what lets the city check
        // pass.
        activity.findViewById(R.id.btn_save).performClick();
        Host.await(activity::isFinishing);
        // a later save without detect keeps the stored location
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // This screen never runs detection, and only the name changes.
        again.userNameInput.setText("Ravi K");
        again.findViewById(R.id.btn_save).performClick();
        Host.await(again::isFinishing);
        UserInfo user = UserStore.getInstance(context).getLoggedInUser();
        assertEquals("Ravi K", user.name);
        // The state and coordinates from the first save are still stored, for example a latitude
        // of 18.52 within 0.0001.
        assertEquals("Maharashtra", user.state);
        assertEquals(18.52, user.latitude, 0.0001);
    }
}
