/*
 * Handles the result of saving the user's account data. On success it shows a toast, may post an
 * email-verification notification, stores the location and closes the activity. On failure it
 * shows the error code and keeps the screen open, so the user can try again.
 */
package app.callbacks;

import android.widget.Toast;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.AccountActivity;

import app.cart.UpdateUserDataTask;
import app.util.NotificationHelper;

import java.util.Objects;

public class AccountUpdateListener implements UpdateUserDataTask.UserDataCallback {
    public final AccountActivity activity;
    /**
     * When true, a successful save also posts a notification that names the profile's email
     * address.
     */
    public final boolean sendVerification;

    public AccountUpdateListener(AccountActivity activity, boolean sendVerification) {
        this.activity = activity;
        this.sendVerification = sendVerification;
    }

    @Override
    public void onResult(boolean status, int code) {
        // Checked before branching so the progress dialog closes on both outcomes.
        if (activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
        if(status) {
            Toast.makeText(this.activity, this.activity.getString(R.string.txt_update_user_success), Toast.LENGTH_SHORT).show();
            if(sendVerification) {
                Objects.requireNonNull(activity);
                new NotificationHelper(activity).handle(activity.getString(R.string.notify_email_verify),
                        activity.getString(R.string.txt_email_verify, activity.userProfile.email), "");
            }
            // The location is written only when the activity's locationUpdated flag is set, so an
            // unchanged location is not stored again.
            if(activity.locationUpdated) activity.userRepo.saveLocation(activity.userProfile);
            this.activity.finish();
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.txt_update_user_err_1, code), Toast.LENGTH_SHORT).show();
        }
    }
}
