package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.database.NotificationStore;
import app.model.Category;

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

    private long unread() {
        return DatabaseUtils.queryNumEntries(NotificationStore.getInstance(context).dbHelper.getReadableDatabase(),
                "notification_info", "status = 1");
    }

    private View row(NotificationActivity activity, int position) {
        RecyclerView list = activity.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void newestFirstMarkedReadRowsOpenTheirDocumentAndDeleteEmptiesTheList() {
        NotificationStore store = NotificationStore.getInstance(context);
        // 2 March 2024 and 5 March 2024, UTC noon
        store.saveNotification(new Category("n-order", "Order ACCEPTED by Green Basket", "Tap to see the order", 1709380800000L, 1, "order-token-1", 1));
        store.saveNotification(new Category("n-invoice", "Invoice for order 00001", "Tap to see the invoice", 1709640000000L, 2, "invoice-token-1", 1));
        assertEquals(2, unread());

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals(0, unread());
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        View first = row(activity, 0);
        assertEquals("Invoice for order 00001", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("05-Mar-2024", ((TextView) first.findViewById(R.id.time)).getText().toString());
        assertEquals("Order ACCEPTED by Green Basket", ((TextView) row(activity, 1).findViewById(R.id.title)).getText().toString());

        first.performClick();
        Intent invoice = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewInvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        assertEquals("invoice-token-1", invoice.getStringExtra("token"));
        row(activity, 1).performClick();
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("order-token-1", order.getStringExtra("order_token"));

        row(activity, 0).findViewById(R.id.delete).performClick();
        Host.await(() -> activity.notifications.size() == 1);
        row(activity, 0).findViewById(R.id.delete).performClick();
        Host.await(() -> activity.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }

    @Test
    public void emptyViewShowsWhenThereAreNoNotifications() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }
}
