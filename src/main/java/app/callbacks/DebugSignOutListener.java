/*
 * Handles the logout task's result on the debug screen. On success it signs out of Firebase
 * Authentication on the device and confirms with a toast; on failure it shows the error code.
 */
package app.callbacks;

import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.DebugActivity;

import app.cart.LogoutTask;

public class DebugSignOutListener implements LogoutTask.LogoutListener {

    public final DebugActivity activity;

    public DebugSignOutListener(final DebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final boolean result, final int errorCode) {
        if (result) {
            // The local Firebase sign-out happens only after the logout task reports success, so a
            // failed logout leaves the Firebase session in place.
            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            firebaseAuth.signOut();
            Toast.makeText(activity, activity.getString(R.string.txt_signed_out), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.txt_signed_out_err_1, errorCode),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
