package com.lorverex.momocart.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import b.f.a_2;

import app.cart.UpdateGcmTokenTask;
import app.database.NotificationStore;
import app.database.OrdersInfo;
import app.database.PreferenceInfo;
import app.model.Catalogue;
import app.model.Category;
import fcm.receivers.NewOrderResultReceiver;
import fcm.receivers.OrderStatusResultReceiver;
import app.util.AppUtils;
import app.util.NotificationHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lorverex.momocart.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MMBCartFCMService extends FirebaseMessagingService {
    public PreferenceInfo preferences;
    public NotificationHelper notificationHelper;
    public NumberFormat priceFormat = NumberFormat.getInstance(Locale.US);

    @Override
    public void e(c.c.b.v.b_2 remoteMessage) {
        if (remoteMessage.c_4 == null) {
            Bundle data = remoteMessage.b;
            a_2<String, String> dataMap = new a_2<>();
            // Only String values are kept. The "google." and "gcm." prefixed keys and from,
            // message_type and collapse_key are dropped, so only app data remains.
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof String) {
                    String value_ = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        dataMap.put(key, value_);
                    }
                }
            }

            remoteMessage.c_4 = dataMap;
        }

        // Read the message's data payload.
        Map<String, String> data = remoteMessage.c_4;
        // Dumps every key and value, but only on debuggable builds.
        if (AppUtils.debugEnabled) {
            for (String s : data.keySet()) {
                Log.d(MMBCartFCMService.class.getSimpleName(), s + "->" + data.get(s));
            }
        }

        String type = data.get(getString(R.string.gcm_type));
        String params = data.get(getString(R.string.gcm_params));

        // A message with an unknown or missing type is ignored. In every branch a null params ends
        // handling silently.
        if ( type != null ) {
            if ( type.equals(getString(R.string.gcm_new_order)) ) {
                if ( params == null )
                    return;

                try {
                    JSONObject jsonObject = new JSONObject(params);
                    // getString throws when "ordertoken" is absent. The catch below then drops the
                    // message and only prints the error on debug builds.
                    String orderToken = jsonObject.getString("ordertoken");
                    final Intent intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.GET_ORDERS");
                    // The receiver's Handler uses the main looper, so its result callback runs on
                    // the main thread.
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
                    notifyInvoiceLinked(orderToken);
                } catch (JSONException e) {
                    if (AppUtils.debugEnabled)
                        e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void g(String token) {
        if (AppUtils.debugEnabled) {
            Log.d("MMBCartFCMService", "Refreshed token");
        }

        // The new token is saved and marked unsent before the upload task starts.
        preferences.putString(this,getString(R.string.pref_gcm_token),token);
        preferences.putBoolean(this,getString(R.string.pref_is_gcm_sent),false);

        UpdateGcmTokenTask getTokenTask = new UpdateGcmTokenTask(this,null);
        getTokenTask.execute(token);
    }

    /**
     * Queues a GET_ORDERS sync. Only after the sync reports back is the order read from
     * OrdersInfo, so the notification uses the synced data.
     */
    public final void notifyInvoiceLinked(final String token) {
        final Intent intent = new Intent(this, SyncDataService.class);
        intent.setAction("com.lorverex.momocart.services.action.GET_ORDERS");
        intent.putExtra("Receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                OrdersInfo ordersInfo = OrdersInfo.getInstance(MMBCartFCMService.this);
                Catalogue laterBill = ordersInfo.getOrder(token);

                String brandName = laterBill.brandName;
                // Each stored notification gets a fresh random token as its own identifier.
                String notificationToken = AppUtils.generateRandomString();
                String catalogueToken = laterBill.caption;
                String title = getString(R.string.txt_notify_link_invoice_title, brandName);
                String subtitle = MMBCartFCMService.this.getString(R.string.txt_notify_new_invoice_subtitle);


                Category dataItem = new Category(notificationToken,title,subtitle,System.currentTimeMillis(),2,catalogueToken,1);
                NotificationStore notificationStore  = NotificationStore.getInstance(MMBCartFCMService.this);
                // Saves the notification to the store before showing it.
                notificationStore.saveNotification(dataItem);

                notificationHelper.handle(getString(R.string.gcm_cart_invoicelinked),title,subtitle,catalogueToken);
            }
        });
        SyncDataService.enqueueSync(this, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, so the message and token callbacks rely on onCreate having run first.
        preferences = PreferenceInfo.getInstance(this);
        notificationHelper = new NotificationHelper(this);

        // Fixed two decimals with half-up rounding and US grouping, for example 2.345 gives "2.35"
        // and 1234.5 gives "1,234.50".
        priceFormat.setMaximumFractionDigits(2);
        priceFormat.setMinimumFractionDigits(2);
        priceFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

}
