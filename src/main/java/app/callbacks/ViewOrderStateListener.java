/*
 * Reports the result of an order state change on the order screen. It closes the progress dialog
 * if it is still open, then shows either a success toast or one carrying the error code.
 */
package app.callbacks;

import android.widget.Toast;

import app.cart.SetOrderStateTask;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.ViewOrderActivity;

public class ViewOrderStateListener implements SetOrderStateTask.OrderStateCallback {

    public final ViewOrderActivity activity;

    public ViewOrderStateListener(final ViewOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final boolean result, final int errorCode) {
        // The isShowing check skips dismissing a dialog that is already closed.
        if (activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
        if (result)
            Toast.makeText(activity, activity.getString(R.string.txt_order_state_update),
                    Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(activity, activity.getString(R.string.txt_order_state_update_err_1, errorCode),
                    Toast.LENGTH_SHORT).show();
    }
}
