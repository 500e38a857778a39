/*
 * Keeps app settings as key, value and status rows in the preference_info table. The put methods
 * upsert by key, then notify listeners registered for that exact key. For keys in the priority
 * string-array resource, they also enqueue SyncDataService work when the network is up. Getters
 * read a value by key and return the caller's default when no row exists. Most readers and writers
 * are synchronized, so through one instance they run one at a time, and listener delivery casts
 * the callback to HomeActivity.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.HomeActivity;
import com.lorverex.momocart.services.SyncDataService;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * * @Description:
 * 1. provides methods to manage the app preferences
 */
public class PreferenceInfo {

    /**
     * Set once by getInstance and never cleared here, so the two resource lists are read only when
     * it is first created.
     */
    public static PreferenceInfo instance = null;
    public DatabaseHelper dbHelper;
    /**
     * Keys whose writes trigger syncPreference; any other key is stored and its listeners are
     * notified, but nothing is synced.
     */
    public List<String> priorityPrefs;
    public List<String> backupPrefs;

    public PreferenceInfo(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        // Arrays.asList gives a fixed-size list backed by the resource array, and contains does a
        // linear equals scan over it.
        priorityPrefs = Arrays.asList(context.getResources().getStringArray(R.array.arr_priority_prefs));
        backupPrefs = Arrays.asList(context.getResources().getStringArray(R.array.arr_prefs_for_backup));
    }

    /**
     * Synchronized on the class, so two threads calling this at once cannot each create an
     * instance.
     */
    public synchronized static PreferenceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceInfo(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Plain string writes store status 0, the same as the other typed put methods.
     */
    public synchronized void putString(Context context, String k, String v) {
        putStringWithStatus(context, k, v, 0);
    }

    /**
     * The status is written together with the value, and getKeysByStatus later looks keys up by
     * it. Every typed put stores into the same value column, so writing a key with another type
     * replaces the earlier value.
     */
    public final synchronized void putStringWithStatus(Context context, String k, String v, int status) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", k);
        values.put("value", v);
        values.put("status", status);
        Cursor cursor = database.query(
                "preference_info",
                new String[] {"key", "value"},
                "key = ?",
                new String[] {k},
                null,
                null,
                null);
        // On a successful write the method closes the cursor, notifies, syncs and returns early;
        // on failure it falls through to the log and the shared close at the end. Notification
        // runs while this instance's lock is held, so a listener called directly also runs under
        // it.
        if (cursor.moveToNext()) {
            int cnt = database.update("preference_info",
                    values,
                    "key = ?",
                    new String[] {k});
            if (cnt > 0) {
                cursor.close();
                notifyListeners(k);
                syncPreference(context, k);
                return;
            }
            Log.e("PreferenceInfo", "Failed to update key");
        } else {
            // insert returns the new row id or -1; here only an id above zero counts as success.
            long cnt = database.insert("preference_info", "null",  values);
            if (cnt > 0) {
                cursor.close();
                notifyListeners(k);
                syncPreference(context, k);
                return;
            }
            Log.e("PreferenceInfo", "Failed to insert key");
        }
        cursor.close();
    }

