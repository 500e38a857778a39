/*
 * Dialog fragment that lets the user type or detect a city and pincode, then saves the choice as a
 * JSON string under the recent-location preference. Detect checks the fine-location permission and
 * whether GPS or network location is on. It then asks the fused client for the last known fix,
 * falling back to a single high-accuracy update through locationCallback when none is cached. Both
 * paths end in updateLocation, which reverse-geocodes the point, fills the text fields and the
 * shared state, country and sub-area fields, and stores the coordinates on the signed-in user. OK
 * reads those shared fields into the JSON, notifies the callback and dismisses.
 */
package app.dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.database.PreferenceInfo;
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
import com.lorverex.momocart.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDialog extends DialogFragment {


    /**
     * Spinner shown while a fix is pending; it is built in onCreate, and detectLocation,
     * updateLocation and onDestroy all use it without a null check.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so that repeated detect taps do not stack rationale dialogs while the stored one is on
     * screen.
     */
    private AlertDialog permissionDialog;

    /**
     * Fused client built in onCreate when a context is attached, and built again just before a
     * one-shot update is requested.
     */
    private FusedLocationProviderClient locationClient;

    /**
     * Package-visible; when non-null, the OK handler notifies it after the location has been
     * saved.
     */
    Callback callback;

    private PreferenceInfo prefs;
    private EditText cityField, pincodeField;

    /**
     * State, country and joined sub-areas from the last geocoded address; they stay null until a
     * detection finds an address, and each goes into the JSON only when non-empty.
     */
    private String adminArea, countryName, subAreas;
    // -999.0 marks a coordinate that has not been detected yet
    private double latitude = -999.0, longitude = -999.0;

    /**
     * Declares no methods; the OK handler reaches its receiver through a cast instead.
     */
    public interface Callback { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preference store is read in onCreateView to prefill the fields and written when
        // OK is pressed.
        prefs = PreferenceInfo.getInstance(getContext());

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be cancelled by the user.
        progressDialog.setCancelable(false);

        if(getContext() != null) {
            locationClient = LocationServices.getFusedLocationProviderClient(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_location, container, false);

        Button detect = view.findViewById(R.id.detect), ok = view.findViewById(R.id.btn_ok);
        cityField = view.findViewById(R.id.city);
        pincodeField = view.findViewById(R.id.pincode);

        detect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectLocation();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty city keeps the dialog open and shows an error on the field; the pincode
                // may be left blank.
                if(cityField.length() <= 0) {
                    cityField.setError(getString(R.string.txt_no_city));
                }
                else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // City and pincode come from the text fields, so typed values win over
                        // detected ones; state, country, sub-areas and coordinates come only from
                        // the last detection.
                        final String city = cityField.getText().toString(), pincode = pincodeField.getText().toString();

                        if (!city.isEmpty()) jsonObject.put("city", city);
                        if (adminArea != null && !adminArea.isEmpty()) jsonObject.put("state", adminArea);
                        if (countryName != null && !countryName.isEmpty()) jsonObject.put("country", countryName);
                        if (!pincode.isEmpty()) jsonObject.put("pincode", pincode);
                        if (subAreas != null && !subAreas.isEmpty()) jsonObject.put("subareas", subAreas);
                        // The -999.0 marker keeps coordinates out of the JSON until a detection
                        // has run; after one, the fields hold degrees times 1E7, so 12.5 is saved
                        // as 125000000.0.
                        if (latitude != -999.0) jsonObject.put("latitude", latitude);
                        if (longitude != -999.0) jsonObject.put("longitude", longitude);
                    } catch (JSONException e) {
                        if(AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }

                    // The whole object replaces any earlier saved location; a city-only entry is
                    // stored as {"city":"Pune"}.
                    prefs.putString(getContext(), getString(R.string.pref_recent_location), jsonObject.toString());
                    // The callback must be a MerchantListFragment, or this cast throws
                    // ClassCastException.
                    if (callback != null) {
                        ((MerchantListFragment) callback).restoreRecentLocation();
                    }

                    dismiss();
                }
            }
        });

        // A saved recent location takes precedence; only when none exists are the fields prefilled
        // from the logged-in user's city and areaCode.
        String locationInfo = prefs.getString(getString(R.string.pref_recent_location), null);
        if(locationInfo != null) {
            try {
                JSONObject locationJSON = new JSONObject(locationInfo);
                // isNull is true both for a missing key and for a JSON null, so either case leaves
                // the field as inflated.
                String city = locationJSON.isNull("city") ? null : locationJSON.getString("city");
                String pincode = locationJSON.isNull("pincode") ? null : locationJSON.getString("pincode");

                if (city != null) {
                    cityField.setText(city);
                }
                if (pincode != null) {
                    pincodeField.setText(pincode);
                }
            } catch (JSONException e) {
                if (AppUtils.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        else {
            UserInfo user = UserStore.getInstance(getContext()).getLoggedInUser();
            if(user != null) {
                final String city = user.city, pincode = user.areaCode;
                if (city != null) {
                    cityField.setText(city);
                }
                if (pincode != null) {
                    pincodeField.setText(pincode);
                }
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Widens the dialog window to the full screen width while keeping its height to its
        // content; it runs in onStart because getDialog and its window are in place by then.
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Lint is silenced because the fine-location permission is checked before each location call
     * below.
     */
    @SuppressLint("MissingPermission")
    private void detectLocation() {
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            boolean locationEnabled = false;

            if(getContext() != null) {
                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                if(lm != null) {
                    // Either the GPS or the network provider being on is enough to try a
                    // detection.
                    locationEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
            }

            if(locationEnabled) {
                // A second tap while a fix is pending does not show the spinner twice.
                if(!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                // The listener runs on the main thread, so it can update views and the spinner
                // directly.
                locationClient.getLastLocation().addOnCompleteListener(TaskExecutors.MAIN_THREAD, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // A failed task has no result to read; the spinner closes and detect can be
                        // tapped again.
                        if (!task.isSuccessful()) {
                            progressDialog.dismiss();
                            return;
                        }
                        Location location = task.getResult();
                        if(location == null) {
                            // No cached fix exists, so one fresh high-accuracy fix is requested:
                            // interval 0 asks for it at once, and numUpdates 1 stops the updates
                            // after the first result.
                            final LocationRequest request = new LocationRequest();
                            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            request.setInterval(0);
                            request.setFastestInterval(0);
                            request.setNumUpdates(1);

                            if (getContext() != null) {
                                locationClient = LocationServices.getFusedLocationProviderClient(getContext());
                                // Permission is checked again because it can be revoked between
                                // the tap and the task's completion; if it is gone, the spinner
                                // stays up.
                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    // This runs on the main thread, so myLooper is the main looper
                                    // and locationCallback is delivered there.
                                    locationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());
                                }
                            }
                        }
                        else {
                            updateLocation(location.getLatitude(), location.getLongitude());
                        }
                    }
                });
            }
            else {
                // With location off, no spinner is shown; the user is sent to the system settings
                // and must tap detect again on return.
                Toast.makeText(getContext(), "Turn on location", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
        else {
            // True after an earlier denial without "don't ask again"; an explanation is shown
            // first, and its Enable button requests the permission through PermissionListener.
            if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.txt_location_permission_title))
                        .setMessage(getString(R.string.txt_location_permission_msg))
                        .setPositiveButton("Enable", new PermissionListener(this))
                        .setNegativeButton(android.R.string.no, new DismissListener(this));

                // Only the first rationale dialog is stored; later ones are shown from a new
                // builder while the stored one is not on screen.
                if(permissionDialog == null) {
                    permissionDialog = builder.show();
                }
                else {
                    if(!permissionDialog.isShowing()) {
                        builder.show();
                    }
                }
            }
            else {
                // Request code 1001 is the value that onRequestPermissionsResult and
                // PermissionListener both use.
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1001);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 1001) {
            // An empty result array means the request was cancelled; both a cancel and a denial
            // end silently, and a grant restarts detection from the top.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                detectLocation();
            }
        }
    }

    /**
     * Receives the single fresh fix; the same instance is passed to removeLocationUpdates in
     * onDestroy so a pending request can be cancelled.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            final Location location = locationResult.getLastLocation();
            updateLocation(location.getLatitude(), location.getLongitude());
        }
    };

    private void updateLocation(double lat, double lon) {
        // The fields keep degrees scaled by 1E7 for the OK handler's JSON, while lat and lon stay
        // in degrees for geocoding and the user record.
        latitude = lat * 1E7;
        longitude = lon * 1E7;

        Address address = null;
        final Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        try {
            // At most one address is asked for; an IOException or an empty list leaves address
            // null, so only the coordinates are kept.
            final List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
            if(addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (IOException e) {
            if(AppUtils.debugEnabled) {
                e.printStackTrace();
            }
        }

        if(address != null) {
            // Collects the address parts before the city, across address lines. For the line "12,
            // MG Road, Indiranagar, Bengaluru" with locality "Bengaluru", "12" is skipped as all
            // digits, " MG Road," and " Indiranagar," are appended, and " Bengaluru" stops the
            // scan, giving " MG Road, Indiranagar,".
            StringBuilder areas = new StringBuilder();
            final String city = address.getLocality();

            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                String name = address.getAddressLine(i);
                if(name != null) {
                    if(name.contains(",")) {
                        // collect the parts before the city name, skipping numeric ones
                        boolean cityFound = false;
                        for(final String area : name.split(",")) {
                            if(TextUtils.isDigitsOnly(area)) {
                                continue;
                            }
                            if(city != null && area.contains(city)) {
                                cityFound = true;
                                break;
                            }
                            areas.append(area + ",");
                        }

                        // Once the city appears, the later address lines are not read.
                        if(cityFound) {
                            break;
                        }
                    }
                    else {
                        // A line without commas is appended whole, even when it contains the city.
                        areas.append(name + ",");
                    }
                }
            }
            final String pincode = address.getPostalCode();
            // Spaces and the trailing comma are kept; an empty result becomes null, so OK leaves
            // out the subareas key.
            subAreas = areas.length() > 0 ? areas.toString() : null;
            adminArea = address.getAdminArea();
            countryName = address.getCountryName();

            // Detected values overwrite anything the user typed into the fields.
            cityField.setText(city);
            pincodeField.setText(pincode);
        }

        if(latitude != -999.0 && longitude != -999.0) {
            UserStore store = UserStore.getInstance(getContext());
            UserInfo user = store.getLoggedInUser();

            // These locals hold the unscaled degrees passed in, not the scaled fields they shadow.
            final double latitude = lat, longitude = lon;
            final String subareas = subAreas;

            // Without a signed-in user there is no row to keep the location in.
            if (user != null) {
                user.latitude = latitude;
                user.longitude = longitude;
                user.subareas = subareas;

                // The user record gets degrees and sub-areas; state and country go only into the
                // preference JSON.
                store.saveLocation(user);
            }
        }

        // Besides a failed last-location task, this is the only place the spinner is dismissed.
        Toast.makeText(getContext(), "Location is updated", Toast.LENGTH_SHORT).show();
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fix that has not arrived yet is no longer wanted, and its spinner goes with the dialog.
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
