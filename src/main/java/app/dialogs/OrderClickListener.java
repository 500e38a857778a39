/*
 * Opens the order details screen for one row of the orders list. The context and order token are
 * fixed at construction, and each click builds an intent for ViewOrderActivity with that token and
 * starts it from the stored context.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorverex.momocart.activities.ViewOrderActivity;

public class OrderClickListener implements View.OnClickListener {
    public final Context context;
    public final String orderToken;

    public OrderClickListener(OrdersFragment.OrderAdapter adapter, Context context, String orderToken) {
        this.context = context;
        this.orderToken = orderToken;
    }

    @Override
    public void onClick(View v) {
        // open the order details
        Intent intent = new Intent(context, ViewOrderActivity.class);
        // The details screen receives the token under the "order_token" key.
        intent.putExtra("order_token", orderToken);
        context.startActivity(intent);
    }
}
