/*
 * Shows the logged-in user's profile in editable fields and, on save, checks them, writes them
 * into the loaded UserInfo and hands it to UpdateUserDataTask. The detect button reads the device
 * position through the fused location client. It uses the last known fix if there is one;
 * otherwise it requests a single high-accuracy update. Either way updateLocation reverse-geocodes
 * the position, fills the city, country and postal code fields, and keeps the coordinates, admin
 * area and a composed address on the activity. Those location values reach the profile only while
 * locationUpdated is set, and loadProfile clears that flag. One shared progress dialog is shown by
 * showProgress before each background step.
 */
package com.lorverex.momocart.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.callbacks.AccountDismissListener;
import app.callbacks.AccountLocationPermissionListener;
import app.callbacks.AccountRefreshListener;
import app.callbacks.AccountUpdateListener;
import app.callbacks.BaseActivity;
import app.cart.UpdateUserDataTask;
import app.cart.UserDetailsTask;
import app.database.UserStore;
import app.model.UserInfo;
import app.util.AppUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.momocart.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Gets user profile data
 *
 */
public class AccountActivity extends BaseActivity {

    /**
     * Used as both the interval and the fastest interval of the one-shot location request in
     * detectLocation.
     */
    public static final int ZERO = 0;

    public TextInputEditText userNameInput, emailInput, cityInput, countryInput, areaCodeInput;
    public TextInputLayout userNameLayout, cityLayout;
    public ProgressDialog progressDialog;
    public UserStore userRepo;
    public UserInfo userProfile;
    public FusedLocationProviderClient locationClient;
    public AlertDialog permissionDialog;
    /**
     * -999 means no position has been read on this screen yet. It never reaches the profile
     * through save, because updateLocation sets locationUpdated together with these coordinates
     * and save copies them only when that flag is true.
     */
    public double latitude = -999;
    public double longitude = -999;
    /**
     * Filled by updateLocation from the geocoded address; left unchanged when geocoding returns no
     * address.
     */
    public String adminArea = null;
    public String fullAddress = null;
    /**
     * Set by updateLocation and cleared by loadProfile; save copies the location fields into
     * userProfile only when this is true.
     */
    public boolean locationUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // The store that loadProfile reads the logged-in user from.
        userRepo = UserStore.getInstance(this);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Not cancelable, so back cannot close it while work runs; every path that shows it has to
        // dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        userNameInput = findViewById(R.id.tiet_user_name);
        userNameLayout = findViewById(R.id.til_user_name);
        emailInput = findViewById(R.id.tiet_email);
        TextInputLayout emailLayout = findViewById(R.id.til_email);
        cityInput = findViewById(R.id.tiet_city);
        cityLayout = findViewById(R.id.til_city);
        countryInput = findViewById(R.id.tiet_country);
        TextInputLayout countryLayout = findViewById(R.id.til_country);
        areaCodeInput = findViewById(R.id.tiet_areacode);
        TextInputLayout areaCodeLayout = findViewById(R.id.til_areacode);
        Button saveBtn = findViewById(R.id.btn_save);
        Button detectLocationBtn = findViewById(R.id.detect_location);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inputs are trimmed, so a value of only spaces counts as empty; requireNonNull
                // throws if a field has no text object.
                String userName = Objects.requireNonNull(userNameInput.getText()).toString().trim();
                String email = Objects.requireNonNull(emailInput.getText()).toString().trim();
                String city = Objects.requireNonNull(cityInput.getText()).toString().trim();
                String country = Objects.requireNonNull(countryInput.getText()).toString().trim();
                String areaCode = Objects.requireNonNull(areaCodeInput.getText()).toString().trim();
                // Name and city are required and checked in that order; the first empty one shows
                // its error and ends the click, so a missing city is flagged only once the name is
                // filled.
                if (userName.isEmpty()) {
                    userNameLayout.setError(getString(R.string.txt_user_name_err_1));
                    return;
                }
                if (city.isEmpty()) {
                    cityLayout.setError(getString(R.string.txt_city_err_2));
                    return;
                }
                // Empty optional fields become null, so the profile stores null rather than an
                // empty string.
                if (email.isEmpty())
                    email = null;
                if (country.isEmpty())
                    country = null;
                if (areaCode.isEmpty())
                    areaCode = null;
                // adminArea and fullAddress come only from location detection, not from any field.
                if (adminArea != null && adminArea.isEmpty())
                    adminArea = null;
                if (fullAddress != null && fullAddress.isEmpty())
                    fullAddress = null;

                // True whenever an email is present, whether or not it differs from the stored
                // one; the flag goes to AccountUpdateListener.
                boolean emailUpdated = false;
                if (email != null)
                    emailUpdated = true;

