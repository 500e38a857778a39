/*
 * Opens the invoice viewer for a notification's invoice token when its view is clicked, starting
 * it from the adapter's activity.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import com.lorverex.momocart.activities.NotificationActivity;
import com.lorverex.momocart.activities.ViewInvoiceActivity;

public class NotificationInvoiceClickListener implements View.OnClickListener {

    public final NotificationActivity.NotificationAdapter owner;
    public final String invoiceToken;

    public NotificationInvoiceClickListener(final NotificationActivity.NotificationAdapter owner, final String invoiceToken) {
        this.owner = owner;
        this.invoiceToken = invoiceToken;
    }

    @Override
    public void onClick(final View view) {
        // A null token makes the click do nothing, so a notification without an invoice opens
        // nothing.
        if (invoiceToken != null) {
            final NotificationActivity activity = owner.activity;

            final Intent intent = new Intent(activity, ViewInvoiceActivity.class);
            // The viewer receives the token under the "token" extra key.
            intent.putExtra("token", invoiceToken);
            activity.startActivity(intent);
        }
    }
}
