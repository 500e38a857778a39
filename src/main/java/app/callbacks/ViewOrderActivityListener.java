package app.callbacks;

import app.cart.InvoiceFetcher;

import com.lorverex.momocart.activities.ViewOrderActivity;

/**
 * Holds the activity for invoice callbacks and overrides no methods itself.
 */
public class ViewOrderActivityListener implements InvoiceFetcher.InvoiceListener {

    public final ViewOrderActivity activity;

    public ViewOrderActivityListener(final ViewOrderActivity activity) {
        this.activity = activity;
    }
}
