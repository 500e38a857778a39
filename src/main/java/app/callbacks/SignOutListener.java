/*
 * Handles the server's sign-out result. The local Firebase session is ended only on success, so on
 * failure the user stays signed in. A short toast reports the result either way, with the error
 * code on failure.
 */
package app.callbacks;

import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.AppLaunchActivity;

import app.cart.LogoutTask;

public class SignOutListener implements LogoutTask.LogoutListener {
    public final AppLaunchActivity activity;

    public SignOutListener(AppLaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean status, int code) {
        String msg;
        if(status) {
            FirebaseAuth.getInstance().signOut();
            msg = activity.getString(R.string.txt_signed_out);
        } else msg = activity.getString(R.string.txt_signed_out_err_1, code);
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