                // userProfile is the object loaded by loadProfile and is changed in place before
                // the task gets it.
                userProfile.name = userName;
                userProfile.city = city;
                userProfile.email = email;
                userProfile.areaCode = areaCode;
                userProfile.country = country;
                // The stored location stays unless detect found a new one in this screen.
                if (locationUpdated) {
                    userProfile.state = adminArea;
                    userProfile.latitude = latitude;
                    userProfile.longitude = longitude;
                    userProfile.subareas = fullAddress;
                }

                // The spinner goes up before the task starts, so it covers the whole save.
                showProgress();

                UpdateUserDataTask uTask = new UpdateUserDataTask(AccountActivity.this, userProfile, new AccountUpdateListener(AccountActivity.this, emailUpdated));
                uTask.execute();

            }
        });

        detectLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detectLocation();
            }
        });

        // Runs after every view is bound, because loadProfile writes into these fields.
        loadProfile();
    }

    /**
     * Chooses one of three paths. With permission and GPS or network enabled, it fetches a
     * position. With permission but both providers off, it opens the location settings. Without
     * permission, it shows a rationale dialog or the system request with code 1001; when that
     * request is granted, onRequestPermissionsResult calls this method again.
     */
    @SuppressLint("MissingPermission")
    public final void detectLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            String provider = Context.LOCATION_SERVICE;
            LocationManager locationManager = (LocationManager) getSystemService(provider);
            boolean isEnabled = false;
            // Either provider being enabled is enough to try.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                isEnabled = true;
            if (isEnabled) {
                showProgress();
                // The result can be null when no fix is cached; onComplete handles that case.
                Task<Location> locationTask = locationClient.getLastLocation();
                // The callback runs on the main thread, so updateLocation can write to the views.
                locationTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        // A failed task has no result to read; the spinner closes and detect can be
                        // tapped again.
                        if (!task.isSuccessful()) {
                            progressDialog.dismiss();
                            return;
                        }
                        Location location = task.getResult();
                        // With no cached fix, one high-accuracy update is requested and the
                        // spinner stays up until locationCallback passes that update to
                        // updateLocation.
                        if (location == null) {
                            LocationRequest locationRequest = new LocationRequest();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            locationRequest.setInterval(ZERO);
                            locationRequest.setFastestInterval(ZERO);
                            locationRequest.setNumUpdates(1);
                            // Replaces the client made in onCreate; onDestroy removes updates from
                            // whichever client the field then holds.
                            locationClient = LocationServices.getFusedLocationProviderClient(AccountActivity.this);
                            // Permission is checked again because requestLocationUpdates needs it.
                            // Looper.myLooper() is the main looper here, since this listener runs
                            // on the main thread.
                            if (ContextCompat.checkSelfPermission(AccountActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                locationClient.requestLocationUpdates(locationRequest, locationCallback,
                                        Looper.myLooper());
                        } else {
                            updateLocation(AccountActivity.this, location.getLatitude(), location.getLongitude());
                        }
                    }
                });
            } else {
                // Nothing resumes after the user returns from settings; detect has to be tapped
                // again.
                Toast.makeText(this, "Turn on location", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        } else {
            // On Android this is true after an earlier denial that did not choose never to ask
            // again; then a dialog explains the request before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.txt_location_permission_title))
                        .setMessage(getString(R.string.txt_location_permission_msg))
                        .setPositiveButton("Enable", new AccountLocationPermissionListener(this))
                        .setNegativeButton(android.R.string.no, new AccountDismissListener(this));
                // permissionDialog keeps the first dialog shown. A later tap builds and shows a
                // new one only when that first dialog is no longer visible, so two rationale
                // dialogs do not stack.
                if (permissionDialog == null)
                    permissionDialog = builder.show();
                else if (!permissionDialog.isShowing())
                    builder.show();
            } else {
                // 1001 is the request code that onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1001);
            }
        }
    }

    /**
     * Receives the single update requested in detectLocation and passes the result's last location
     * on.
     */
    public LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult r) {
            updateLocation(AccountActivity.this, r.getLastLocation().getLatitude(), r.getLastLocation().getLongitude());
        }
    };

    /**
     * Static, so it works on the activity that is passed in. The coordinates and the flag are
     * stored before geocoding, so a save keeps them even when no address is found.
     */
    public static void updateLocation(AccountActivity activity, double latitude, double longitude) {
        activity.latitude = latitude;
        activity.longitude = longitude;
        activity.locationUpdated = true;

        String cityName, countryName, postalCode, addressLine;
        Address address = null;
        Geocoder geoCoder = new Geocoder(activity, Locale.getDefault());
        StringBuilder builder;
        try {
            // Asks for at most one address for the point.
            List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty())
                address = addresses.get(0);
        } catch (IOException e) {
            if (AppUtils.debugEnabled)
                e.printStackTrace();
        }
        // Keeps the parts of the address lines that come before the locality. Example: the line
        // "12, Baker Street, Springfield, UK" with locality "Springfield" splits into "12", which
        // is skipped as digits-only, then " Baker Street", which is appended. " Springfield"
        // contains the city, so the loop stops, giving fullAddress " Baker Street,".
        if (address != null) {
            builder = new StringBuilder();
            cityName = address.getLocality();
            // Collect the address parts before the locality, skipping numeric parts
            boolean cityReached = false;
            // getMaxAddressLineIndex is -1 when there are no lines, so the loop body never runs.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressLine = address.getAddressLine(i);
                if (addressLine == null)
                    continue;
                // A line without commas is appended whole, even if it contains the city name.
                if (addressLine.contains(",")) {
                    for (String text : addressLine.split(",")) {
                        if (TextUtils.isDigitsOnly(text))
                            continue;
                        if (cityName != null && text.contains(cityName)) {
                            cityReached = true;
                            break;
                        }
                        builder.append(text.concat(","));
                    }
                    // Once the city is reached, the remaining lines are ignored; otherwise the
                    // loop moves on to the next line.
                    if (cityReached)
                        break;
                    continue;
                }
                builder.append(addressLine.concat(","));
            }
            // The trailing comma is kept; an empty builder stores null.
            activity.fullAddress = builder.length() > 0 ? builder.toString() : null;
            activity.adminArea = address.getAdminArea();
            countryName = address.getCountryName();
            postalCode = address.getPostalCode();

            // Passing null to setText leaves the field empty, so parts the geocoder lacks clear
            // the matching field.
            activity.countryInput.setText(countryName);
            activity.cityInput.setText(cityName);
            activity.areaCodeInput.setText(postalCode);
        }

        // The toast appears even without an address, because the coordinates were still stored.
        Toast.makeText(activity, "Location is updated", Toast.LENGTH_SHORT).show();

        // Checked because the callback path may run after the dialog was already closed.
        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
    }

    @SuppressLint("SetTextI18n")
    public final void loadProfile() {
        // A fresh load must not carry a position detected earlier into the next save.
        locationUpdated = false;
        // Null when no user is logged in; the fields then keep whatever text they already have.
        userProfile = userRepo.getLoggedInUser();
        if (userProfile != null) {
            String name = userProfile.name;
            String email = userProfile.email;
            String city = userProfile.city;
            String country = userProfile.country;
            String areaCode = userProfile.areaCode;
            boolean emailVerified = userProfile.emailVerified;
            // Only non-null values are written, so a null profile value leaves the field as it
            // was.
            if (name != null)
                userNameInput.setText(name);
            if (email != null) {
                emailInput.setText(email);
                // A verified email gets a green tick at the end of the field, otherwise an alert
                // icon; with no email the icon is not changed.
                if (emailVerified) {
                    Drawable greenTickImg = ContextCompat.getDrawable(AccountActivity.this, R.drawable.check_circle_green);
                    emailInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            greenTickImg, null);
                } else {
                    Drawable redCrossImg = ContextCompat.getDrawable(AccountActivity.this, R.drawable.alert_circle_outline);
                    emailInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            redCrossImg, null);
                }
            }
            if (city != null)
                cityInput.setText(city);
            if (country != null)
                countryInput.setText(country);
            if (areaCode != null)
                areaCodeInput.setText(areaCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The spinner is shown before the network check; the refresh result goes to
        // AccountRefreshListener, which dismisses it. Offline, it is dismissed here.
        if (id == R.id.action_refresh) {
            showProgress();
            if (AppUtils.isNetworkAvailable(this)) {
                UserDetailsTask detailsTask = new UserDetailsTask(this, new AccountRefreshListener(AccountActivity.this));
                detailsTask.execute();
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, getString(R.string.txt_network_err_1), Toast.LENGTH_LONG).show();
            }
        }
        // The super result is returned for every item, the refresh item included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like back.
        onBackPressed();
        return true;
    }

    /**
     * Several steps share one dialog, so it is shown only when not already visible.
     */
    public final void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1001) {
            // grantResults is empty when the request is interrupted. A denial does nothing, and
            // the user can tap detect again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                detectLocation();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fix that has not arrived yet is no longer wanted, and its spinner goes with the screen.
        locationClient.removeLocationUpdates(locationCallback);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
