/*
 * Robolectric tests of NotificationActivity against rows saved through the NotificationStore
 * singleton. Opening the screen marks every stored row read and lists the rows newest first. A tap
 * opens the invoice or order screen, passing the row's token as an extra. Deleting rows one by one
 * ends with the empty view replacing the list. Each test calls Host.reset first, then works on the
 * store and on the activity's public fields recyclerView, adapter, notifications and emptyView.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.database.NotificationStore;
import app.model.NotificationEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8, job 3: the list of stored notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Counts notification_info rows whose status is 1. Both saved rows start at 1, and the count
     * falls to 0 once the screen opens, so this test reads status 1 as unread.
     */
    private long unread() {
        return Host.rows(context, "notification_info", "status = 1");
    }

    @Test
    public void newestFirstMarkedReadRowsOpenTheirDocumentAndDeleteEmptiesTheList() {
        NotificationStore store = NotificationStore.getInstance(context);
        // 2 March 2024 and 5 March 2024, UTC noon (the row shows the day in the device's time zone)
        store.saveNotification(new NotificationEntry("n-order", "Order ACCEPTED by Green Basket", "Tap to see the order", 1709380800000L, 1, "order-token-1", 1));
        // This row's timestamp is 259200000 ms (three days) later than the order row's, which is
        // why it is expected at position 0.
        store.saveNotification(new NotificationEntry("n-invoice", "Invoice for order 00001", "Tap to see the invoice", 1709640000000L, 2, "invoice-token-1", 1));
        assertEquals(2, unread());

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals(0, unread());
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        View first = Host.row(activity.recyclerView, 0);
        assertEquals("Invoice for order 00001", Host.text(first, R.id.title));
        // The expected day uses the same pattern and Locale.US in the JVM's default time zone, so
        // the check holds in whatever zone the run uses.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date(1709640000000L)), Host.text(first, R.id.time));
        assertEquals("Order ACCEPTED by Green Basket", Host.text(Host.row(activity.recyclerView, 1), R.id.title));

        first.performClick();
        Intent invoice = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewInvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        assertEquals("invoice-token-1", invoice.getStringExtra("token"));
        Host.row(activity.recyclerView, 1).performClick();
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("order-token-1", order.getStringExtra("order_token"));
        // a row of another kind, bound to a row that opened a document, opens nothing
        activity.notifications.add(new NotificationEntry("n-email", "Verify your email", "", 1709294400000L, 3, null, 1));
        // The added entry has type 3 and a null token. Binding it at position 2 into the holder
        // that just opened an order shows that a bind replaces the holder's earlier click
        // behaviour.
        RecyclerView.ViewHolder reused = activity.recyclerView.getChildViewHolder(Host.row(activity.recyclerView, 1));
        activity.adapter.onBindViewHolder(reused, 2);
        reused.itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        Host.row(activity.recyclerView, 0).findViewById(R.id.delete).performClick();
        // The size is polled with Host.await instead of being read right after the click. After
        // the first delete, the older order row moves up to position 0, which the next click
        // deletes.
        Host.await(() -> activity.notifications.size() == 1);
        Host.row(activity.recyclerView, 0).findViewById(R.id.delete).performClick();
        Host.await(() -> activity.emptyView.getVisibility() == View.VISIBLE);
        // Once the last row is gone, the list is hidden as GONE, not just left empty.
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }

    @Test
    public void emptyViewShowsWhenThereAreNoNotifications() {
        // Nothing is saved after Host.reset, so the screen opens with no rows.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }
}
