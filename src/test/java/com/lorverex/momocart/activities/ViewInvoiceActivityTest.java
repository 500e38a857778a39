/*
 * Robolectric tests of ViewInvoiceActivity for an order whose shop has linked an invoice to it.
 * The invoice is reached two ways: from the order screen's invoice menu item after an orders sync,
 * and from the notification posted when a push message about the link is handled. The first test
 * follows the bill in the WebView. The HTML template is loaded, filled by JavaScript after
 * onPageFinished, paid through a UPI link and shared as a PNG image through the app's
 * FileProvider. RenderingWebView gives the share step a picture to draw.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;
import com.lorverex.momocart.services.MMBCartFCMService;
import com.lorverex.momocart.services.SyncDataService;

import app.database.InvoiceDao;
import app.database.OrdersInfo;
import app.model.Order;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The invoice screen (job 6) for an order the stand-in's shop has linked an invoice to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingJobScheduler.class, ViewInvoiceActivityTest.RenderingWebView.class})
public class ViewInvoiceActivityTest {
    // Merchant token under which the sample order is placed.
    private static final String SHIVAJI_BAKERY = "Pk3Lm9Qa2Xs7";

    private Context context;

    /** Robolectric's WebView draws no page; this one hands out a rendered page as a browser engine would. */
    @Implements(WebView.class)
    public static class RenderingWebView extends ShadowWebView {
        /**
         * Only capturePicture is replaced. It returns a blank white 600 by 800 picture, which is
         * enough for the share image to be written as a PNG.
         */
        @Implementation
        protected Picture capturePicture() {
            Picture picture = new Picture();
            picture.beginRecording(600, 800).drawColor(Color.WHITE);
            picture.endRecording();
            return picture;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** Places an order through the cart and has its shop link the stand-in's sample invoice to it. */
    private String orderWithLinkedInvoice(String phoneNumber) throws Exception {
        assertTrue(Host.signIn(context, phoneNumber));
        Host.merchants(context, SHIVAJI_BAKERY);
        Host.placeOrder(context, SHIVAJI_BAKERY, "Plum Cake");
        // After Host.reset and a single placeOrder, index 0 is the order just placed.
        String orderToken = OrdersInfo.getInstance(context).getAllOrders().get(0).orderToken;
        // Host.seller is expected to return 0 for the linkinvoice call on this order token.
        assertEquals(0, Host.seller(context, "linkinvoice", "ordertoken", orderToken));
        return orderToken;
    }

    @Test
    public void invoiceFromTheOrderMenuIsFetchedFilledPaidAndShared() throws Exception {
        String orderToken = orderWithLinkedInvoice("+919870600001");
        // the orders sync brings the link in
        SyncDataService.enqueueSync(context, new Intent(context, SyncDataService.class)
                .setAction("com.lorverex.momocart.services.action.GET_ORDERS"));
        // The GET_ORDERS sync is queued through SyncDataService.enqueueSync and then run by
        // Host.runQueuedSync.
        Host.runQueuedSync();
        Order order = OrdersInfo.getInstance(context).getOrder(orderToken);
        assertEquals("INV-SAMPLE-1", order.invoiceToken);
        // The order now carries the invoice token, but InvoiceDao holds no copy yet, so the
        // invoice screen below starts without a stored invoice.
        assertNull(InvoiceDao.getInstance(context).getInvoice(order.invoiceToken));

        ViewOrderActivity page = Robolectric.buildActivity(ViewOrderActivity.class,
                new Intent(context, ViewOrderActivity.class).putExtra("order_token", order.orderToken)).setup().get();
        shadowOf(page).clickMenuItem(R.id.action_invoice);
        Intent[] opened = new Intent[1];
        // The start is polled. The one-element array holds the intent because a lambda may only
        // capture effectively final locals.
        Host.await(() -> (opened[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(ViewInvoiceActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("INV-SAMPLE-1", opened[0].getStringExtra("token"));

        ViewInvoiceActivity invoice = Robolectric.buildActivity(ViewInvoiceActivity.class, opened[0]).setup().get();
        assertFalse(invoice.isFinishing());
        // The title carries the invoice number.
        assertEquals(context.getString(R.string.txt_invoice_activity_title, "GB/2024/0001"), invoice.getTitle().toString());
        // The bill is loaded as data with a base URL, and its page script defines
        // setUPIPaymentURL.
        assertTrue(shadowOf(invoice.billView).getLastLoadDataWithBaseURL().data.contains("setUPIPaymentURL"));
        // the web-view client fills the template once the page has loaded
        shadowOf(invoice.billView).getWebViewClient().onPageFinished(invoice.billView, "file:///android_asset/");
        // onPageFinished is called by hand with the asset base URL to run the fill-in step. Idling
        // the main looper then lets the scripts it posts run.
        shadowOf(Looper.getMainLooper()).idle();
        // Two scripts run: setLanguage through evaluateJavascript, and setUPIPaymentURL as a
        // javascript: URL carrying the UPI pay link and an inline base64 PNG.
        assertEquals("setLanguage()", shadowOf(invoice.billView).getLastEvaluatedJavascript());
        String upi = shadowOf(invoice.billView).getLastLoadedUrl();
        assertTrue(upi.startsWith("javascript:setUPIPaymentURL('upi://pay?pa=greenbasket@upi"));
        assertTrue(upi.contains("'data:image/png;base64,"));
        assertFalse(invoice.progressDialog.isShowing());

        invoice.printFab.performClick();
        invoice.paymentFab.performClick();
        Intent pay = shadowOf(invoice).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // Pay opens the UPI link with ACTION_VIEW, so any app registered for the upi scheme can
        // take it.
        assertEquals("upi", pay.getData().getScheme());

        invoice.shareFab.performClick();
        Intent chooser = shadowOf(invoice).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share subject carries the same invoice number as the title.
        assertEquals("Invoice No: GB/2024/0001", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorverex.momocart.fileprovider", image.getAuthority());
        try (InputStream png = context.getContentResolver().openInputStream(image)) {
            byte[] header = new byte[4];
            assertEquals(4, png.read(header));
            // A PNG file starts with one signature byte followed by the ASCII letters PNG, so
            // bytes 1 to 3 confirm the shared stream is a PNG.
            assertEquals("PNG", new String(header, 1, 3, "US-ASCII"));
        }

        // with no app for the payment link, the tap says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, and
        // the payment button reports that failure with a toast.
        invoice.paymentFab.performClick();
        assertEquals("No app can open this payment link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invoiceLinkedNotificationOpensTheInvoice() throws Exception {
        String orderToken = orderWithLinkedInvoice("+919870600002");

        // the shop's push message about the linked invoice
        Bundle message = new Bundle();
        // The type and params keys come from string resources. params is JSON carrying the order
        // token.
        message.putString(context.getString(R.string.gcm_type), context.getString(R.string.gcm_cart_invoicelinked));
        message.putString(context.getString(R.string.gcm_params), "{\"ordertoken\":\"" + orderToken + "\"}");
        // The service is only created, not started, and its handler is called directly with a
        // RemoteMessage built from the bundle.
        Robolectric.buildService(MMBCartFCMService.class).create().get().onMessageReceived(new RemoteMessage(message));
        Host.runQueuedSync();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Both the posted notification and the stored invoice are waited for before the tap intent
        // is read.
        Host.await(() -> shadowOf(notifications).size() > 0 && InvoiceDao.getInstance(context).getInvoice("INV-SAMPLE-1") != null);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The PendingIntent's saved intent is what a tap would send, so building the activity from
        // it stands for tapping the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        ViewInvoiceActivity invoice = Robolectric.buildActivity(ViewInvoiceActivity.class, tap).setup().get();
        assertFalse(invoice.isFinishing());
        assertEquals(context.getString(R.string.txt_invoice_activity_title, "GB/2024/0001"), invoice.getTitle().toString());
    }
}
