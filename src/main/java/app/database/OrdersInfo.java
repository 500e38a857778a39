/*
 * Stores orders in the orders_info table and reads them back joined with merchant_info, telling
 * registered callbacks about each change. Writes go through saveOrders or updateOrderState, which
 * call notifyListeners with one of the int event codes. notifyListeners either posts an
 * OrderNotifier to the client's Handler or calls the callback straight away on the writing thread.
 * Reads use an inner join, so an order whose cataloguetoken has no merchant_info row is never
 * returned, and rows whose order_status is 2 are left out.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.model.Order;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * * @Description:
 * 1. provides methods to manage the orders info
 */
public class OrdersInfo {

    /**
     * Lazily created by getInstance on its first call and never reset here; it holds the helper
     * and the listener list that every caller of getInstance shares.
     */
    public static OrdersInfo instance = null;
    public DatabaseHelper dbHelper;

    /**
     * The constructor is public, so other instances can exist; they share the helper from
     * DatabaseHelper.getInstance but have their own listener lists, and writes through one do not
     * notify listeners added to another.
     */
    public OrdersInfo(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public static OrdersInfo getInstance(Context context) {
        if (instance == null) {
            // The application context is passed on instead of the caller's, so an Activity or
            // Service handed in here is not kept alive by the static field.
            instance = new OrdersInfo(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Upserts each order keyed by ordertoken. Each row sends one
     * ORDER_INSERTED or ORDER_UPDATED, and one ORDER_REFRESHED follows the loop. An empty list
     * still sends that final refresh. A null list throws before anything is written.
     */
    public void saveOrders(ArrayList<Order> orders) {
        // Each order is handled on its own with no surrounding transaction, so an exception
        // partway through leaves the earlier orders saved and their events already sent.
        for (Order ord : orders) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ordertoken", ord.orderToken);
            values.put("order_number", ord.orderNumber);
            values.put("cataloguetoken", ord.catalogueToken);
            values.put("customer_details", ord.customerDetails);
            values.put("order_amount", ord.amount);
            values.put("order_details", ord.orderDetails);
            values.put("order_state", ord.orderState);
            values.put("order_date", ord.orderDate);
            values.put("accepted_date", ord.acceptedDate);
            values.put("rejected_date", ord.rejectedDate);
            values.put("ready_date", ord.readyDate);
            values.put("ship_date", ord.shipDate);
            values.put("complete_date", ord.completeDate);
            values.put("cancel_date", ord.cancelDate);
            values.put("update_date", ord.updateDate);
            values.put("invoice_token", ord.invoiceToken);
            values.put("order_status", ord.status);
            // This lookup chooses between update and insert. Both branches write every column from
            // the Order, so an update overwrites all stored fields, including with nulls the
            // incoming Order carries.
            Cursor cursor = database.query("orders_info",
                    null,
                    "ordertoken = ?",
                    new String[] {ord.orderToken},
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                if (AppUtils.debugEnabled) {
                    Log.d("OrdersInfo", "Order entry already exist; updating...");
                }
                // The update touches every row with this token; cnt counts them, so any value
                // above zero counts as success.
                int cnt = database.update("orders_info",
                        values,
                        "ordertoken = ?",
                        new String[]{ord.orderToken});
                if (cnt > 0) {
                    if (AppUtils.debugEnabled) {
                        Log.d("OrdersInfo", "Order is updated");
                    }
                    // A listener without a Handler runs here, before the next order in the list is
                    // written.
                    notifyListeners(ORDER_UPDATED, ord.orderToken);
                } else {
                    Log.e("OrdersInfo", "Unable to update order");
                }
            } else {
                // insert returns the new row id, or -1 on failure, so any value from 0 up counts
                // as inserted.
                long inserted = database.insert("orders_info", "null", values);
                if (inserted >= 0) {
                    if (AppUtils.debugEnabled) {
                        Log.d("OrdersInfo", "Order is inserted");
                    }
                    notifyListeners(ORDER_INSERTED, ord.orderToken);
                } else {
                    Log.e("OrdersInfo", "Unable to insert order");
                }
            }
            cursor.close();
        }
        // One refresh with a null token follows all the per-order events, so a listener can react
        // once per batch instead of once per row.
        notifyListeners(ORDER_REFRESHED, null);
    }

    /**
     * Changes only order_state for the given token. No matching row gives cnt 0, which is logged
     * and sends no event; unlike saveOrders, no ORDER_REFRESHED follows.
     */
    public void updateOrderState(String ordToken, String state) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("order_state", state);
        int cnt = database.update("orders_info",
                values,
                "ordertoken = ?",
                new String[]{ordToken});
        if (cnt > 0) {
            if (AppUtils.debugEnabled) {
                Log.d("OrdersInfo", "Updated order status");
            }
            notifyListeners(ORDER_UPDATED, ordToken);
        } else {
            Log.e("OrdersInfo", "Unable to update the order");
        }
    }

    public Order getOrder(String orderToken) {
        // The status filter is bound as the text "2". If the join yields several rows, for example
        // two merchant_info rows with the same cataloguetoken, the loop keeps overwriting ord and
        // the last row wins; no rows leaves ord null.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM orders_info"
                + " JOIN merchant_info"
                + " ON orders_info.cataloguetoken = merchant_info.cataloguetoken"
                + " WHERE orders_info.order_status != ?"
                + " AND ordertoken = ?;",
                new String[] {String.valueOf(2), orderToken});
        Order ord = null;
        while (cursor.moveToNext()) {
            // cataloguetoken exists in both joined tables; the join condition makes both copies
            // equal, so whichever column getColumnIndex finds gives the same value.
            String ordToken = cursor.getString(cursor.getColumnIndex("ordertoken"));
            String orderNumber = cursor.getString(cursor.getColumnIndex("order_number"));
            String catalogueToken = cursor.getString(cursor.getColumnIndex("cataloguetoken"));
            String customerDetails = cursor.getString(cursor.getColumnIndex("customer_details"));
            double amount = cursor.getDouble(cursor.getColumnIndex("order_amount"));
            String details = cursor.getString(cursor.getColumnIndex("order_details"));
            String state = cursor.getString(cursor.getColumnIndex("order_state"));
            long ordDate = cursor.getLong(cursor.getColumnIndex("order_date"));
            long acceptedDate = cursor.getLong(cursor.getColumnIndex("accepted_date"));
            long rejectedDate = cursor.getLong(cursor.getColumnIndex("rejected_date"));
            long readyDate = cursor.getLong(cursor.getColumnIndex("ready_date"));
            long shippedDate = cursor.getLong(cursor.getColumnIndex("ship_date"));
            long completeDate = cursor.getLong(cursor.getColumnIndex("complete_date"));
            long cancelDate = cursor.getLong(cursor.getColumnIndex("cancel_date"));
            long updatedDate = cursor.getLong(cursor.getColumnIndex("update_date"));
            String invoToken = cursor.getString(cursor.getColumnIndex("invoice_token"));
            int ordStatus = cursor.getInt(cursor.getColumnIndex("order_status"));
            // email, telephone and profile are not among the columns saveOrders writes, so they
            // come from the joined merchant_info row; profile is passed to Order as the address.
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String phone = cursor.getString(cursor.getColumnIndex("telephone"));
            String address = cursor.getString(cursor.getColumnIndex("profile"));
            ord = new Order(ordToken, orderNumber, catalogueToken, customerDetails,
                    amount, details, state, ordDate, acceptedDate, rejectedDate,
                    readyDate, shippedDate, completeDate, cancelDate, updatedDate,
                    invoToken, ordStatus, email, phone, address);
        }
        cursor.close();
        return ord;
    }

    /**
     * Same join and status filter as getOrder but for all tokens. There is no ORDER BY, so list
     * order is whatever SQLite returns, and the result is an empty list rather than null when
     * nothing matches.
     */
    public ArrayList<Order> getAllOrders() {
        ArrayList<Order> orders = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM orders_info"
                + " JOIN merchant_info"
                + " ON orders_info.cataloguetoken = merchant_info.cataloguetoken"
                + " WHERE orders_info.order_status != ?;",
                new String[] {String.valueOf(2)});
        while (cursor.moveToNext()) {
            String ordToken = cursor.getString(cursor.getColumnIndex("ordertoken"));
            String orderNumber = cursor.getString(cursor.getColumnIndex("order_number"));
            String catalogueToken = cursor.getString(cursor.getColumnIndex("cataloguetoken"));
            String customerDetails = cursor.getString(cursor.getColumnIndex("customer_details"));
            double amount = cursor.getDouble(cursor.getColumnIndex("order_amount"));
            String details = cursor.getString(cursor.getColumnIndex("order_details"));
            String state = cursor.getString(cursor.getColumnIndex("order_state"));
            long ordDate = cursor.getLong(cursor.getColumnIndex("order_date"));
            long acceptedDate = cursor.getLong(cursor.getColumnIndex("accepted_date"));
            long rejectedDate = cursor.getLong(cursor.getColumnIndex("rejected_date"));
            long readyDate = cursor.getLong(cursor.getColumnIndex("ready_date"));
            long shippedDate = cursor.getLong(cursor.getColumnIndex("ship_date"));
            long completeDate = cursor.getLong(cursor.getColumnIndex("complete_date"));
            long cancelDate = cursor.getLong(cursor.getColumnIndex("cancel_date"));
            long updatedDate = cursor.getLong(cursor.getColumnIndex("update_date"));
            String invoToken = cursor.getString(cursor.getColumnIndex("invoice_token"));
            int ordStatus = cursor.getInt(cursor.getColumnIndex("order_status"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String phone = cursor.getString(cursor.getColumnIndex("telephone"));
            String address = cursor.getString(cursor.getColumnIndex("profile"));
            Order ord = new Order(ordToken, orderNumber, catalogueToken, customerDetails,
                    amount, details, state, ordDate, acceptedDate, rejectedDate,
                    readyDate, shippedDate, completeDate, cancelDate, updatedDate,
                    invoToken, ordStatus, email, phone, address);
            orders.add(ord);
        }
        cursor.close();
        return orders;
    }

    /*
     * Listeners code
     */
    public ArrayList<OrderClientEntry> listeners = new ArrayList<>();

    /**
     * Event codes read by both notifyListeners and OrderNotifier.run; a value outside 1 to 4 is
     * ignored by both. ORDER_REJECTED is never sent by this class's own write methods.
     */
    public static final int ORDER_REFRESHED = 1;
    public static final int ORDER_INSERTED = 2;
    public static final int ORDER_UPDATED = 3;
    public static final int ORDER_REJECTED = 4;

    public interface OrderCallback {
        void onRefresh();
        void onOrderInserted(String ordToken);
        void onOrderUpdated(String ordToken);
        void onOrderRejected(String ordToken);
    }

    /**
     * Pairs a callback with an optional Handler; a null Handler means the callback is called
     * directly on the thread that made the change.
     */
    public static class OrderClientEntry {
        public OrderCallback listener;
        public Handler handler;

        public OrderClientEntry(OrderCallback listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    /**
     * Duplicates are found by reference, not equals. Registering the same callback again with
     * another Handler keeps the first entry and its Handler.
     */
    public void addListener(OrderCallback listener, Handler handler) {
        boolean exist = false;
        for (OrderClientEntry client : listeners) {
            if (client.listener == listener) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            listeners.add(new OrderClientEntry(listener, handler));
        }
    }

    /**
     * Removes every entry holding this exact callback reference; removing through the iterator
     * keeps this loop from throwing ConcurrentModificationException. An unknown callback is a
     * no-op.
     */
    public void removeListener(OrderCallback listener) {
        for (Iterator<OrderClientEntry> it = listeners.iterator(); it.hasNext(); ) {
            OrderClientEntry entry = it.next();
            if (entry.listener == listener) {
                it.remove();
            }
        }
    }

    /**
     * Captures the event, token and callback when notifyListeners runs, so the Handler's thread
     * gets those values even if more changes follow before it runs.
     */
    public static class OrderNotifier implements Runnable {
        public int event;
        public String orderToken;
        public OrderCallback listener;

        public OrderNotifier(int event, String orderToken, OrderCallback listener) {
            this.event = event;
            this.orderToken = orderToken;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Mirrors the direct-call branch in notifyListeners; a new event code has to be added
            // in both places.
            if (event == ORDER_REFRESHED) {
                listener.onRefresh();
            } else if (event == ORDER_INSERTED) {
                listener.onOrderInserted(orderToken);
            } else if (event == ORDER_UPDATED) {
                listener.onOrderUpdated(orderToken);
            } else if (event == ORDER_REJECTED) {
                listener.onOrderRejected(orderToken);
            }
        }
    }

    /**
     * Entries with a null callback are skipped. A callback called directly runs inside this
     * for-each over listeners, so it must not call addListener or removeListener at that point, or
     * the ArrayList iterator throws ConcurrentModificationException.
     */
    public final void notifyListeners(int event, String orderToken) {
        for (OrderClientEntry client : listeners) {
            if (client.listener != null) {
                if (AppUtils.debugEnabled) {
                    Log.i("OrdersInfo", "Notifying client " + client.listener.toString()
                            + " for " + event);
                }
                // With a Handler the callback runs later on that Handler's looper thread, so it
                // can see rows written after this event.
                if (client.handler != null) {
                    client.handler.post(new OrderNotifier(event, orderToken, client.listener));
                } else {
                    if (event == ORDER_REFRESHED) {
                        client.listener.onRefresh();
                    } else if (event == ORDER_INSERTED) {
                        client.listener.onOrderInserted(orderToken);
                    } else if (event == ORDER_UPDATED) {
                        client.listener.onOrderUpdated(orderToken);
                    } else if (event == ORDER_REJECTED) {
                        client.listener.onOrderRejected(orderToken);
                    }
                }
            }
        }
    }

}
