/*
 * Shows a toast with the outcome of a telephone update on the debug screen and hides its progress
 * indicator.
 */
package app.callbacks;

import android.widget.Toast;

import app.cart.UpdateTelephoneTask;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.DebugActivity;

public class DebugTelephoneUpdateListener implements UpdateTelephoneTask.TelephoneCallback {

    public final DebugActivity activity;

    public DebugTelephoneUpdateListener(final DebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final boolean result, final int errorCode) {
        // The failure text is formatted with the error code.
        if (result)
            Toast.makeText(activity, activity.getString(R.string.txt_update_telephone_success), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(activity, activity.getString(R.string.txt_update_telephone_err_1, errorCode), Toast.LENGTH_SHORT).show();
        // Runs for both outcomes, so the progress indicator is cleared whichever toast appears.
        activity.hideProgress();
    }
}