    /**
     * Android binds a Boolean as the integer 1 or 0. For example, putBoolean(ctx, "k", true)
     * stores 1, and getBoolean then reads "1" back as true. The status is always reset to 0.
     */
    public synchronized void putBoolean(Context context, String k, boolean v) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", k);
        values.put("value", v);
        values.put("status", 0);
        Cursor cursor = database.query(
                "preference_info",
                new String[] {"key", "value"},
                "key = ?",
                new String[] {k},
                null,
                null,
                null);
        if (cursor.moveToNext()) {
            int cnt = database.update("preference_info",
                    values,
                    "key = ?",
                    new String[] {k});
            if (cnt > 0) {
                cursor.close();
                notifyListeners(k);
                syncPreference(context, k);
                return;
            }
            Log.e("PreferenceInfo", "Failed to update key");
        } else {
            long cnt = database.insert("preference_info", "null",  values);
            if (cnt > 0) {
                cursor.close();
                notifyListeners(k);
                syncPreference(context, k);
                return;
            }
            Log.e("PreferenceInfo", "Failed to insert key");
        }
        cursor.close();
    }

    /**
     * The only put method that reports its outcome: true after a successful update or insert,
     * false after a logged failure.
     */
    public synchronized boolean putInt(Context context, String k, int v) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", k);
        values.put("value", v);
        values.put("status", 0);
        Cursor cursor = database.query(
                "preference_info",
                new String[] {"key", "value"},
                "key = ?",
                new String[] {k},
                null,
                null,
                null);
        if (cursor.moveToNext()) {
            int cnt = database.update("preference_info",
                    values,
                    "key = ?",
                    new String[] {k});
            if (cnt > 0) {
                cursor.close();
                notifyListeners(k);
                syncPreference(context, k);
                return true;
            }
            Log.e("PreferenceInfo", "Failed to update key");
        } else {
            long cnt = database.insert("preference_info", "null",  values);
            if (cnt > 0) {
                cursor.close();
                notifyListeners(k);
                syncPreference(context, k);
                return true;
            }
            Log.e("PreferenceInfo", "Failed to insert key");
        }
        cursor.close();
        return false;
    }

    /**
     * Same upsert flow as putInt, with no result returned and status reset to 0.
     */
    public synchronized void putLong(Context context, String k, long v) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", k);
        values.put("value", v);
        values.put("status", 0);
        Cursor cursor = database.query(
                "preference_info",
                new String[] {"key", "value"},
                "key = ?",
                new String[] {k},
                null,
                null,
                null);
        if (cursor.moveToNext()) {
            int cnt = database.update("preference_info",
                    values,
                    "key = ?",
                    new String[] {k});
            if (cnt > 0) {
                cursor.close();
                notifyListeners(k);
                syncPreference(context, k);
                return;
            }
            Log.e("PreferenceInfo", "Failed to update key");
        } else {
            long cnt = database.insert("preference_info", "null",  values);
            if (cnt > 0) {
                cursor.close();
                notifyListeners(k);
                syncPreference(context, k);
                return;
            }
            Log.e("PreferenceInfo", "Failed to insert key");
        }
        cursor.close();
    }

    /**
     * defValue is returned only when no row has this key; an existing row is always read with
     * getLong, whatever type was written to it.
     */
    public synchronized long getLong(String key, long defValue) {
        Cursor cursor = dbHelper.getReadableDatabase().query("preference_info",
                new String[] {"key", "value"},
                "key = ?",
                new String[] {key},
                null, null, null);
        long l;
        if (cursor.moveToNext()) {
            l = cursor.getLong(cursor.getColumnIndex("value"));
        } else {
            l = defValue;
        }
        cursor.close();
        return l;
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        Cursor cursor = dbHelper.getReadableDatabase().query("preference_info",
                new String[] {"key", "value"},
                "key = ?",
                new String[] {key},
                null, null, null);
        boolean b;
        if (cursor.moveToNext()) {
            // Only the exact text "1" reads as true, so a value written with putString as "true"
            // or "yes" reads as false.
            b = (cursor.getString(cursor.getColumnIndex("value")).equals("1")) ?
                    true : false;
        } else {
            b = defValue;
        }
        cursor.close();
        return b;
    }

    /**
     * defValue is returned only when no row has this key; an existing row's value is returned as
     * stored.
     */
    public synchronized String getString(String key, String defValue) {
        Cursor cursor = dbHelper.getReadableDatabase().query("preference_info",
                new String[] {"key", "value"},
                "key = ?",
                new String[] {key},
                null, null, null);
        String s;
        if (cursor.moveToNext()) {
            s = cursor.getString(cursor.getColumnIndex("value"));
        } else {
            s = defValue;
        }
        cursor.close();
        return s;
    }

    /**
     * The status is bound as its decimal text; no match gives an empty list. Not synchronized,
     * unlike the getters above.
     */
    public final ArrayList<String> getKeysByStatus(int status) {
        ArrayList<String> keys = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().query("preference_info",
                null,
                "status = ?",
                new String[] {String.valueOf(status)},
                null, null, null);
        while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndex("key"));
            keys.add(key);
        }
        cursor.close();
        return keys;
    }


    /**
     * Returns without syncing for a null key, a key outside priorityPrefs, or no network. Nothing
     * is queued for later when offline. The intent carries only an action and names no key.
     */
    public final void syncPreference(Context context, String pref) {
        if (pref == null) {
            return;
        }
        if (!priorityPrefs.contains(pref)) {
            return;
        }

        if (AppUtils.isNetworkAvailable(context)) {
            Intent callIntent = new Intent(context, SyncDataService.class);
            callIntent.setAction("com.lorverex.momocart.services.action.SET_PREFERENCES");
            SyncDataService.enqueueSync(context, callIntent);
        }
    }


    /**
     * Listeners code
     */
    public ArrayList<PreferenceClientEntry> listeners = new ArrayList<>();

    /**
     * Declares no methods; delivery casts each registered callback to HomeActivity, so any other
     * implementation fails with a ClassCastException when its key changes.
     */
    public interface PreferenceCallback  {
    }

    /**
     * Each entry listens for one key; an entry with a null key is never notified.
     */
    public static class PreferenceClientEntry {
        public PreferenceCallback listener;
        public String key;
        public Handler handler;

        public PreferenceClientEntry(PreferenceCallback client, String key, Handler handler) {
            this.listener = client;
            this.key = key;
            this.handler = handler;
        }
    }

    /**
     * Holds the changed key and callback so the Handler's thread can deliver them after the post.
     */
    public static class PreferenceNotifier implements Runnable {
        public String key;
        public PreferenceCallback listener;

        public PreferenceNotifier(String key, PreferenceCallback listener) {
            this.key = key;
            this.listener = listener;
        }

        @Override
        public void run() {
            ((HomeActivity)listener).onPreferenceChanged(key);
        }
    }

    /**
     * Keys are matched with equals, and every matching entry is notified, either posted to its
     * Handler or called at once on the writing thread.
     */
    public final void notifyListeners(String key) {
        for (PreferenceClientEntry entry : listeners) {
            if (entry.listener != null && entry.key != null) {
                if (entry.key.equals(key)) {
                    if (AppUtils.debugEnabled) {
                        Log.i("PreferenceInfo", "Notifying client " + entry.listener.toString()
                                + " for " + key);
                    }
                    if (entry.handler != null) {
                        entry.handler.post(new PreferenceNotifier(key, entry.listener));
                    } else {
                        ((HomeActivity)entry.listener).onPreferenceChanged(key);
                    }
                }
            }
        }
    }

}
