/*
 * Stores the user's profile in the user_info table and tells registered listeners when it changes.
 * getLoggedInUser reads the first row flagged as logged in. saveUser inserts or updates a row by
 * its token, saveLocation updates only the location columns of an existing row, and
 * updateTelephone rewrites the telephone of one token. Successful updates go through
 * notifyClients, which posts a UserNotifyTask to the listener's Handler or calls the listener at
 * once; either way the listener is cast to HomeActivity. A single instance made by getInstance
 * from the application context shares the DatabaseHelper and the listener list.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.model.UserInfo;
import app.util.AppUtils;

import com.lorverex.momocart.activities.HomeActivity;

import java.util.ArrayList;

public class UserStore {

    public interface UserClient {

    }

    /**
     * Runnable used to deliver one notification on a listener's Handler; actions 1 and 2 both end
     * in onUserInfoUpdated, and the message is not passed on.
     */
    public static class UserNotifyTask implements Runnable {
        public int action;
        public String message;
        public UserClient client;

        public UserNotifyTask(int action, String message, UserClient listener) {
            this.action = action;
            this.message = message;
            this.client = listener;
        }
        @Override
        public void run() {
            if (action == 1) {
                ((HomeActivity)client).onUserInfoUpdated();
            }
            else if (action == 2) {
                ((HomeActivity)client).onUserInfoUpdated();
            }
        }
    }

    /**
     * Pairs a listener with an optional Handler that decides the thread its callback runs on.
     */
    public static class UserClientEntry {
        public UserClient client;
        public Handler handler;
        public UserClientEntry(UserClient client, Handler handler) {
            this.client = client;
            this.handler = handler;
        }
    }

    public static UserStore instance;
    public DatabaseHelper dbHelper;
    public ArrayList<UserClientEntry> listeners;

    public UserStore(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        listeners = new ArrayList<>();
    }

    /**
     * Lazily creates the one shared store; the context given on later calls is not used.
     */
    public static UserStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserStore(context.getApplicationContext());
        }
        return instance;
    }

    public UserInfo getLoggedInUser() {
        UserInfo entry = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Null when no row has loggedin = 1; if several do, only the first returned by the query
        // is read.
        Cursor cursor = db.query("user_info", null, "loggedin = 1", null, null, null, null);
        if (cursor.moveToNext()) {
            String publicToken = cursor.getString(cursor.getColumnIndex("pubtoken"));
            String uname = cursor.getString(cursor.getColumnIndex("name"));
            String tel = cursor.getString(cursor.getColumnIndex("telephone"));
            long createdate = cursor.getLong(cursor.getColumnIndex("createdate"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            // ContentValues stores booleans as 1 or 0, so anything but 1 reads as false.
            boolean emailVerified = cursor.getInt(cursor.getColumnIndex("emailverified")) == 1;
            String areaCode = cursor.getString(cursor.getColumnIndex("areacode"));
            String city = cursor.getString(cursor.getColumnIndex("city"));
            String state = cursor.getString(cursor.getColumnIndex("state"));
            String country = cursor.getString(cursor.getColumnIndex("country"));
            String tok = cursor.getString(cursor.getColumnIndex("token"));
            boolean loggedin = cursor.getInt(cursor.getColumnIndex("loggedin")) == 1;
            double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double lon = cursor.getDouble(cursor.getColumnIndex("longitude"));
            String subareas = cursor.getString(cursor.getColumnIndex("subareas"));

            entry = new UserInfo(uname, tel, publicToken,createdate,email,emailVerified,areaCode,city,state,country, tok, loggedin, lat, lon, subareas);
        }
        cursor.close();
        return entry;
    }

    /**
     * Writes only latitude, longitude and subareas of the row whose token matches; when no such
     * row exists nothing is inserted and no listener is told.
     */
    public void saveLocation(UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("latitude", user.latitude);
        values.put("longitude", user.longitude);
        values.put("subareas", user.subareas);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("user_info", null, "token = ?", new String[]{user.token}, null, null, null, null);
        if (cursor.moveToNext()) {
            if (AppUtils.debugEnabled) {
                Log.d("UserInfo", "user is already exist; updating...");
            }
            if (db.update("user_info", values, "token = ?", new String[]{user.token}) > 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("UserInfo", "user is updated");
                }
                notifyClients(2, null);
            }
            else {
                Log.e("UserInfo", "Unable to update the user");
            }
        }
        cursor.close();
    }

    /**
     * Location columns are left out, so an update keeps the latitude, longitude and subareas that
     * saveLocation wrote. Only the update path notifies (action 2); a new row is inserted
     * silently.
     */
    public void saveUser(UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("pubtoken", user.pubToken);
        values.put("name", user.name);
        values.put("telephone", user.telephone);
        values.put("createdate", user.createDate);
        values.put("email", user.email);
        values.put("emailverified", user.emailVerified);
        values.put("areacode", user.areaCode);
        values.put("city", user.city);
        values.put("state", user.state);
        values.put("country", user.country);
        values.put("token", user.token);
        values.put("loggedin", user.loggedIn);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("user_info", null, "token = ?", new String[]{user.token}, null, null, null, null);
        if (cursor.moveToNext()) {
            if (AppUtils.debugEnabled) {
                Log.d("UserInfo", "user is already exist; updating...");
            }
            if (db.update("user_info", values, "token = ?", new String[]{user.token}) > 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("UserInfo", "user is updated");
                }
                notifyClients(2, null);
            }
            else {
                Log.e("UserInfo", "Unable to update the user");
            }
        }
        else {
            // insert returns -1 on failure, so any row id of 0 or more counts as success.
            if (db.insert("user_info", "null", values) >= 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("UserInfo", "User is inserted successfully");
                }
            } else {
                Log.e("UserInfo", "Unable to insert user entry");
            }
        }

        cursor.close();
    }

    /**
     * The row is found through the token column, not pubtoken. On success listeners get action 1
     * with the new number as message, which the HomeActivity callback does not receive.
     */
    public void updateTelephone(String userPubToken, String telephone) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("telephone", telephone);

        if (db.update("user_info", values, "token = ?", new String[]{userPubToken}) > 0) {
            if (AppUtils.debugEnabled) {
                Log.d("UserInfo", "User telephone is updated successfully");
            }
            notifyClients(1, telephone);
        }
        else {
            Log.e("UserInfo", "Unable to update user telephone");
        }
    }

    // action 1: telephone updated, action 2: user or location updated
    public final void notifyClients(int action, String message) {
        for (UserClientEntry listener : listeners) {
            if (listener.client != null) {
                if (AppUtils.debugEnabled) {
                    Log.i("UserInfo", "Notifying client " + listener.client.toString() + " for " + action);
                }
                // A Handler moves the callback onto its own thread and runs it after this method
                // returns; without one, onUserInfoUpdated runs now on the caller's thread.
                if (listener.handler != null) {
                    listener.handler.post(new UserNotifyTask(action, message, listener.client));
                }
                else {
                    if (action == 1) {
                        ((HomeActivity) listener.client).onUserInfoUpdated();
                    }
                    else if (action == 2) {
                        ((HomeActivity) listener.client).onUserInfoUpdated();
                    }
                }
            }
        }
    }
}
