/*
 * Keeps one row per image name in the image_info table and tells registered listeners when an
 * image finishes downloading. saveImage upserts a row by image_name. getStaleImages reads back
 * rows not yet downloaded whose timestamp is at least a day old. markDownloaded flags a row,
 * stamps the current time and then notifies. Listeners sit in a shared list, and each is called
 * either directly on the notifying thread or through its own Handler. getInstance hands out one
 * store built on the application context, so every caller shares the same listener list.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import app.model.ImageEntry;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageStore {
    /**
     * Supplies the readable and writable database for every query here; set once in the
     * constructor.
     */
    public DatabaseHelper dbHelper;

    /**
     * Set on the first getInstance call and returned by every later one.
     */
    public static ImageStore instance;

    /**
     * Registered listeners, each paired with the Handler that delivers to it; addListener keeps at
     * most one entry per listener object, compared by identity.
     */
    public ArrayList<ImageListenerEntry> listeners = new ArrayList<ImageListenerEntry>();

    public interface ImageListener {
        public void onSuccess(String imageName);

        public void onError(String imageName);
    }

    public ImageStore(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public static ImageStore getInstance(Context context) {
        if (instance == null) {
            // The application context is stored instead of the caller's, so the long-lived shared
            // store does not hold on to an Activity or other short-lived context.
            instance = new ImageStore(context.getApplicationContext());
        }
        return instance;
    }

    public void saveImage(ImageEntry image) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("image_name", image.imageName);
        values.put("downloaded", image.downloaded);
        values.put("type", image.type);
        values.put("url", image.url);
        // Looks up the name only to choose between update and insert, so a name saved twice is
        // updated in place rather than producing a second row.
        Cursor cursor = db.query("image_info", null, "image_name = ?", new String[] { image.imageName }, null, null,
                null);
        if (cursor.moveToNext()) {
            if (AppUtils.debugEnabled) {
                Log.d("ImageName", "image entry already exist");
            }
            // A matched row is overwritten with these four values; timestamp is not among them, so
            // its stored value stays as it was.
            long num = db.update("image_info", values, "image_name = ?", new String[] { image.imageName });
            if (num > 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("ImageName", "image entry is updated");
                }
            } else {
                Log.e("ImageName", "Unable to update the image entry");
            }
        } else {
            // insert returns the new row id or -1 on error, which is why success is tested with >=
            // 0 here but with > 0 for update's changed-row count.
            long num = db.insert("image_info", "null", values);
            if (num >= 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("ImageName", "Image entry is inserted");
                }
            } else {
                Log.e("ImageName", "Unable to insert the image entry");
            }
        }
        // Closed on both paths; no listener is notified by a save.
        cursor.close();
    }

    /**
     * Returns images whose row has downloaded = 0 and whose stored timestamp is at least one day
     * in the past. The downloaded filter runs in SQL, and the age check runs in Java on each row.
     * Example: a row stamped at 1,000,000 ms is included once the clock reads 87,400,000 ms
     * (1,000,000 + 86,400,000) or later.
     */
    public ArrayList<ImageEntry> getStaleImages() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<ImageEntry> images = new ArrayList<ImageEntry>();
        Cursor cursor = db.query("image_info", null, "downloaded = 0", null, null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("image_name"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            // Rows reaching here matched downloaded = 0, so this flag is false for every entry
            // returned.
            boolean downloaded = cursor.getInt(cursor.getColumnIndex("downloaded")) == 1;
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String encoding = cursor.getString(cursor.getColumnIndex("encoding"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            if (System.currentTimeMillis() >= timestamp + DateUtils.DAY_IN_MILLIS) {
                ImageEntry image = new ImageEntry(name, downloaded, type, encoding, url, timestamp);
                images.add(image);
            }
        }
        cursor.close();
        return images;
    }

    /**
     * Flags the named image as downloaded and resets its timestamp to now. Listeners hear
     * onSuccess only when a row actually changed, so an unknown name logs an error and notifies no
     * one.
     */
    public void markDownloaded(String imageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // A boolean true is stored as 1, the value getStaleImages compares against.
        values.put("downloaded", true);
        values.put("timestamp", System.currentTimeMillis());
        long num = db.update("image_info", values, "image_name = ?", new String[] { imageName });
        if (num > 0) {
            if (AppUtils.debugEnabled) {
                Log.d("ImageName", "image is set as downloaded");
            }
            notifyListeners(ANIMATION_NOTIFICATION_ADDED, imageName);
        } else {
            Log.e("ImageName", "Unable to set image as downloaded");
        }
    }

    /**
     * Codes passed as what to notifyListeners and ImageNotifier: 1 maps to onSuccess, 2 to
     * onError, and any other value calls neither.
     */
    private static final int ANIMATION_NOTIFICATION_ADDED = 1;

    private static final int ANIMATION_NOTIFICATION_FAILED = 2;

    /**
     * Carries one notification onto a Handler's thread; run repeats the same code-to-callback
     * mapping as the direct branch in notifyListeners, so the two must change together.
     */
    public static class ImageNotifier implements Runnable {
        public ImageListener listener;

        public int what;

        public String message;

        public ImageNotifier(int what, String message, ImageListener listener) {
            this.what = what;
            this.message = message;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (what == ANIMATION_NOTIFICATION_ADDED) {
                listener.onSuccess(message);
            } else if (what == ANIMATION_NOTIFICATION_FAILED) {
                listener.onError(message);
            }
        }
    }

    /**
     * Delivers one event to every registered listener. An entry with a Handler gets an
     * ImageNotifier posted, so its callback runs later on that Handler's thread. An entry without
     * one is called at once on the caller's thread, before this method returns. Entries whose
     * listener is null are skipped.
     */
    public final void notifyListeners(int what, String imageName) {
        for (ImageListenerEntry entry : listeners) {
            if (entry.listener != null) {
                if (AppUtils.debugEnabled) {
                    Log.i("ImageName", "Notifying client " + entry.listener.toString() + " for " + what);
                }
                if (entry.handler != null) {
                    entry.handler.post(new ImageNotifier(what, imageName, entry.listener));
                } else {
                    if (what == ANIMATION_NOTIFICATION_ADDED) {
                        entry.listener.onSuccess(imageName);
                    } else if (what == ANIMATION_NOTIFICATION_FAILED) {
                        entry.listener.onError(imageName);
                    }
                }
            }
        }
    }

    /**
     * Pairs a listener with an optional Handler; a null handler means the listener is called
     * directly.
     */
    public static class ImageListenerEntry {

        public ImageListener listener;

        public Handler handler;

        public ImageListenerEntry(ImageListener l, Handler h) {
            listener = l;
            handler = h;
        }
    }

    /**
     * Registers a listener unless the same object is already in the list; a second call with a
     * different Handler leaves the first Handler in place.
     */
    public void addListener(ImageListener listener, Handler h) {
        boolean found = false;
        for (ImageListenerEntry entry : listeners) {
            if (entry.listener == listener) {
                found = true;
                break;
            }
        }
        if (!found) {
            listeners.add(new ImageListenerEntry(listener, h));
        }
    }

    /**
     * Removes every entry holding this listener object, using the iterator so removal during the
     * walk is allowed; an unregistered listener changes nothing.
     */
    public void removeListener(ImageListener listener) {
        Iterator<ImageListenerEntry> iter = listeners.iterator();
        while (iter.hasNext()) {
            ImageListenerEntry entry = iter.next();
            if (entry.listener == listener) {
                iter.remove();
            }
        }
    }
}
