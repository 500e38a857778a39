/*
 * Lists stored notifications newest first in a RecyclerView and marks all of them as read when the
 * screen opens. loadNotifications rebuilds the shared in-memory list from the notification_info
 * table and switches between the list and an empty view, and the adapter binds rows from that same
 * list. The activity registers with NotificationStore in onCreate and reloads on insert and
 * dismiss events; update events leave the list alone. Row taps and the delete button are handled
 * by listener classes that receive the adapter and a token.
 */
package com.lorverex.momocart.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.BaseActivity;
import app.callbacks.NotificationDeleteClickListener;
import app.callbacks.NotificationInvoiceClickListener;
import app.callbacks.NotificationOrderClickListener;
import app.database.NotificationStore;
import app.model.NotificationEntry;
import app.util.AppUtils;

import com.lorverex.momocart.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NotificationActivity extends BaseActivity implements NotificationStore.NotificationListener {

    public NotificationAdapter adapter;
    /**
     * Shared by loadNotifications and the adapter. It is cleared and refilled in place, so the
     * adapter always reads the current contents.
     */
    public ArrayList<NotificationEntry> notifications;
    public NotificationStore notificationStore;
    public LinearLayout emptyView;
    public RecyclerView recyclerView;


    /**
     * A raw RecyclerView.Adapter, so onBindViewHolder casts each holder back to
     * NotificationViewHolder.
     */
    public class NotificationAdapter extends RecyclerView.Adapter {

        /**
         * Public reference to the enclosing activity for code that holds only the adapter.
         */
        public final NotificationActivity activity = NotificationActivity.this;

        public class NotificationViewHolder extends RecyclerView.ViewHolder {

            public final TextView titleView;
            public final TextView timeView;
            public final ImageButton deleteButton;

            public NotificationViewHolder(View view) {
                super(view);

                titleView = (TextView) view.findViewById(R.id.title);
                TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);

                timeView = (TextView) view.findViewById(R.id.time);
                deleteButton = (ImageButton) view.findViewById(R.id.delete);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            NotificationViewHolder holder = (NotificationViewHolder) rawHolder;

            // getItemCount reads the same list, so positions normally fall inside it; the check
            // skips binding for any position beyond it.
            if (position < notifications.size()) {
                NotificationEntry notification = notifications.get(position);
                String name = notification.title;
                final String token = notification.token;
                long timestamp = notification.timestamp;
                final int type = notification.type;
                final String docToken = notification.docToken;

                holder.titleView.setText(name);

                Date date = new Date(timestamp);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Locale.US gives English month abbreviations whatever the device language; the
                // day comes from the device's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                String formattedDate = dateFormat.format(calendar.getTime());

                holder.timeView.setText(formattedDate);

                // Type 1 opens an order, type 2 an invoice. Other types clear the row's click
                // listener, which a recycled row may still hold.
                if (type == 1) {
                    holder.itemView.setOnClickListener(new NotificationOrderClickListener(NotificationAdapter.this, docToken));
                } else if (type == 2){
                    holder.itemView.setOnClickListener(new NotificationInvoiceClickListener(NotificationAdapter.this, docToken));
                } else {
                    holder.itemView.setOnClickListener(null);
                }

                // The delete listener gets the notification's own token, while the order and
                // invoice listeners get docToken.
                holder.deleteButton.setOnClickListener(new NotificationDeleteClickListener(NotificationAdapter.this, token));
            }
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

    }

    /**
     * Reads every row, ordered by timestamp DESC, into a temporary list and then appends it.
     * notifyDataSetChanged runs only in the non-empty branch; in the empty case the RecyclerView
     * is hidden.
     */
    public final void loadNotifications() {
        notifications.clear();
        SQLiteDatabase database = notificationStore.dbHelper.getReadableDatabase();
        ArrayList<NotificationEntry> list = new ArrayList<>();
        Cursor cursor = database.query("notification_info", null, null, null, null, null, "timestamp DESC");
        while (cursor.moveToNext()) {
            String token = cursor.getString(cursor.getColumnIndex("token"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            String docToken = cursor.getString(cursor.getColumnIndex("doc_token"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            list.add(new NotificationEntry(token, title, subtitle, timestamp, type, docToken, status));
        }
        cursor.close();
        notifications.addAll(list);

        if (notifications.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        notifications = new ArrayList<>();
        adapter = new NotificationAdapter();

        notificationStore = NotificationStore.getInstance(this);
        // Registered before the first load so later insert or dismiss events trigger a reload.
        notificationStore.addListener(this, new Handler());

        emptyView = (LinearLayout) findViewById(R.id.empty_notification_view);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setAdapter(adapter);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The list loads before the update below, so its entries keep their earlier status values.
        loadNotifications();

        // Mark all notifications as read
        SQLiteDatabase database = notificationStore.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(2));
        // A null where clause updates every row, and the call returns the number of rows changed,
        // so 0 means the table had no rows and the error branch runs.
        if (database.update("notification_info", values, null, null) > 0) {
            if (AppUtils.debugEnabled) {
                Log.d("NotificationInfo", "Marked notification as read");
            }
            // Tells registered listeners of the change; HomeActivity, when registered, recounts
            // status-1 rows for its badge on any notification callback.
            notificationStore.notifyListeners(2, null);
        } else {
            Log.e("NotificationInfo", "Unable to mark notification as read");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationStore.removeListener(this);
    }

    @Override
    public void onInserted(@SuppressWarnings("unused") String token) {
        loadNotifications();
    }

    @Override
    public void onUpdated(@SuppressWarnings("unused") String token) {

    }

    @Override
    public void onDismissed(@SuppressWarnings("unused") String token) {
        loadNotifications();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
