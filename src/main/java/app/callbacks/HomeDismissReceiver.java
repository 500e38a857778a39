/*
 * Closes the home screen's progress dialog when any result arrives, if the dialog is still open;
 * the result code and data are ignored.
 */
package app.callbacks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.lorverex.momocart.activities.HomeActivity;

public class HomeDismissReceiver extends ResultReceiver {

    public final HomeActivity activity;

    public HomeDismissReceiver(final HomeActivity activity, final Handler handler) {
        // Passing a handler makes onReceiveResult run on that handler's thread.
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onReceiveResult(final int resultCode, final Bundle resultData) {
        if (activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
    }
}
