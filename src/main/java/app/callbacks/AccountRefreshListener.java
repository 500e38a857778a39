/*
 * Receives the outcome of a user-details fetch for the account screen. It closes the activity's
 * progress dialog, then reloads the profile on success or shows a long toast with the failure
 * code.
 */
package app.callbacks;

import android.widget.Toast;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.AccountActivity;

import app.cart.UserDetailsTask;

public class AccountRefreshListener implements UserDetailsTask.UserDetailsCallback {
    public final AccountActivity activity;

    public AccountRefreshListener(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean status, int code) {
        // Done first so the dialog is closed whichever branch runs.
        if (activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
        if(status) {
            this.activity.loadProfile();
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.txt_update_user_err_2, code), Toast.LENGTH_LONG).show();
        }
    }
}
