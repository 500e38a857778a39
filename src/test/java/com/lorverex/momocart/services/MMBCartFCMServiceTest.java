/*
 * Hands push messages to MMBCartFCMService as RemoteMessage bundles and checks what each one leads
 * to. Outcomes are a queued GET_ORDERS sync, a system notification whose tap opens the right
 * screen, a row in notification_info, or a removed order. With Host.RecordingJobScheduler as the
 * job scheduler shadow, push() checks through Host.queuedSyncActions that exactly one GET_ORDERS
 * action was queued, then runs it. Each order test calls placeOrder first: it signs in, syncs the
 * bakery's profile and sends an order whose token the pushes carry. onNewToken is tested on its
 * own for storing and sending the token.
 */
package com.lorverex.momocart.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.ViewInvoiceActivity;
import com.lorverex.momocart.activities.ViewOrderActivity;

import java.util.ArrayList;
import java.util.Collections;

import app.database.NotificationStore;
import app.database.OrdersInfo;
import app.database.PreferenceInfo;
import app.model.Order;
import app.model.OrderRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 8, job 4: push messages handed to the service as Firebase would hand them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingJobScheduler.class)
public class MMBCartFCMServiceTest {

    private static final String BAKERY = "Pk3Lm9Qa2Xs7";

    private Context context;
    private MMBCartFCMService service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MMBCartFCMService.class).create().get();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Signs in, knows the bakery's profile and places an order there; returns its token. */
    private String placeOrder(String phoneNumber) throws Exception {
        assertTrue(Host.signIn(context, phoneNumber));
        Intent profiles = new Intent(context, SyncDataService.class)
                .setAction("com.lorverex.momocart.services.action.GET_MERCHANT_PROFILES")
                .putStringArrayListExtra("merchant_tokens", new ArrayList<>(Collections.singletonList(BAKERY)));
        // The profile sync is run at once; the notification titles later expect the shop's name,
        // Shivaji Bakery.
        SyncDataService.enqueueSync(context, profiles);
        Host.runQueuedSync();
        JSONArray items = new JSONArray().put(new JSONObject().put("itemtoken", "SB-P-BREAD").put("qty", 2));
        // Two breads at a total of 80 INR, which the new-order title later shows as 80.00.
        assertTrue(Host.sendOrder(context, new OrderRequest(BAKERY, items, 80, "INR", false, null, null, null)));
        // Only one order exists at this point, so the first in the list is the one just sent.
        return OrdersInfo.getInstance(context).getAllOrders().get(0).orderToken;
    }

    private void push(String type, String orderToken) throws Exception {
        Bundle data = new Bundle();
        data.putString("gcm_type", type);
        // gcm_params is JSON text holding only the order token.
        data.putString("gcm_params", new JSONObject().put("ordertoken", orderToken).toString());
        service.onMessageReceived(new RemoteMessage(data));
        // Every push type tested must queue exactly one GET_ORDERS action and nothing else.
        // Running it before any check means notifications and stored order data reflect that sync.
        assertEquals(Collections.singletonList("com.lorverex.momocart.services.action.GET_ORDERS"), Host.queuedSyncActions());
        Host.runQueuedSync();
    }

    /** The system notification with this id: its title and the activity its tap opens. */
    private Intent tapOf(int id, String title) {
        // The notification is waited for, since it is posted after the queued sync rather than
        // inside onMessageReceived.
        Host.await(() -> shadowOf(notificationManager).getNotification(id) != null);
        Notification notification = shadowOf(notificationManager).getNotification(id);
        assertEquals(title, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The saved intent is the one the PendingIntent was built from, so its component and
        // extras show what a tap opens.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private int storedNotifications(int type, String docToken, String title) {
        // Counts notification_info rows with this type, document token and title and status 1. A
        // notification stored twice would give 2 and fail the equality checks.
        Cursor cursor = NotificationStore.getInstance(context).dbHelper.getReadableDatabase().query("notification_info", null,
                "type = ? AND doc_token = ? AND title = ? AND status = 1", new String[]{String.valueOf(type), docToken, title}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void newOrderStatusUpdateAndInvoiceLinkedGiveStoredAndSystemNotifications() throws Exception {
        String order = placeOrder("+919880400001");

        push(context.getString(R.string.gcm_new_order), order);
        String newOrder = context.getString(R.string.txt_notify_new_order_title, "Shivaji Bakery", "INR", "80.00");
        // New-order notifications use id 2, status updates id 3 and invoice links id 4. The stored
        // rows use type 1 with the order token, or type 2 with the invoice token.
        Intent tap = tapOf(2, newOrder);
        assertEquals(ViewOrderActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(order, tap.getStringExtra("order_token"));
        assertEquals(1, storedNotifications(1, order, newOrder));

        // a later new order's notification opens that order, not the earlier one
        JSONArray items = new JSONArray().put(new JSONObject().put("itemtoken", "SB-P-BREAD").put("qty", 1));
        assertTrue(Host.sendOrder(context, new OrderRequest(BAKERY, items, 40, "INR", false, null, null, null)));
        String later = OrdersInfo.getInstance(context).getAllOrders().stream().map(o -> o.orderToken).filter(t -> !t.equals(order)).findFirst().get();
        // Clearing the notifications first makes tapOf wait for the new post instead of finding
        // the earlier id 2 notification.
        notificationManager.cancelAll();
        push(context.getString(R.string.gcm_new_order), later);
        String laterOrder = context.getString(R.string.txt_notify_new_order_title, "Shivaji Bakery", "INR", "40.00");
        // The id is again 2, but the tap must carry the later order's token, so an intent kept
        // from the first post would fail here.
        assertEquals(later, tapOf(2, laterOrder).getStringExtra("order_token"));

        // The seller-side call through Host must return 0 before the push; the title then expects
        // the ACCEPTED state.
        assertEquals(0, Host.seller(context, "orderstate", "ordertoken", order, "orderstate", "ACCEPTED"));
        push(context.getString(R.string.gcm_cart_orderstatusupdate), order);
        String accepted = context.getString(R.string.txt_notify_order_status_title, "ACCEPTED", "Shivaji Bakery");
        assertEquals(order, tapOf(3, accepted).getStringExtra("order_token"));
        assertEquals(1, storedNotifications(1, order, accepted));

        assertEquals(0, Host.seller(context, "linkinvoice", "ordertoken", order));
        push(context.getString(R.string.gcm_self_orderlinked), order);
        // The order is read after the push's sync has run. Its orderNumber and invoiceToken are
        // what the title and the invoice tap must show.
        Order synced = OrdersInfo.getInstance(context).getOrder(order);
        String linked = context.getString(R.string.txt_notify_link_invoice_title, synced.orderNumber);
        tap = tapOf(4, linked);
        assertEquals(ViewInvoiceActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(synced.invoiceToken, tap.getStringExtra("token"));
        assertEquals(1, storedNotifications(2, synced.invoiceToken, linked));
    }

    @Test
    public void aDeletedOrderLeavesTheOrderList() throws Exception {
        String order = placeOrder("+919880400002");
        push(context.getString(R.string.gcm_self_orderdeleted), order);
        // Removal happens after the queued sync, so the test waits for an empty list and then
        // checks the token is gone.
        Host.await(() -> OrdersInfo.getInstance(context).getAllOrders().isEmpty());
        assertNull(OrdersInfo.getInstance(context).getOrder(order));
    }

    @Test
    public void aNewTokenIsStoredAndSent() {
        assertTrue(Host.signIn(context, "+919880400003"));
        service.onNewToken("fcm-token-0003");
        PreferenceInfo prefs = PreferenceInfo.getInstance(context);
        assertEquals("fcm-token-0003", prefs.getString(context.getString(R.string.pref_gcm_token), null));
        // The stored token is checked at once, but the sent flag is awaited because sending
        // completes later.
        Host.await(() -> prefs.getBoolean(context.getString(R.string.pref_is_gcm_sent), false));
    }
}
