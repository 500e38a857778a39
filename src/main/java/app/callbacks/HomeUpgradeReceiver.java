/*
 * When a result arrives, reads the stored must-upgrade flag and, if it is set, shows a dialog that
 * offers the store or exit. The result code and data are not used.
 */
package app.callbacks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.appcompat.app.AlertDialog;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.HomeActivity;

public class HomeUpgradeReceiver extends ResultReceiver {

    public final HomeActivity activity;

    public HomeUpgradeReceiver(final HomeActivity activity, final Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onReceiveResult(final int resultCode, final Bundle resultData) {
        // The flag defaults to false, so a missing preference shows no dialog.
        final boolean mustUpgrade = activity.preferenceInfo.getBoolean(
                activity.getString(R.string.pref_must_upgrade), false);
        if (mustUpgrade) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The dialog is not cancelable, so the user must press the store button or Cancel, and
            // Cancel finishes the home activity.
            builder.setTitle(activity.getString(R.string.txt_app_version_update))
                    .setMessage(activity.getString(R.string.txt_version_msg))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.txt_lbl_store_name), new HomeStoreClickListener(activity))
                    .setNegativeButton("Cancel", new HomeExitClickListener(activity));
            final AlertDialog updateDialog = builder.create();
            // Showing a dialog over a finishing activity can throw, so the dialog is only shown
            // while the activity is not finishing.
            if (!activity.isFinishing())
                updateDialog.show();
        }
    }
}
