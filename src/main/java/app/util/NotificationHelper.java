/*
 * Turns a typed push message into a system notification. handle picks a target Intent and a fixed
 * notification id from the message type, and showNotification wraps that Intent in a PendingIntent
 * and posts it on channel ch1. The ringtone and the on/off switch are read from PreferenceInfo on
 * each post, so a settings change applies to the next notification. Each type reuses one id, so a
 * new notification of a type replaces the one already shown for that type.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.database.PreferenceInfo;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.ViewInvoiceActivity;
import com.lorverex.momocart.activities.ViewOrderActivity;

public class NotificationHelper {

    public Context context;
    public PreferenceInfo settings;
    /**
     * This can be null if the system service is unavailable, so showNotification checks it before
     * each use.
     */
    public NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        settings = PreferenceInfo.getInstance(context);
    }

    /**
     * params holds the type, title and message. The order and invoice types also need a fourth
     * element, the token put into the Intent extras; passing fewer throws
     * ArrayIndexOutOfBoundsException. A type that matches no branch posts nothing.
     */
    public void handle(String... params) {
        String type = params[0], title = params[1], message = params[2];
        if (type.equals(context.getString(R.string.version_availability))) {
            // App update notification, opens the store page
            String packageName = context.getPackageName();
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            // This uses id 1, and the branches below use 2 to 5, one per type. The same id is also
            // the PendingIntent request code, so each type keeps its own pending intent.
            showNotification(title, message, 1, playStoreIntent);
            return;
        }
        if (type.equals(context.getString(R.string.gcm_new_order))) {
            Intent broadcastIntent = new Intent(context, ViewOrderActivity.class);
            // New-order and status-update notifications both open ViewOrderActivity with
            // order_token but use separate ids, 2 and 3, so both can be visible at once.
            String orderToken = params[3];
            broadcastIntent.putExtra("order_token", orderToken);
            showNotification(title, message, 2, broadcastIntent);

        } else if(type.equals(context.getString(R.string.gcm_cart_orderstatusupdate))) {
            Intent broadcastIntent = new Intent(context, ViewOrderActivity.class);
            String orderToken = params[3];
            broadcastIntent.putExtra("order_token", orderToken);
            showNotification(title, message, 3, broadcastIntent);

        } else if(type.equals(context.getString(R.string.gcm_cart_invoicelinked))) {
            Intent broadcastIntent = new Intent(context, ViewInvoiceActivity.class);
            String invoiceToken = params[3];
            // ViewInvoiceActivity receives its token under the key token, not order_token.
            broadcastIntent.putExtra("token", invoiceToken);
            showNotification(title, message, 4, broadcastIntent);

        } else if (type.equals(context.getString(R.string.notify_email_verify))) {
            // E-mail verification request notification
            Intent emailIntent = new Intent(Intent.ACTION_MAIN);
            // ACTION_MAIN with the email category launches whichever mail app the device registers
            // for that category.
            emailIntent.addCategory(Intent.CATEGORY_APP_EMAIL);
            showNotification(title, message, 5, emailIntent);
        }
    }

    public final void showNotification(String title, String message, int notificationId, Intent intent) {
        // Define the style to substitute the text to full screen when required!
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);

        // Reorder-to-front brings a running instance of the target activity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // One-shot means the tap intent can be sent only once. Android 12 and later also require
        // the mutability to be stated. Update-current gives a later notification of the same type
        // its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        // Holds the stored ringtone URI string, or the default resource string when the preference
        // is unset. Uri.parse does not check that the URI points to a real sound.
        String soundPref =
                settings.getString(context.getString(R.string.pref_notifications_ringtone),
                context.getString(R.string.default_notification_ringtone));
        Uri ringTone = Uri.parse(soundPref);

        // The builder's channel id must match the channel created below. On Android 8 and later
        // the channel's sound and importance take effect, and setSound on the builder matters only
        // on older versions.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "ch1")
                .setSmallIcon(R.drawable.ic_receipt)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setSound(ringTone)
                .setContentTitle(title)
                .setStyle(bigTextStyle)
                .setContentIntent(pendingIntent);

        // This preference decides whether the notification is posted at all. It defaults to true.
        boolean notificationsEnabled = settings.getBoolean(context.getString(R.string.pref_notifications), true);

        // The channel is created on every call, even when notifications are disabled, so it exists
        // before notify uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ch1", context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(ringTone, attributes);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        if (notificationsEnabled) {
            if (notificationManager != null) {
                if (AppUtils.debugEnabled) {
                    Log.i("NotificationMgr", "Sending notification: " + title);
                }
                try {
                    // Posting with an id that is already shown replaces that notification. A
                    // SecurityException is swallowed and printed only in debug mode, so a failed
                    // post never reaches the caller.
                    notificationManager.notify(notificationId, notificationBuilder.build());
                } catch (SecurityException e) {
                    if (AppUtils.debugEnabled)
                        e.printStackTrace();
                }
            }
        }
    }
}
