/*
 * Completes a sign-out from the home screen once the logout task succeeds. It clears the Firebase
 * session and the stored login token, confirms with a toast, opens the launch activity and closes
 * home. On failure only an error toast with the code appears.
 */
package app.callbacks;

import android.content.Intent;
import android.widget.Toast;

import app.cart.LogoutTask;
import app.util.AppUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.AppLaunchActivity;
import com.lorverex.momocart.activities.HomeActivity;

public class HomeSignOutListener implements LogoutTask.LogoutListener {

    public final HomeActivity activity;

    public HomeSignOutListener(final HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final boolean result, final int errorCode) {
        if (result) {
            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            firebaseAuth.signOut();

            AppUtils.resetLoginToken(activity);

            Toast.makeText(activity, activity.getString(R.string.txt_signed_out), Toast.LENGTH_SHORT).show();

            final Intent intent = new Intent(activity, AppLaunchActivity.class);
            // If a launch activity is already running, it is brought to the front rather than a
            // new one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);

            // Home is finished after the launch screen is started, so back navigation does not
            // return to the signed-out home.
            activity.finish();
        } else {
            Toast.makeText(activity, activity.getString(R.string.txt_signed_out_err_1, errorCode),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
