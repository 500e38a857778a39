/*
 * Dialog button handler that closes the home activity when pressed, whichever dialog or button
 * triggered it.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.lorverex.momocart.activities.HomeActivity;

public class HomeExitClickListener implements DialogInterface.OnClickListener {

    public final HomeActivity activity;

    public HomeExitClickListener(final HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
