/*
 * Drives ViewOrderActivity under Robolectric for one of two orders from different shops. It checks
 * the header fields, the receipt web view, the call and chat intents, cancelling, and how the page
 * takes state updates. The single test depends on its call order: sign in, register both
 * merchants, fill the carts and place the order, read both orders through Host.orderOf, then open
 * the page with the bakery order's token. Each state update written through OrdersInfo is followed
 * by idling the main looper, so work the page posted has run before the asserts read it.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.callbacks.ReceiptWebViewClient;
import app.database.OrdersInfo;
import app.model.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An order's page (job 5) for an order placed through the cart with the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ViewOrderActivityTest {
    /**
     * Catalogue tokens of the two shops, used only as opaque merchant ids. The bakery's order is
     * the one shown; the farm's order only supplies an update for another order.
     */
    private static final String SHIVAJI_BAKERY = "Pk3Lm9Qa2Xs7", FRESH_FARM = "Bn4Ty7Ui1Op0";

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads a view's text by id. This throws ClassCastException if the view is not a TextView, and
     * NullPointerException if the id is not in the page's layout.
     */
    private static String text(ViewOrderActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheOrderCallsChatsAndCancelsIt() {
        assertTrue(Host.signIn(context, "+919870500001"));
        Host.merchants(context, SHIVAJI_BAKERY, FRESH_FARM);
        Host.addToCart(FRESH_FARM, "Alphonso Mango");
        Host.placeOrder(context, SHIVAJI_BAKERY, "Pav Bun", "Brown Bread");
        Order bakery = Host.orderOf(context, SHIVAJI_BAKERY);
        Order farm = Host.orderOf(context, FRESH_FARM);

        Intent intent = new Intent(context, ViewOrderActivity.class).putExtra("order_token", bakery.orderToken);
        // setup() takes the activity through create, start, resume and visible, so the options
        // menu and cancelMenuItem exist. The activity built with create() alone near the end has
        // neither.
        ViewOrderActivity page = Robolectric.buildActivity(ViewOrderActivity.class, intent).setup().get();
        assertEquals(bakery.orderNumber, text(page, R.id.order_number));
        // Only the formatted amount is matched, so any currency sign or label around 75.00 does
        // not matter.
        assertTrue(text(page, R.id.total_amount).contains("75.00"));
        assertTrue(page.openButton.isEnabled());
        assertFalse(page.acceptRejectButton.isEnabled());
        assertFalse(text(page, R.id.open_time).isEmpty());

        // the receipt page gets the order through setOrderReceiptData once it has loaded
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("setOrderReceiptData"));
        ReceiptWebViewClient receipt = (ReceiptWebViewClient) shadowOf(page.webView).getWebViewClient();
        assertTrue(receipt.receiptJson.contains(bakery.orderNumber));
        assertTrue(receipt.receiptJson.contains("Brown Bread"));
        // The test calls onPageFinished itself and then idles the main looper; only after that is
        // the last loaded URL expected to be the showPrintData script call.
        receipt.onPageFinished(page.webView, "file:///android_asset/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:showPrintData(false)", shadowOf(page.webView).getLastLoadedUrl());

        // Print is clicked but nothing it does is checked.
        shadowOf(page).clickMenuItem(R.id.action_print);
        page.findViewById(R.id.call).performClick();
        // getNextStartedActivity hands back started intents in order and removes each one, so the
        // dial intent is read before the chat intent.
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Non-digits are stripped first, so a tel: URI with a plus sign, separators or a country
        // prefix still matches on its last ten digits.
        assertTrue(dial.getData().toString().replaceAll("[^0-9]", "").endsWith("9000000003"));
        page.findViewById(R.id.chat).performClick();
        // The chat link carries the same ten digits as the dial intent, prefixed with 91 and with
        // no plus sign.
        assertEquals("https://api.whatsapp.com/send?phone=919000000003", shadowOf(page).getNextStartedActivity().getDataString());

        // another order's update leaves this page on its own order
        OrdersInfo.getInstance(context).updateOrderState(farm.orderToken, "ACCEPTED");
        shadowOf(Looper.getMainLooper()).idle();
        // The farm order's update must not replace the page's order, so both the held Order and
        // the shown number still belong to the bakery.
        assertEquals(bakery.orderToken, page.order.orderToken);
        assertEquals(bakery.orderNumber, text(page, R.id.order_number));

        assertTrue(page.cancelMenuItem.isEnabled());
        shadowOf(page).clickMenuItem(R.id.action_cancel);
        // Cancelling completes later, so the test waits first for the confirmation toast and then
        // for the page's order state to become CANCELLED.
        Host.await(() -> context.getString(R.string.txt_order_state_update).equals(ShadowToast.getTextOfLatestToast()));
        Host.await(() -> "CANCELLED".equals(page.order.orderState));
        assertEquals(context.getString(R.string.txt_state_cancelled), text(page, R.id.text_accept_reject));
        assertFalse(page.cancelMenuItem.isEnabled());
        // The cancellation must reach the stored order too, not only the page's copy.
        assertEquals("CANCELLED", OrdersInfo.getInstance(context).getOrder(bakery.orderToken).orderState);

        // an update that comes before the menu is made is still shown
        ViewOrderActivity early = Robolectric.buildActivity(ViewOrderActivity.class, intent).create().get();
        assertNull(early.cancelMenuItem);
        OrdersInfo.getInstance(context).updateOrderState(bakery.orderToken, "CANCELLED");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.txt_state_cancelled), text(early, R.id.text_accept_reject));
    }
}
