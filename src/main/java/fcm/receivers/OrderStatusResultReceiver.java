/*
 * Runs when the service signals an order status change. It reloads the order by token, builds a
 * title from its state and firm name, stores a NotificationEntry with a random id and the current
 * time, and then posts it through NotificationHelper.
 */
package fcm.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.database.NotificationStore;
import app.database.OrdersInfo;
import app.model.Order;
import app.model.NotificationEntry;
import app.util.AppUtils;

import com.lorverex.momocart.R;
import com.lorverex.momocart.services.MMBCartFCMService;

public class OrderStatusResultReceiver extends ResultReceiver {

    public final MMBCartFCMService service;
    public final String orderToken;

    public OrderStatusResultReceiver(MMBCartFCMService service, Handler handler, String orderToken) {
        super(handler);
        this.service = service;
        this.orderToken = orderToken;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        OrdersInfo store = OrdersInfo.getInstance(service);
        Order order = store.getOrder(orderToken);

        String firmName = order.firmName;
        String orderState = order.orderState;
        String id = AppUtils.generateRandomString();
        // The title's format arguments are the state first and the firm second, and they must
        // match the placeholder order in the string resource.
        String title = service.getString(R.string.txt_notify_order_status_title, orderState, firmName);
        String subtitle = service.getString(R.string.txt_notify_order_status_subtitle);
        NotificationEntry notification = new NotificationEntry(id, title, subtitle, System.currentTimeMillis(),
                1, orderToken, 1);
        NotificationStore notificationStore = NotificationStore.getInstance(service);
        notificationStore.saveNotification(notification);

        // The status-update type maps to id 3, so each newer status notification replaces the one
        // already shown. The fourth argument becomes order_token for ViewOrderActivity.
        service.notificationHelper.handle(service.getString(R.string.gcm_cart_orderstatusupdate), title,
                subtitle, orderToken);
    }
};
