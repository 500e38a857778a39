/*
 * Positive-button handler for the location rationale dialog; it asks the owning LocationDialog to
 * request fine-location permission with code 1001, so the result reaches its
 * onRequestPermissionsResult. An IllegalArgumentException is printed only when debugging is
 * enabled.
 */
package app.dialogs;

import android.Manifest;
import android.content.DialogInterface;

import app.util.AppUtils;

public class PermissionListener implements DialogInterface.OnClickListener {
    private final LocationDialog owner;
    public PermissionListener(final LocationDialog fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            owner.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1001);
        }
        catch(IllegalArgumentException exception) {
            if(AppUtils.debugEnabled)
                exception.printStackTrace();
        }
    }
}
