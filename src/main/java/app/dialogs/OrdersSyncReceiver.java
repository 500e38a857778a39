package app.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class OrdersSyncReceiver extends ResultReceiver {
    public final OrdersFragment fragment;

    /**
     * Create a new Receiver to receive results.  Your
     * {@link #onReceiveResult} method will be called from the thread running
     * <var>handler</var> if given, or from an arbitrary thread if null.
     */
    public OrdersSyncReceiver(OrdersFragment fragment, Handler handler) {
        super(handler);

        this.fragment = fragment;
    }

    /**
     * Any result, whatever its code or data, reloads the stored orders through the fragment.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // update ui here
        fragment.loadOrders();
    }
}
