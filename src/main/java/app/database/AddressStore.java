/*
 * Keeps the user's addresses in the user_address_info table and tells registered listeners when
 * one is saved or removed. Reads go through getAddress, getAllAddresses and getAddressesByStatus,
 * each mapping rows to UserAddress. A status of 2 marks a removed row, which the first two readers
 * skip. saveAddresses inserts or updates rows by address token, and updateStatus changes only the
 * status column. Both call notifyClients, which either posts an AddressNotifyTask to the
 * listener's Handler or calls the listener directly. One shared instance, built from the
 * application context by getInstance, holds the DatabaseHelper and the listener list.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.model.UserAddress;
import app.util.AppUtils;

import com.lorverex.momocart.activities.ViewAddressesActivity;

import java.util.ArrayList;

public class AddressStore {

    /**
     * Runnable that carries one notification onto a Handler's thread. run casts the client to
     * ViewAddressesActivity, so any client reached this way must be one, and an action other than
     * 1 or 2 does nothing.
     */
    public static class AddressNotifyTask implements Runnable {
        public int action;
        public String message;
        public AddressClient client;

        public AddressNotifyTask(int action, String message, AddressClient listener) {
            this.action = action;
            this.message = message;
            this.client = listener;
        }
        @Override
        public void run() {
            if (action == 1) {
                ((ViewAddressesActivity)client).onAddressUpdated(message);
            }
            else if (action == 2) {
                ((ViewAddressesActivity)client).onAddressRemoved(message);
            }
        }
    }

    /**
     * Pairs a listener with the Handler its callbacks should run on; a null handler means
     * notifyClients calls it directly on the thread that wrote.
     */
    public static class AddressClientEntry {
        public AddressClient client;
        public Handler handler;
        public AddressClientEntry(AddressClient client, Handler handler) {
            this.client = client;
            this.handler = handler;
        }
    }

    public static AddressStore instance;
    public DatabaseHelper dbHelper;
    /**
     * notifyClients visits these listeners in insertion order and skips entries whose client is
     * null.
     */
    public ArrayList<AddressClientEntry> listeners;

    public AddressStore(Context context) {
        listeners = new ArrayList<>();
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Only the first call creates the store; later calls return it and ignore their context.
     * Taking the application context keeps an Activity passed in from being held by the static
     * field.
     */
    public static AddressStore getInstance(Context context) {
        if (instance == null) {
            instance = new AddressStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Gets the user address with the given key, unless it is removed.
     *
     * @param addressKey            - address key of user's address
     * @return                      - user address information, or null if none is found
     */
    public UserAddress getAddress(String addressKey) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Status is matched with != so a key whose only row is removed yields null, the same as a
        // missing key; if several rows share the key, only the first is read.
        Cursor cursor = db.query("user_address_info", null,
                 "addresstoken = ? AND status != ?",
                new String[]{addressKey,String.valueOf(2)}, null, null, null);
        UserAddress address = null;
        if (cursor.moveToNext()) {
            String addressName = cursor.getString(cursor.getColumnIndex("addresstype"));
            String token = cursor.getString(cursor.getColumnIndex("addresstoken"));
            String addressDetail = cursor.getString(cursor.getColumnIndex("addressdetail"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));

            address = new UserAddress(addressName, token, addressDetail, status);
        }
        cursor.close();
        return address;
    }

    /**
     * Gets all the user addresses that are not removed.
     * @return - all the addresses
     */
    public ArrayList<UserAddress> getAllAddresses() {
        ArrayList<UserAddress> addresses = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("user_address_info", null,
                                  "status != ?",
                                 new String[]{String.valueOf(2)}, null, null, null);

        while (cursor.moveToNext()) {
            String addressName = cursor.getString(cursor.getColumnIndex("addresstype"));
            String token = cursor.getString(cursor.getColumnIndex("addresstoken"));
            String addressDetail = cursor.getString(cursor.getColumnIndex("addressdetail"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));

            addresses.add(new UserAddress(addressName, token, addressDetail, status));
        }
        cursor.close();
        return addresses;
    }

    /**
     * Unlike getAllAddresses, this does not hide removed rows: passing 2 returns exactly the
     * removed addresses, and any other value returns only rows with that status.
     */
    public ArrayList<UserAddress> getAddressesByStatus(int status) {
        ArrayList<UserAddress> addresses = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("user_address_info", null, "status = ?",
                                 new String[]{String.valueOf(status)}, null, null, null);

        while (cursor.moveToNext()) {
            String addressName = cursor.getString(cursor.getColumnIndex("addresstype"));
            String token = cursor.getString(cursor.getColumnIndex("addresstoken"));
            String addressDetail = cursor.getString(cursor.getColumnIndex("addressdetail"));
            int currStatus = cursor.getInt(cursor.getColumnIndex("status"));

            addresses.add(new UserAddress(addressName, token, addressDetail, currStatus));
        }
        cursor.close();
        return addresses;
    }

    // action 1: address added or updated, action 2: address removed
    public final void notifyClients(int action, String message) {
        for (AddressClientEntry listener : listeners) {
            if (listener.client != null) {
                if (AppUtils.debugEnabled) {
                    Log.i("UserAddressInfo", "Notifying client " + listener.client.toString() + " for " + action);
                }
                // With a Handler the callback is queued and runs later on that Handler's thread,
                // so the listener sees it after this method returns; without one it runs now, on
                // the thread that saved.
                if (listener.handler != null) {
                    listener.handler.post(new AddressNotifyTask(action, message, listener.client));
                }
                else {
                    // Same dispatch as AddressNotifyTask.run, done inline; the client must be a
                    // ViewAddressesActivity here too.
                    if (action == 1) {
                        ((ViewAddressesActivity) listener.client).onAddressUpdated(message);
                    }
                    else if (action == 2) {
                        ((ViewAddressesActivity) listener.client).onAddressRemoved(message);
                    }
                }
            }
        }
    }


    /**
     * Saves addresses in database.
     * @param addresses - addresses to insert or update
     */
    public void saveAddresses(ArrayList<UserAddress> addresses) {
        // Each address is looked up by token first, so saving the same token twice updates the one
        // row instead of adding a second. Every successful write sends action 1 with the token, so
        // an insert and an update look the same to listeners.
        for (UserAddress address: addresses) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("addresstoken", address.addressKey);
            values.put("addresstype", address.addressName);
            values.put("addressdetail", address.toJson().toString());
            // The status column takes the status field, and the readers pass it back as the
            // fourth UserAddress argument. An update rewrites status, so saving a removed address
            // with any status other than 2 makes it visible again.
            values.put("status", address.status);

            Cursor cursor = db.query("user_address_info", null,
                                     "addresstoken = ?",
                                     new String[]{address.addressKey}, null, null, null);

            if (cursor.moveToNext()) {
                if (AppUtils.debugEnabled) {
                    Log.d("UserAddressInfo", "User address is already exist in database; updating...");
                }
                // update returns the number of rows changed; zero means no row matched, and then
                // no listener is told.
                if (db.update("user_address_info", values, "addresstoken = ?", new String[]{address.addressKey}) > 0) {
                    notifyClients(1, address.addressKey);
                    if (AppUtils.debugEnabled) {
                        Log.d("UserAddressInfo", "User address is updated");
                    }
                } else {
                    Log.e("UserAddressInfo", "Unable to update the user address");
                }
            } else {
                // insert returns the new row id or -1 on failure, hence the >= 0 test.
                if (db.insert("user_address_info", "null", values) >= 0) {
                    if (AppUtils.debugEnabled) {
                        Log.d("UserAddressInfo", "User address is inserted");
                    }
                    notifyClients(1, address.addressKey);
                } else {
                    Log.e("UserAddressInfo", "Unable to insert user address");
                }
            }
            cursor.close();
        }
    }

    /**
     * Changes only the status column of rows with this token. Listeners hear only of removals:
     * status 2 sends action 2 with the token, while any other new status, such as restoring a
     * removed address, is written without a notification.
     */
    public void updateStatus(String token, int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);

        if (db.update("user_address_info", values, "addresstoken = ?",
                      new String[]{token}) > 0) {
            if (AppUtils.debugEnabled) {
                Log.d("UserAddressInfo", "user address state is updated");
            }
            if (status == 2) {
                notifyClients(2, token);
            }
        }
        else {
            Log.e("UserAddressInfo", "no state is updated of user address");
        }
    }

    public interface AddressClient {

    }
}
