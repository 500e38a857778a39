/*
 * Runs when the service signals that a new order has been stored. It looks up the order by the
 * token captured at construction, builds a title from the firm, currency and formatted amount, and
 * saves a NotificationEntry with a random id and the current time. It then posts the notification
 * through the service's NotificationHelper.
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

public class NewOrderResultReceiver extends ResultReceiver {

    public final MMBCartFCMService service;
    public final String orderToken;

    public NewOrderResultReceiver(MMBCartFCMService service, Handler handler, String orderToken) {
        super(handler);
        this.service = service;
        this.orderToken = orderToken;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        OrdersInfo store = OrdersInfo.getInstance(service);
        Order order = store.getOrder(orderToken);

        String firmName = order.firmName;
        double amount = order.amount;
        String currency = order.getCurrency();
        String id = AppUtils.generateRandomString();
        String title = service.getString(R.string.txt_notify_new_order_title, firmName, currency,
                service.priceFormat.format(amount));

        String subtitle = service.getString(R.string.txt_notify_order_status_subtitle);
        NotificationEntry notification = new NotificationEntry(id, title, subtitle, System.currentTimeMillis(),
                1, orderToken, 1);
        NotificationStore notificationStore = NotificationStore.getInstance(service);
        notificationStore.saveNotification(notification);

        // The new-order type makes the helper use id 2 and open ViewOrderActivity. orderToken must
        // be the fourth argument because the helper reads params[3].
        service.notificationHelper.handle(service.getString(R.string.gcm_new_order), title,
                subtitle, orderToken);
    }
};
