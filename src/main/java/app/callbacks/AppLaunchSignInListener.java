/*
 * Handles the result of signing in during app launch. The progress indicator is hidden on both
 * outcomes. Success shows a short toast and moves on to the next screen. Failure shows a long
 * toast with the error code and leaves the user on this screen.
 */
package app.callbacks;

import android.widget.Toast;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.AppLaunchActivity;

import app.cart.SignInWithFirebaseTask;

public class AppLaunchSignInListener implements SignInWithFirebaseTask.SignInCallback {
    public final AppLaunchActivity activity;

    public AppLaunchSignInListener(AppLaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean status, int code) {
        activity.hideProgress();
        if(status) {
            Toast.makeText(this.activity, this.activity.getString(R.string.txt_sign_in_success), Toast.LENGTH_SHORT).show();
            this.activity.routeToNextScreen();
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.txt_sign_in_err_4, code), Toast.LENGTH_LONG).show();
        }
    }
}
