/*
 * Ties an InvoiceFetcher.InvoiceListener to one ViewOrderActivity, which the constructor fixes in
 * a final field.
 */
package app.callbacks;

import app.cart.InvoiceFetcher;

import com.lorverex.momocart.activities.ViewOrderActivity;

/**
 * Holds the activity for invoice callbacks and overrides no methods itself.
 */
public class ViewOrderInvoiceListener implements InvoiceFetcher.InvoiceListener {

    public final ViewOrderActivity activity;

    public ViewOrderInvoiceListener(final ViewOrderActivity activity) {
        this.activity = activity;
    }
}
