/*
 * Stores merchant profiles in the merchant_info table keyed by cataloguetoken, tracks each
 * merchant's favorite flag and a numeric merchant_status, and tells listeners when a favorite
 * changes. saveMerchants upserts profiles. addFavorite, setFavorite and removeFavorite write the
 * favorite flag together with a status of 0, 1 and 2 respectively. getMerchantsByStatus reads back
 * every row with a given status, and updateStatus rewrites only that column. Listeners are kept in
 * a shared list and reached either through their own Handler or directly, and getInstance shares
 * one store built on the application context.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.model.Merchant;
import app.model.MerchantSummary;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class MerchantStore {
    /**
     * Supplies the databases for every query; set once in the constructor.
     */
    public DatabaseHelper dbHelper;

    /**
     * Set on the first getInstance call and returned by every later one.
     */
    public static MerchantStore instance;

    /**
     * Registered listeners, at most one entry per listener object, compared by identity.
     */
    public ArrayList<MerchantListenerEntry> listeners = new ArrayList<MerchantListenerEntry>();

    public interface MerchantListener {
        /**
         * Receives the catalogue token both when a favorite is set and when it is cleared, since
         * every notification here uses the same code.
         */
        public void onFavoriteChanged(String token);
    }

    public MerchantStore(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public static MerchantStore getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so the shared store does not hold a short-lived one.
            instance = new MerchantStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Upserts each merchant by token. An empty list writes nothing, and no listeners are notified.
     * The favorite column is not part of these values, so updating an existing row keeps its
     * favorite flag. An update also keeps the stored merchant_status, so a favourite change not yet
     * pushed is not lost.
     */
    public void saveMerchants(ArrayList<Merchant> merchants) {
        for (Merchant merchant : merchants) {
            // Obtained per merchant; each merchant gets its own lookup and its own write.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("cataloguetoken", merchant.token);
            values.put("profile", merchant.profile);
            values.put("telephone", merchant.telephone);
            values.put("email", merchant.email);
            values.put("image_name", merchant.imageName);
            values.put("timestamp", merchant.timestamp);
            values.put("merchant_status", merchant.status);
            values.put("latitude", merchant.latitude);
            values.put("longitude", merchant.longitude);
            values.put("delivery_options", merchant.deliveryOptions);
            values.put("rating", merchant.rating);
            values.put("url", merchant.url);
            // The lookup only decides between update and insert; its columns are not read.
            Cursor cursor = db.query("merchant_info", null, "cataloguetoken = ?", new String[] { merchant.token }, null, null,
                    null);
            if (cursor.moveToNext()) {
                if (AppUtils.debugEnabled) {
                    Log.d("MerchantInfo", "Merchant is already added to favorite list; updating");
                }
                // Dropped only on this update path; a new row still receives merchant.status from
                // the values built above.
                values.remove("merchant_status");
                // On update, favorite and merchant_status are absent from the values, so every
                // other profile column is overwritten from the merchant object.
                long num = db.update("merchant_info", values, "cataloguetoken = ?", new String[] { merchant.token });
                if (num > 0) {
                    if (AppUtils.debugEnabled) {
                        Log.d("MerchantInfo", "Merchant profile is updated");
                    }
                } else {
                    Log.e("MerchantInfo", "Unable to update merchant profile");
                }
            } else {
                // A new row gets merchant.status and every profile column but no favorite value,
                // so favorite takes the column's default, or null if none is declared.
                long num = db.insert("merchant_info", "null", values);
                if (num >= 0) {
                    if (AppUtils.debugEnabled) {
                        Log.d("MerchantInfo", "New merchant profile is inserted");
                    }
                } else {
                    Log.e("MerchantInfo", "Unable to insert merchant profile");
                }
            }
            // Closed on both paths before the next merchant; no path in this method notifies
            // listeners.
            cursor.close();
        }
    }

    /**
     * Marks a merchant as favorite with status 0, creating a bare row that holds only the token,
     * favorite and status when none exists. Only the update path notifies listeners; inserting a
     * new favorite row is logged but announced to no one.
     */
    public void addFavorite(String token) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cataloguetoken", token);
        values.put("favorite", true);
        values.put("merchant_status", 0);
        Cursor cursor = db.query("merchant_info", null, "cataloguetoken = ?", new String[] { token }, null, null, null);
        if (cursor.moveToNext()) {
            // Overwrites favorite and status but leaves the profile columns of an existing row
            // untouched.
            long num = db.update("merchant_info", values, "cataloguetoken = ?", new String[] { token });
            if (num > 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("MerchantInfo", "Updated fav merchant");
                }
                notifyListeners(ANIMATION_FAV_SET, token);
            } else {
                Log.e("MerchantInfo", "Unable to update fav merchant");
            }
        } else {
            // A later saveMerchants call for the same token fills in the profile columns by
            // update, keeping favorite and this status 0.
            long num = db.insert("merchant_info", "null", values);
            if (num >= 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("MerchantInfo", "Added merchant as favorite");
                }
            } else {
                Log.e("MerchantInfo", "Unable to add favorite merchant");
            }
        }
        cursor.close();
    }

    /**
     * Reads the full row for one token, or returns null when no row has it; favorite counts as set
     * only when it is stored as 1.
     */
    public Merchant getMerchant(String token) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Merchant merchant = null;
        Cursor cursor = db.query("merchant_info", null, "cataloguetoken = ?", new String[] { token }, null, null, null);
        if (cursor.moveToNext()) {
            String catToken = cursor.getString(cursor.getColumnIndex("cataloguetoken"));
            String profile = cursor.getString(cursor.getColumnIndex("profile"));
            boolean fav = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String imageName = cursor.getString(cursor.getColumnIndex("image_name"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            long latitude = cursor.getLong(cursor.getColumnIndex("latitude"));
            long longitude = cursor.getLong(cursor.getColumnIndex("longitude"));
            int status = cursor.getInt(cursor.getColumnIndex("merchant_status"));
            String deliveryOptions = cursor.getString(cursor.getColumnIndex("delivery_options"));
            String rating = cursor.getString(cursor.getColumnIndex("rating"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            merchant = new Merchant(catToken, profile, fav, telephone, email, imageName, timestamp, latitude, longitude, deliveryOptions,
                    rating, url, status);
        }
        cursor.close();
        return merchant;
    }

    /**
     * The short form of a merchant row, as the merchant lists show it.
     */
    public MerchantSummary getMerchantSummary(String token) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        MerchantSummary merchant = null;
        // Uses the same single-row lookup as getMerchant: null comes back when no row has this
        // token, and only the seven columns the summary needs are read.
        Cursor cursor = db.query("merchant_info", null, "cataloguetoken = ?", new String[] { token }, null, null, null);
        if (cursor.moveToNext()) {
            String catToken = cursor.getString(cursor.getColumnIndex("cataloguetoken"));
            String name = cursor.getString(cursor.getColumnIndex("profile"));
            boolean fav = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
            String imageName = cursor.getString(cursor.getColumnIndex("image_name"));
            long lat = cursor.getLong(cursor.getColumnIndex("latitude"));
            long lng = cursor.getLong(cursor.getColumnIndex("longitude"));
            String rating = cursor.getString(cursor.getColumnIndex("rating"));
            merchant = new MerchantSummary(catToken, imageName, name, fav, lat, lng, rating);
        }
        cursor.close();
        return merchant;
    }

    /**
     * Returns every row whose merchant_status equals status, or an empty list when none match.
     * With the writes in this class, 0 picks rows from addFavorite, 1 from setFavorite and 2 from
     * removeFavorite, unless saveMerchants inserted the row or updateStatus has changed it since.
     */
    public ArrayList<Merchant> getMerchantsByStatus(int status) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Merchant> merchants = new ArrayList<Merchant>();
        // The int is bound as its decimal text; for example, status 2 becomes the argument "2".
        Cursor cursor = db.query("merchant_info", null, "merchant_status = ?", new String[] { String.valueOf(status) }, null,
                null, null);
        while (cursor.moveToNext()) {
            String catToken = cursor.getString(cursor.getColumnIndex("cataloguetoken"));
            String profile = cursor.getString(cursor.getColumnIndex("profile"));
            boolean fav = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String imageName = cursor.getString(cursor.getColumnIndex("image_name"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            long latitude = cursor.getLong(cursor.getColumnIndex("latitude"));
            long longitude = cursor.getLong(cursor.getColumnIndex("longitude"));
            int mstatus = cursor.getInt(cursor.getColumnIndex("merchant_status"));
            String deliveryOptions = cursor.getString(cursor.getColumnIndex("delivery_options"));
            String rating = cursor.getString(cursor.getColumnIndex("rating"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            Merchant merchant = new Merchant(catToken, profile, fav, telephone, email, imageName, timestamp, latitude, longitude,
                    deliveryOptions, rating, url, mstatus);
            merchants.add(merchant);
        }
        cursor.close();
        return merchants;
    }

    /**
     * The only event code here. setFavorite, removeFavorite and the update path of addFavorite all
     * send it, so listeners cannot tell a set from a clear by the code alone.
     */
    private static final int ANIMATION_FAV_SET = 1;

    /**
     * Runnable posted to a listener's Handler; run calls onFavoriteChanged only for
     * ANIMATION_FAV_SET, matching the direct branch in notifyListeners.
     */
    public static class MerchantNotifier implements Runnable {
        public MerchantListener listener;

        public int what;

        public String message;

        public MerchantNotifier(int what, String message, MerchantListener listener) {
            this.what = what;
            this.message = message;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (what == ANIMATION_FAV_SET) {
                listener.onFavoriteChanged(message);
            }
        }
    }

    /**
     * Sends one event to each registered listener. Entries with a Handler get a MerchantNotifier
     * posted and hear the event later on that Handler's thread. Entries without one are called
     * before this method returns. Null listeners are skipped, and a code other than
     * ANIMATION_FAV_SET reaches no callback.
     */
    public final void notifyListeners(int what, String message) {
        for (MerchantListenerEntry entry : listeners) {
            if (entry.listener != null) {
                if (AppUtils.debugEnabled) {
                    Log.i("MerchantInfo", "Notifying client " + entry.listener.toString() + " for " + what);
                }
                if (entry.handler != null) {
                    entry.handler.post(new MerchantNotifier(what, message, entry.listener));
                } else {
                    if (what == ANIMATION_FAV_SET) {
                        entry.listener.onFavoriteChanged(message);
                    }
                }
            }
        }
    }

    /**
     * A listener plus the optional Handler used to deliver to it; null means a direct call.
     */
    public static class MerchantListenerEntry {

        public MerchantListener listener;

        public Handler handler;

        public MerchantListenerEntry(MerchantListener l, Handler h) {
            listener = l;
            handler = h;
        }
    }

    /**
     * Adds the listener unless the same object is already registered; a repeat call keeps the
     * first Handler rather than replacing it.
     */
    public void addListener(MerchantListener listener, Handler h) {
        boolean found = false;
        for (MerchantListenerEntry entry : listeners) {
            if (entry.listener == listener) {
                found = true;
                break;
            }
        }
        if (!found) {
            listeners.add(new MerchantListenerEntry(listener, h));
        }
    }

    /**
     * Sets favorite with status 1 on an existing row only. With no row for the token, update
     * changes 0 rows, the error is logged, nothing is inserted and no listener is told.
     */
    public void setFavorite(String token) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("favorite", true);
        values.put("merchant_status", 1);
        long num = db.update("merchant_info", values, "cataloguetoken = ?", new String[] { token });
        if (num > 0) {
            if (AppUtils.debugEnabled) {
                Log.d("MerchantInfo", "Set merchant as favorite");
            }
            notifyListeners(ANIMATION_FAV_SET, token);
        } else {
            Log.e("MerchantInfo", "Unable to set profile as favorite");
        }
    }

    /**
     * Clears favorite and sets status 2, under the same existing-row rule as setFavorite;
     * listeners get the same onFavoriteChanged call as for a set.
     */
    public void removeFavorite(String token) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("favorite", false);
        values.put("merchant_status", 2);
        long num = db.update("merchant_info", values, "cataloguetoken = ?", new String[] { token });
        if (num > 0) {
            if (AppUtils.debugEnabled) {
                Log.d("MerchantInfo", "Set merchant as favorite");
            }
            notifyListeners(ANIMATION_FAV_SET, token);
        } else {
            Log.e("MerchantInfo", "Unable to set profile as favorite");
        }
    }

    /**
     * Rewrites only merchant_status, leaving favorite and the profile alone, and notifies no
     * listener; a missing token just logs an error.
     */
    public void updateStatus(String token, int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("merchant_status", status);
        long num = db.update("merchant_info", values, "cataloguetoken = ?", new String[] { token });
        if (num > 0) {
            if (AppUtils.debugEnabled) {
                Log.d("MerchantInfo", "Updated merchant profile state");
            }
        } else {
            Log.e("MerchantInfo", "Unable to Update merchant profile state");
        }
    }

    /**
     * Removes every entry holding this listener object through the iterator, so removal during the
     * walk is allowed; an unregistered listener changes nothing.
     */
    public void removeListener(MerchantListener listener) {
        Iterator<MerchantListenerEntry> iter = listeners.iterator();
        while (iter.hasNext()) {
            MerchantListenerEntry entry = iter.next();
            if (entry.listener == listener) {
                iter.remove();
            }
        }
    }
}
