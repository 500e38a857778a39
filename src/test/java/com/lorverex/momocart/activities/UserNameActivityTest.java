package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.cart.UserDetailsTask;
import app.database.UserStore;
import app.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Job 3: the user's name and city, typed or detected from the device location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UserNameActivityTest.DeviceGeocoder.class)
public class UserNameActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
        DeviceGeocoder.addresses.clear();
    }

    private UserNameActivity openSignedIn(String phoneNumber) {
        assertTrue(Host.signIn(context, phoneNumber));
        return Robolectric.buildActivity(UserNameActivity.class).setup().get();
    }

    /** Presses Next and waits for the home screen; then reads the user back from the server into the store. */
    private UserInfo nextToHome(UserNameActivity activity) {
        activity.findViewById(R.id.btn_next).performClick();
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        final Boolean[] fetched = new Boolean[1];
        new UserDetailsTask(context, (success, lastError) -> fetched[0] = success).execute();
        Host.await(() -> fetched[0] != null);
        assertTrue(fetched[0]);
        return UserStore.getInstance(context).getLoggedInUser();
    }

    @Test
    public void emptyNameShowsTheFieldError() {
        UserNameActivity activity = openSignedIn("+919850200001");
        activity.cityInput.setText("Pune");
        activity.findViewById(R.id.btn_next).performClick();

        assertEquals(context.getString(R.string.txt_user_name_err_1),
                ((TextInputLayout) activity.findViewById(R.id.til_user_name)).getError().toString());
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.US);
        address.setLatitude(12.9716);
        address.setLongitude(77.5946);
        address.setAddressLine(0, "12, MG Road, Indiranagar, Bengaluru, Karnataka 560038, India");
        address.setLocality("Bengaluru");
        address.setAdminArea("Karnataka");
        address.setCountryName("India");
        address.setPostalCode("560038");
        DeviceGeocoder.addresses.add(address);

        activity.findViewById(R.id.detect_location).performClick();
        Host.await(() -> "Bengaluru".equals(activity.cityInput.getText().toString()));
        assertEquals(" MG Road, Indiranagar,", activity.addressLine);

        activity.userNameInput.setText("Meera");
        UserInfo user = nextToHome(activity);
        assertEquals("Bengaluru", user.city);
        assertEquals("Karnataka", user.state);
        assertEquals("India", user.country);
        assertEquals("560038", user.areaCode);
        assertEquals(" MG Road, Indiranagar,", user.subareas);
        assertEquals(12.9716, user.latitude, 1e-6);
    }

    /** The device's geocoder backend: answers the addresses set for a location. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address address : addresses) {
                if (address.getLatitude() == latitude && address.getLongitude() == longitude && found.size() < maxResults) {
                    found.add(address);
                }
            }
            return found;
        }
    }
}
