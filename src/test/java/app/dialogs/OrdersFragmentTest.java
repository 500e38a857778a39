/*
 * Places two orders through the cart, then checks HomeActivity's orders tab: rows newest first,
 * the search filter, a pull-to-refresh that brings seller-side status changes back through queued
 * sync work, and opening an order. The RecordingJobScheduler shadow holds that work until
 * Host.runQueuedSync runs it.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.HomeActivity;
import com.lorverex.momocart.activities.ViewOrderActivity;

import app.model.Order;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The orders tab (job 4) against orders placed through the cart with the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingJobScheduler.class)
public class OrdersFragmentTest {
    /**
     * Catalogue tokens of the two shops the orders are placed with.
     */
    private static final String SHIVAJI_BAKERY = "Pk3Lm9Qa2Xs7", FRESH_FARM = "Bn4Ty7Ui1Op0";

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsOrdersNewestFirstFiltersRefreshesAndOpensOne() throws Exception {
        assertTrue(Host.signIn(context, "+919870400001"));
        Host.merchants(context, SHIVAJI_BAKERY, FRESH_FARM);
        Host.placeOrder(context, SHIVAJI_BAKERY, "Pav Bun");
        Order bun = Host.orderOf(context, SHIVAJI_BAKERY);
        // orderDate is in seconds, so waiting until the clock passes it gives the second order a
        // later date and newest-first order is not a tie.
        Host.await(() -> System.currentTimeMillis() / 1000 > bun.orderDate);
        Host.placeOrder(context, FRESH_FARM, "Alphonso Mango");
        Order mango = Host.orderOf(context, FRESH_FARM);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs whatever work opening home queued before the tab is checked.
        Host.runQueuedSync();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Page 2 of the pager is the orders tab; idling lets it attach.
        shadowOf(Looper.getMainLooper()).idle();
        OrdersFragment tab = Host.fragment(home, OrdersFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.list);
        // sortedOrders backs the rows, and both lists must be full before the rows are read.
        Host.await(() -> tab.sortedOrders.size() == 2 && tab.allOrders.size() == 2);

        View newest = Host.row(list, 0);
        assertEquals("Fresh Farm Fruits", Host.text(newest, R.id.merchant_name));
        assertEquals(context.getString(R.string.txt_order_no, mango.orderNumber), Host.text(newest, R.id.order_no));
        // The amount string takes the currency and the total with two decimals.
        assertEquals(context.getString(R.string.txt_order_amount, "INR", "550.00"), Host.text(newest, R.id.amount));
        assertEquals("OPEN", Host.text(newest, R.id.status));
        // The year is the order date in seconds times 1000, formatted in a fixed US locale so the
        // check does not follow the machine's locale.
        assertEquals(new java.text.SimpleDateFormat("yyyy", java.util.Locale.US).format(mango.orderDate * 1000), Host.text(newest, R.id.year));
        assertEquals("Shivaji Bakery", Host.text(Host.row(list, 1), R.id.merchant_name));

        EditText search = tab.getView().findViewById(R.id.search);
        search.setText("bakery");
        // Filtering runs as soon as the text changes; no looper run comes between setText and the
        // count.
        assertEquals(1, tab.sortedOrders.size());
        assertEquals("Shivaji Bakery", Host.text(Host.row(list, 0), R.id.merchant_name));
        search.setText("");
        assertEquals(2, tab.sortedOrders.size());

        // the shop accepts the bakery order; a pull on the list brings it in
        assertEquals(0, Host.seller(context, "orderstate", "ordertoken", bun.orderToken, "orderstate", "ACCEPTED"));
        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipe_refresh_layout);
        // mListener is a private field of SwipeRefreshLayout, so reflection calls the listener the
        // way a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on by hand, because calling the listener alone does not show it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh queues exactly one GET_ORDERS action and nothing else.
        assertEquals(Collections.singletonList("com.lorverex.momocart.services.action.GET_ORDERS"), Host.queuedSyncActions());
        Host.runQueuedSync();
        Host.await(() -> !swipe.isRefreshing());
        // Row 1 is still the bakery order, now showing the status the sync brought in.
        assertEquals("ACCEPTED", Host.text(Host.row(list, 1), R.id.status));

        Host.row(list, 1).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewOrderActivity.class.getName(), opened.getComponent().getClassName());
        // The order is passed to ViewOrderActivity by its token in the order_token extra.
        assertEquals(bun.orderToken, opened.getStringExtra("order_token"));

        // cancelled, the row shows the close icon in place of the accepted one
        assertEquals(0, Host.seller(context, "orderstate", "ordertoken", bun.orderToken, "orderstate", "CANCELLED"));
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.runQueuedSync();
        Host.await(() -> !swipe.isRefreshing());
        ImageView statusImage = Host.row(list, 1).findViewById(R.id.status_img);
        // Compares the resource the status image was made from, using Robolectric's drawable
        // shadow.
        assertEquals(R.drawable.close, shadowOf(statusImage.getDrawable()).getCreatedFromResId());
    }
}
