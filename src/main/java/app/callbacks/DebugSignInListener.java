/*
 * Reports the result of a sign-in task on the debug screen with a toast, then hides that screen's
 * progress indicator.
 */
package app.callbacks;

import android.widget.Toast;

import app.cart.SignInWithFirebaseTask;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.DebugActivity;

public class DebugSignInListener implements SignInWithFirebaseTask.SignInCallback {

    public final DebugActivity activity;

    public DebugSignInListener(final DebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final boolean result, final int errorCode) {
        Toast toast;
        if (result) {
            toast = Toast.makeText(activity, activity.getString(R.string.txt_sign_in_success),
                    Toast.LENGTH_SHORT);
        } else {
            // A failure uses a long toast and formats the error code into the text.
            toast = Toast.makeText(activity, activity.getString(R.string.txt_sign_in_err_4, errorCode),
                    Toast.LENGTH_LONG);
        }
        toast.show();
        // Runs on both outcomes, after the toast has been shown.
        activity.hideProgress();
    }
}
