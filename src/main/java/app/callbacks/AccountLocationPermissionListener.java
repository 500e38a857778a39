/*
 * Dialog button handler for the account screen that asks Android for the fine-location permission
 * on behalf of the account activity.
 */
package app.callbacks;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.lorverex.momocart.activities.AccountActivity;

import app.util.AppUtils;

import java.util.Objects;

public class AccountLocationPermissionListener implements DialogInterface.OnClickListener {
    public final AccountActivity activity;

    public AccountLocationPermissionListener(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            Objects.requireNonNull(activity);
            // Android reports the user's answer to this activity's onRequestPermissionsResult
            // under request code 1001, so that callback must look for the same code.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
        } catch (IllegalArgumentException e) {
            if (AppUtils.debugEnabled) e.printStackTrace();
        }
    }
}
