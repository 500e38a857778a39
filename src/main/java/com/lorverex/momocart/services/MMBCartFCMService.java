/*
 * Receives Firebase Cloud Messaging data messages and token refreshes. onMessageReceived reads a
 * type and a JSON params string from the payload and takes "ordertoken" from params. It then
 * either queues a GET_ORDERS sync on SyncDataService with a receiver, or calls notifyInvoiceLinked
 * or notifyOrderDeleted, which queue the same sync with their own inline receivers. Every receiver
 * is built on the main looper, so its callback runs on the main thread. onCreate sets up the
 * preferences store and notification helper that onNewToken and the invoice receiver rely on.
 */
package com.lorverex.momocart.services;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import app.cart.InvoiceFetcher;
import app.cart.UpdateGcmTokenTask;
import app.database.NotificationStore;
import app.database.OrdersInfo;
import app.database.PreferenceInfo;
import app.model.Order;
import app.model.NotificationEntry;
import fcm.receivers.NewOrderResultReceiver;
import fcm.receivers.OrderStatusResultReceiver;
import app.util.AppUtils;
import app.util.NotificationHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorverex.momocart.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MMBCartFCMService extends FirebaseMessagingService {
    /**
     * Set in onCreate; onNewToken writes the refreshed token through it.
     */
    public PreferenceInfo preferences;
    public NotificationHelper notificationHelper;
    /**
     * Set up in onCreate to show exactly two decimals, rounding half up.
     */
    public NumberFormat priceFormat = NumberFormat.getInstance(Locale.US);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Read the message's data payload.
        Map<String, String> data = remoteMessage.getData();
        // Payload keys and values are logged only when debugEnabled is set, which Momocart's
        // onCreate does for debuggable builds.
        if (AppUtils.debugEnabled) {
            for (String s : data.keySet()) {
                Log.d(MMBCartFCMService.class.getSimpleName(), s + "->" + data.get(s));
            }
        }

        // Payload keys and type values come from string resources, so the sender and these
        // resources must agree on them.
        String type = data.get(getString(R.string.gcm_type));
        String params = data.get(getString(R.string.gcm_params));

        // A message with no type, or with a type matching no branch, is dropped silently.
        if ( type != null ) {
            if ( type.equals(getString(R.string.gcm_new_order)) ) {
                // Each branch needs params; without them, handling ends and nothing is queued.
                if ( params == null )
                    return;

                try {
                    JSONObject jsonObject = new JSONObject(params);
                    // getString throws JSONException when "ordertoken" is absent, so malformed
                    // params are caught below and the message is dropped.
                    String orderToken = jsonObject.getString("ordertoken");
                    final Intent intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.GET_ORDERS");
                    // NewOrderResultReceiver gets the order token so it can act on that order once
                    // the sync finishes.
                    intent.putExtra("Receiver", new NewOrderResultReceiver(this,new Handler(Looper.getMainLooper()),orderToken));
                    SyncDataService.enqueueSync(this, intent);
                } catch (JSONException e) {
                    if (AppUtils.debugEnabled)
                        e.printStackTrace();
                }
            }
            else if ( type.equals(getString(R.string.gcm_cart_orderstatusupdate)) || type.equals(getString(R.string.gcm_self_orderstatusupdate)) ) {
                if ( params == null )
                    return;

                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String orderToken = jsonObject.getString("ordertoken");
                    final Intent intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.GET_ORDERS");
                    intent.putExtra("Receiver", new OrderStatusResultReceiver(this,new Handler(Looper.getMainLooper()),orderToken));
                    SyncDataService.enqueueSync(this, intent);
                } catch (JSONException e) {
                    if (AppUtils.debugEnabled)
                        e.printStackTrace();
                }
            }
            else if ( type.equals(getString(R.string.gcm_cart_invoicelinked)) || type.equals(getString(R.string.gcm_self_orderlinked)) ) {
                if ( params == null )
                    return;

                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String orderToken = jsonObject.getString("ordertoken");
                    notifyInvoiceLinked(orderToken);
                } catch (JSONException e) {
                    if (AppUtils.debugEnabled)
                        e.printStackTrace();
                }
            }
            else if ( type.equals(getString(R.string.gcm_self_orderdeleted)) ) {
                if ( params == null )
                    return;

                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String orderToken = jsonObject.getString("ordertoken");
                    notifyOrderDeleted(orderToken);
                } catch (JSONException e) {
                    if (AppUtils.debugEnabled)
                        e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        if (AppUtils.debugEnabled) {
            Log.d("MMBCartFCMService", "Refreshed token");
        }

        // The token is stored and flagged as not yet sent before the upload starts, so the flag
        // stays false until something sets it again.
        preferences.putString(this,getString(R.string.pref_gcm_token),token);
        preferences.putBoolean(this,getString(R.string.pref_is_gcm_sent),false);

        UpdateGcmTokenTask updateTokenTask = new UpdateGcmTokenTask(this,null);
        updateTokenTask.execute(token);
    }

    /**
     * Queues a GET_ORDERS sync and, when it reports back, builds a notification for the order's
     * linked invoice. The order is looked up by token after the sync, so its order number and
     * invoice token come from the refreshed data.
     */
    public final void notifyInvoiceLinked(final String token) {
        final Intent intent = new Intent(this, SyncDataService.class);
        intent.setAction("com.lorverex.momocart.services.action.GET_ORDERS");
        intent.putExtra("Receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                OrdersInfo ordersInfo = OrdersInfo.getInstance(MMBCartFCMService.this);
                Order order = ordersInfo.getOrder(token);

                String orderNumber = order.orderNumber;
                // Each stored notification gets a fresh random token as its key.
                String notificationToken = AppUtils.generateRandomString();
                String invoiceToken = order.invoiceToken;
                String title = getString(R.string.txt_notify_link_invoice_title, orderNumber);
                String subtitle = MMBCartFCMService.this.getString(R.string.txt_notify_new_invoice_subtitle);


                NotificationEntry notification = new NotificationEntry(notificationToken,title,subtitle,System.currentTimeMillis(),2,invoiceToken,1);
                NotificationStore notificationStore  = NotificationStore.getInstance(MMBCartFCMService.this);
                notificationStore.saveNotification(notification);
                // The invoice screen shows only a stored invoice, so it is fetched for the tap.
                new InvoiceFetcher(MMBCartFCMService.this, null).execute(order.orderToken, invoiceToken);

                // The saved entry is also shown right away under the invoice-linked type, with the
                // invoice token attached.
                notificationHelper.handle(getString(R.string.gcm_cart_invoicelinked),title,subtitle,invoiceToken);
            }
        });
        SyncDataService.enqueueSync(this, intent);
    }

    /**
     * Queues a GET_ORDERS sync. After it reports back, the order is marked deleted (order_status
     * 2, which getOrder and getAllOrders leave out) and the order lists reload.
     */
    public final void notifyOrderDeleted(final String token) {
        final Intent intent = new Intent(this, SyncDataService.class);
        intent.setAction("com.lorverex.momocart.services.action.GET_ORDERS");
        intent.putExtra("Receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                OrdersInfo ordersInfo = OrdersInfo.getInstance(MMBCartFCMService.this);
                ContentValues values = new ContentValues();
                values.put("order_status", 2);
                // Writes straight to orders_info through the helper's writable database, matching
                // rows by ordertoken; no matching rows is not an error.
                ordersInfo.dbHelper.getWritableDatabase().update("orders_info", values,
                        "ordertoken = ?", new String[]{token});
                // Listeners are told only after the update, so a reload sees the new status.
                ordersInfo.notifyListeners(OrdersInfo.ORDER_REFRESHED, null);
            }
        });
        SyncDataService.enqueueSync(this, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These fields must be set before any message or token callback, since onNewToken and
        // notifyInvoiceLinked use them.
        preferences = PreferenceInfo.getInstance(this);
        notificationHelper = new NotificationHelper(this);

        priceFormat.setMaximumFractionDigits(2);
        priceFormat.setMinimumFractionDigits(2);
        priceFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

}
