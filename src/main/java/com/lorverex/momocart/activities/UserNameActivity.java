/*
 * Collects the user's name and city, can fill the city and address fields from the device
 * location, and saves them onto the logged-in user. detectLocation checks the fine-location
 * permission and whether a location provider is on, then shows the spinner. It reads the last
 * known fix, or asks for one fresh high-accuracy update that arrives through mLocationCallback.
 * applyLocation stores the coordinates, reverse-geocodes them into the address fields and the city
 * input, and hides the spinner. submitUserName validates both inputs and copies them, with
 * whatever location fields are held at that moment, onto the stored UserInfo before running
 * UpdateUserDataTask.
 */
package com.lorverex.momocart.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.callbacks.BaseActivity;
import app.callbacks.UserNameDismissListener;
import app.callbacks.UserNameLocationPermissionListener;
import app.callbacks.UserNameSaveListener;
import app.cart.UpdateUserDataTask;
import app.database.UserStore;
import app.model.UserInfo;
import app.util.AppUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.momocart.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class UserNameActivity extends BaseActivity {

    /**
     * Store that submitUserName asks for the logged-in user to update.
     */
    public UserStore dataManager;

    public TextInputLayout userNameLayout, cityLayout;
    public TextInputEditText userNameInput, cityInput;
    /**
     * Filled only by applyLocation from the first geocoder result; they stay null until a geocode
     * succeeds, and submitUserName copies them as they are.
     */
    public String state = null,addressLine = null,country = null,postalCode = null;
    /**
     * -999 lies outside the valid latitude and longitude ranges, so it can be told from a real
     * fix; it is what gets saved when no location was ever applied.
     */
    public double latitude = -999, longitude = -999;

    /**
     * One non-cancelable spinner shared by the location flow and the submit flow; both check
     * isShowing before showing it, so a second start does not stack dialogs.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataManager = UserStore.getInstance(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        // Created before any tap so that detectLocation and onDestroy can both use it.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        setContentView(R.layout.activity_user_name);

        userNameLayout = findViewById(R.id.til_user_name);
        userNameInput =  findViewById(R.id.tiet_user_name);
        cityLayout = findViewById(R.id.til_city);
        cityInput = findViewById(R.id.tiet_city);

        Button detectLocation = findViewById(R.id.detect_location);

        // Only the key-down of Enter submits, exactly like the Next button; returning true
        // consumes it, while other keys and the key-up fall through to default handling.
        cityInput.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                submitUserName(this);
                return true;
            }
            return false;
        });

        Button nextBtn = findViewById(R.id.btn_next);

        nextBtn.setOnClickListener(view -> submitUserName(this));

        detectLocation.setOnClickListener(view -> detectLocation());
    }

    public FusedLocationProviderClient mFusedLocationClient;
    public AlertDialog permissionDialog = null;
    /**
     * Set to true by applyLocation once coordinates have been stored.
     */
    public boolean locationFetched = false;

    /**
     * Handles the single fresh fix requested when no cached location exists; it takes the newest
     * location in the result and runs the same applyLocation path as a cached fix.
     */
    public LocationCallback mLocationCallback =  new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location mLastLocation = locationResult.getLastLocation();
            UserNameActivity.applyLocation(UserNameActivity.this, mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
    };

    /**
     * Takes one of three routes: permission granted and a provider on leads to fetching a fix;
     * permission granted but providers off opens system settings; no permission leads to a
     * rationale dialog or the system permission prompt.
     */
    public final void detectLocation(){
        boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (isPermissionGranted) {

            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Either GPS or the network provider is enough to count location as enabled.
            boolean isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isLocationEnabled) {

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                // The listener runs on the main thread, so applyLocation can write to the city
                // field directly.
                mFusedLocationClient.getLastLocation().addOnCompleteListener(TaskExecutors.MAIN_THREAD, task -> {

                    // A failed task has no result to read; the spinner closes and detect can be
                    // tapped again.
                    if (!task.isSuccessful()) {
                        hideProgress();
                        return;
                    }
                    Location lastLocation = task.getResult();

                    if (lastLocation == null) {

                        // No cached location, request a single fresh update
                        LocationRequest mLocationRequest = new LocationRequest();
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        mLocationRequest.setInterval(0L);
                        mLocationRequest.setFastestInterval(0L);
                        // One update with zero intervals asks for a single fix as soon as
                        // possible, after which updates stop by themselves.
                        mLocationRequest.setNumUpdates(1);
                        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                        // requestLocationUpdates needs the permission to be held at call time, so
                        // it is checked again inside the async listener.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            // The listener runs on the main thread, so myLooper is the main looper
                            // and the callback is delivered there.
                            mFusedLocationClient.requestLocationUpdates(
                                    mLocationRequest,
                                    mLocationCallback,
                                    Looper.myLooper()
                            );
                        }
                    } else {
                        applyLocation(this, lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                });
            } else {
                // With both providers off, the user is sent to the system location settings;
                // nothing resumes afterwards, so detect must be tapped again.
                Toast.makeText(this, "Turn on location", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // The positive and negative buttons hand control to the listener classes, which
                // get this activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                        getString(R.string.txt_location_permission_title)).setMessage(
                                getString(R.string.txt_location_permission_msg)).setPositiveButton(
                                        "Enable", new UserNameLocationPermissionListener(this)).setNegativeButton(
                                android.R.string.no, new UserNameDismissListener(this));

                // The first dialog built is kept; a later one is shown only while that stored
                // dialog is not on screen, which stops rationale dialogs from piling up on
                // repeated taps.
                if (permissionDialog == null) {
                    permissionDialog = builder.show();
                } else if (!permissionDialog.isShowing()) {
                    builder.show();
                }

            } else {
                // Request code 1001 is the one onRequestPermissionsResult waits for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
            }
        }
    }

    /**
     * Static so callbacks can pass the activity in; it stores the coordinates first, so they are
     * kept even when geocoding yields nothing.
     */
    public static void applyLocation(UserNameActivity activity, double latitude, double longitude) {

        activity.latitude = latitude;
        activity.longitude = longitude;
        activity.locationFetched = true;

        // Gets the address for the latitude and longitude
        List<Address> addresses = null;
        String cityName = null;

        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());

        try {
            // Asks for at most one address; an IOException leaves addresses null, so only the
            // coordinates are kept and the spinner still closes below.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {

            if(AppUtils.debugEnabled){
                e.printStackTrace();
            }
        }

        if (addresses != null && !addresses.isEmpty()) {

            Address address = addresses.get(0);

            StringBuilder currentAddress = new StringBuilder();

            cityName = address.getLocality();

            // The bound is inclusive; getMaxAddressLineIndex returns -1 when there are no lines,
            // so the loop is skipped.
            for (int index = 0; index <= address.getMaxAddressLineIndex(); index++) {

                String addressText = address.getAddressLine(index);

                if (addressText != null) {
                    // Collect fragments up to the one that contains the city
                    boolean endOfAddressReached = false;
                    // Example: for the line "12, Main Road, Riverton" with locality " Riverton",
                    // "12" is dropped as digits only, " Main Road," is appended, and " Riverton"
                    // stops the scan, giving " Main Road,"; leading spaces and the trailing comma
                    // are kept.
                    if(addressText.contains(",")){
                       String[] splitAddress = addressText.split(",");
                       for (String addressFragment : splitAddress){
                           if(!TextUtils.isDigitsOnly(addressFragment)){
                               if(cityName != null && addressFragment.contains(cityName)){
                                   endOfAddressReached = true;
                                   break;
                               }else{
                                   currentAddress.append(addressFragment.concat(","));
                               }
                           }
                       }
                    }else{
                        // A line with no comma is appended whole and is not checked against the
                        // city name.
                        currentAddress.append(addressText.concat(","));
                    }
                    // Once the city fragment is found, later address lines are skipped too.
                    if(endOfAddressReached)
                        break;
                }
            }

            // An empty result becomes null rather than "", so the saved subareas field is null
            // when nothing was collected.
            activity.addressLine = currentAddress.length() > 0 ? currentAddress.toString() : null;
            activity.state = address.getAdminArea();
            activity.country = address.getCountryName();
            activity.postalCode = address.getPostalCode();

            // Overwrites whatever the user typed with the locality; a null locality leaves the
            // field empty.
            activity.cityInput.setText(cityName);
        }

        // Closes the spinner whether or not an address was found.
        activity.hideProgress();
    }

    public final void hideProgress(){
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Static helper used by both the Next button and the Enter key; it shows the spinner first and
     * hides it again on each validation or network failure.
     */
    public static void submitUserName(UserNameActivity activity) {
        if (!activity.progressDialog.isShowing()) {
            activity.progressDialog.show();
        }

        // requireNonNull throws if the field has no Editable.
        String name = Objects.requireNonNull(activity.userNameInput.getText()).toString();
        String city = Objects.requireNonNull(activity.cityInput.getText()).toString();

        // The name is checked before the city, so only one error appears at a time; a missing city
        // also clears the name error.
        if (name.isEmpty()) {
            activity.userNameLayout.setError(activity.getString(R.string.txt_user_name_err_1));
            activity.hideProgress();
        } else if (city.isEmpty()) {
            activity.userNameLayout.setError(null);
            activity.cityLayout.setError(activity.getString(R.string.txt_city_err_2));
            activity.hideProgress();
        } else {
            // With no logged-in user nothing is saved and no task starts.
            UserInfo userInfo = activity.dataManager.getLoggedInUser();
            if(userInfo != null) {
                userInfo.name = name;
                // The location fields are whatever applyLocation last stored: without a detect
                // they are null and -999.
                userInfo.subareas = activity.addressLine;
                userInfo.city = city;
                userInfo.state = activity.state;
                userInfo.country = activity.country;
                userInfo.latitude = activity.latitude;
                userInfo.longitude = activity.longitude;
                userInfo.areaCode = activity.postalCode;
                if (AppUtils.isNetworkAvailable(activity)) {
                    // The task gets the filled UserInfo and a save listener built around this
                    // activity and that same object.
                    new UpdateUserDataTask(activity, userInfo, new UserNameSaveListener(activity, userInfo)).execute();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.txt_network_err_1), Toast.LENGTH_LONG).show();
                    activity.hideProgress();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                       int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        // 1001 matches the request in detectLocation; on a grant detection restarts at once, so
        // the user does not have to tap again.
        if (requestCode == 1001) {
            // if request is cancelled, the results array is empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                UserNameActivity.this.detectLocation();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fix that has not arrived yet is no longer wanted, and its spinner goes with the screen.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        hideProgress();
    }
}
