/*
 * Robolectric tests of UserNameActivity. A signed-in user enters a name and a city, or has the
 * city filled by location detection, then presses Next. The activity starts HomeActivity and
 * finishes, and the tests refresh the user through Host.fetchUserDetails before checking what
 * UserStore holds. Host's DeviceGeocoder shadow is installed for the location lookup fed by
 * Host.deviceAt. The last part checks that leaving the screen before a location fix arrives
 * cancels the wait.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.database.UserStore;
import app.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 3: the user's name and city, typed or detected from the device location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DeviceGeocoder.class)
public class UserNameActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private UserNameActivity openSignedIn(String phoneNumber) {
        assertTrue(Host.signIn(context, phoneNumber));
        return Robolectric.buildActivity(UserNameActivity.class).setup().get();
    }

    /** Presses Next and waits for the home screen; then reads the user back from the server into the store. */
    private UserInfo nextToHome(UserNameActivity activity) {
        activity.findViewById(R.id.btn_next).performClick();
        // Navigation is polled with peekNextStartedActivity, so the intent stays queued for
        // getNextStartedActivity on the next line.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(Host.fetchUserDetails(context, new int[1]));
        return UserStore.getInstance(context).getLoggedInUser();
    }

    @Test
    public void emptyNameShowsTheFieldError() {
        UserNameActivity activity = openSignedIn("+919850200001");
        activity.cityInput.setText("Pune");
        activity.findViewById(R.id.btn_next).performClick();

        assertEquals(context.getString(R.string.txt_user_name_err_1),
                ((TextInputLayout) activity.findViewById(R.id.til_user_name)).getError().toString());
        // An empty name blocks navigation and leaves the stored name null.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(UserStore.getInstance(context).getLoggedInUser().name);
    }

    @Test
    public void nameAndCityAreSavedThenHomeOpens() {
        UserNameActivity activity = openSignedIn("+919850200002");
        activity.userNameInput.setText("Ravi");
        activity.cityInput.setText("Nagpur");

        UserInfo user = nextToHome(activity);
        assertEquals("Ravi", user.name);
        assertEquals("Nagpur", user.city);
    }

    @Test
    public void detectLocationFillsTheCityFromTheDeviceLocation() {
        UserNameActivity activity = openSignedIn("+919850200003");
        Host.deviceAt(context, 12.9716, 77.5946, "12, MG Road, Indiranagar, Bengaluru, Karnataka 560038, India",
                "Bengaluru", "Karnataka", "India", "560038");

        activity.findViewById(R.id.detect_location).performClick();
        Host.await(() -> "Bengaluru".equals(activity.cityInput.getText().toString()));
        // addressLine is the part of the device's address line between the house number and the
        // city, with its leading space and trailing comma kept. It is later saved as subareas.
        assertEquals(" MG Road, Indiranagar,", activity.addressLine);

        activity.userNameInput.setText("Meera");
        UserInfo user = nextToHome(activity);
        assertEquals("Bengaluru", user.city);
        assertEquals("Karnataka", user.state);
        assertEquals("India", user.country);
        assertEquals("560038", user.areaCode);
        assertEquals(" MG Road, Indiranagar,", user.subareas);
        // Doubles are compared within 1e-6.
        assertEquals(12.9716, user.latitude, 1e-6);

        // leaving before a fresh fix arrives drops the request and its spinner
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no last known GPS location, the button has to wait for a fresh fix, which is what
        // lets the screen be left mid-request.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ActivityController<UserNameActivity> controller = Robolectric.buildActivity(UserNameActivity.class).setup();
        UserNameActivity left = controller.get();
        left.findViewById(R.id.detect_location).performClick();
        // Idling the main looper lets the click's request start before the activity is paused,
        // stopped and destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // Destroying the activity also dismisses its spinner.
        assertFalse(left.progressDialog.isShowing());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        fix.setTime(System.currentTimeMillis());
        // A fix delivered after destroy must not set locationFetched, showing the request was
        // removed rather than left to fire.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(left.locationFetched);
    }
}
