/*
 * Reports the outcome of a telephone-number update on the settings screen. It shows a short toast
 * with a success message or the failure code, then hides the activity's progress indicator.
 */
package app.callbacks;

import android.widget.Toast;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.SettingsActivity;

import app.cart.UpdateTelephoneTask;

public class SettingsUpdateListener implements UpdateTelephoneTask.TelephoneCallback {
    public final SettingsActivity activity;

    public SettingsUpdateListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean success, int code) {
        String message;
        if(success) {
            message = activity.getString(R.string.txt_update_telephone_success);
        } else {
            // The failure code is put into the message so it can be read from the toast.
            message = activity.getString(R.string.txt_update_telephone_err_1, code);
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        activity.hideProgress();
    }
}
