/*
 * Opens the order viewer for a notification's order token when its view is clicked, starting it
 * from the adapter's activity.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import com.lorverex.momocart.activities.NotificationActivity;
import com.lorverex.momocart.activities.ViewOrderActivity;

public class NotificationOrderClickListener implements View.OnClickListener {

    public final NotificationActivity.NotificationAdapter owner;
    public final String orderToken;

    public NotificationOrderClickListener(final NotificationActivity.NotificationAdapter owner, final String orderToken) {
        this.owner = owner;
        this.orderToken = orderToken;
    }

    @Override
    public void onClick(final View view) {
        // A null token makes the click do nothing, so a notification without an order opens
        // nothing.
        if (orderToken != null) {
            final NotificationActivity activity = owner.activity;

            final Intent intent = new Intent(activity, ViewOrderActivity.class);
            // The order viewer reads this token under the "order_token" key.
            intent.putExtra("order_token", orderToken);
            activity.startActivity(intent);
        }
    }
}
