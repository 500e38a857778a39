/*
 * Upserts notifications into the notification_info table keyed by token and tells registered
 * listeners whether each save inserted a new row or updated an existing one. Each listener is
 * reached through its own Handler when it has one, and otherwise directly on the saving thread.
 * getInstance shares one store built on the application context, so all callers see the same
 * listener list.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.model.NotificationEntry;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificationStore {
    public DatabaseHelper dbHelper;

    /**
     * Set on the first getInstance call and returned by every later one.
     */
    public static NotificationStore instance;

    /**
     * Registered listeners, at most one entry per listener object, compared by identity.
     */
    public ArrayList<NotificationListenerEntry> listeners = new ArrayList<NotificationListenerEntry>();

    public interface NotificationListener {
        public void onInserted(String docToken);

        public void onDismissed(String docToken);

        public void onUpdated(String docToken);
    }

    public NotificationStore(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public static NotificationStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the shared store holds no short-lived context.
            instance = new NotificationStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Writes all seven fields of the entry. An existing token is overwritten and reported through
     * onUpdated, while a new token is inserted and reported through onInserted. A failed write is
     * only logged and reported to no one. Listeners receive doc.token, the row key.
     */
    public void saveNotification(NotificationEntry doc) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("token", doc.token);
        values.put("title", doc.title);
        values.put("subtitle", doc.subtitle);
        values.put("timestamp", doc.timestamp);
        values.put("type", doc.type);
        values.put("doc_token", doc.docToken);
        values.put("status", doc.status);
        Cursor cursor = db.query("notification_info", null, "token = ?", new String[] { doc.token }, null, null, null);
        if (cursor.moveToNext()) {
            if (AppUtils.debugEnabled) {
                Log.d("NotificationInfo", "Notification is already exist, updating");
            }
            long num = db.update("notification_info", values, "token = ?", new String[] { doc.token });
            if (num > 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("NotificationInfo", "Updated notification");
                }
                notifyListeners(ANIMATION_NOTIFICATION_UPDATED, doc.token);
            } else {
                Log.e("NotificationInfo", "Unable to update notification");
            }
        } else {
            // insert returns the row id or -1, hence the >= 0 test, while update's changed-row
            // count is tested with > 0.
            long num = db.insert("notification_info", "null", values);
            if (num >= 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("NotificationInfo", "Notification is inserted");
                }
                notifyListeners(ANIMATION_NOTIFICATION_ADDED, doc.token);
            } else {
                Log.e("NotificationInfo", "Unable to insert the notification");
            }
        }
        cursor.close();
    }

    /**
     * Event codes shared by notifyListeners and NotificationNotifier: 1 calls onInserted, 2
     * onUpdated and 3 onDismissed; other values call nothing.
     */
    private static final int ANIMATION_NOTIFICATION_ADDED = 1;

    private static final int ANIMATION_NOTIFICATION_UPDATED = 2;

    private static final int ANIMATION_NOTIFICATION_DISMISSED = 3;

    /**
     * Runnable posted to a listener's Handler so the callback runs on that Handler's thread; its
     * mapping duplicates the direct branch of notifyListeners and must stay in step with it.
     */
    public static class NotificationNotifier implements Runnable {
        public NotificationListener listener;

        public int what;

        public String message;

        public NotificationNotifier(int what, String message, NotificationListener listener) {
            this.what = what;
            this.message = message;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (what == ANIMATION_NOTIFICATION_ADDED) {
                listener.onInserted(message);
            } else if (what == ANIMATION_NOTIFICATION_UPDATED) {
                listener.onUpdated(message);
            } else if (what == ANIMATION_NOTIFICATION_DISMISSED) {
                listener.onDismissed(message);
            }
        }
    }

    /**
     * Delivers one event to each entry with a non-null listener. It is posted through the entry's
     * Handler when one is set, so it arrives after this method returns, and called at once
     * otherwise. Example: with one entry using a main-thread Handler and one without, the second
     * hears onInserted immediately and the first only when that looper runs the posted runnable.
     */
    public final void notifyListeners(int what, String message) {
        for (NotificationListenerEntry entry : listeners) {
            if (entry.listener != null) {
                if (AppUtils.debugEnabled) {
                    Log.i("NotificationInfo", "Notifying client " + entry.listener.toString() + " for " + what);
                }
                if (entry.handler != null) {
                    entry.handler.post(new NotificationNotifier(what, message, entry.listener));
                } else {
                    if (what == ANIMATION_NOTIFICATION_ADDED) {
                        entry.listener.onInserted(message);
                    } else if (what == ANIMATION_NOTIFICATION_UPDATED) {
                        entry.listener.onUpdated(message);
                    } else if (what == ANIMATION_NOTIFICATION_DISMISSED) {
                        entry.listener.onDismissed(message);
                    }
                }
            }
        }
    }

    public static class NotificationListenerEntry {

        public NotificationListener listener;

        public Handler handler;

        public NotificationListenerEntry(NotificationListener l, Handler h) {
            listener = l;
            handler = h;
        }
    }

    /**
     * Skips a listener object that is already registered, so the first Handler given for it stays
     * in use.
     */
    public void addListener(NotificationListener listener, Handler h) {
        boolean found = false;
        for (NotificationListenerEntry entry : listeners) {
            if (entry.listener == listener) {
                found = true;
                break;
            }
        }
        if (!found) {
            listeners.add(new NotificationListenerEntry(listener, h));
        }
    }

    /**
     * Removes every entry for this listener through the iterator; an unregistered listener changes
     * nothing.
     */
    public void removeListener(NotificationListener listener) {
        Iterator<NotificationListenerEntry> iter = listeners.iterator();
        while (iter.hasNext()) {
            NotificationListenerEntry entry = iter.next();
            if (entry.listener == listener) {
                iter.remove();
            }
        }
    }
}
