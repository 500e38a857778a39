/*
 * Sends the stored user token and an all-devices flag to the server's logout endpoint on a
 * background thread, then reports the outcome to a listener. doInBackground posts the form through
 * RestUtil.postForm and stores the server's last_error code in a field. onPostExecute then passes
 * a boolean result and that code to LogoutListener. The local login token is cleared when the
 * server reports success or an authentication failure (1001).
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.database.PreferenceInfo;
import app.util.AppUtils;
import common.util.PathUtils;

/**
 * Logs the user out on the server. objects must hold a string at element 0, which is sent as
 * "alldevices".
 */
public class LogoutTask extends AsyncTask {
    public static final String logoutPath;
    public Context context;
    public LogoutListener listener;
    /**
     * Server error code from the last parsed response. It stays 0 when nothing was parsed, so the
     * listener can get (false, 0) for a missing token, an upgrade block or a network failure.
     */
    public int lastError;
    public PreferenceInfo prefs;

    // Server URL of the logout endpoint
    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        // File.separator is "/" on Android, so the endpoint is the base URL followed by
        // /logoutcart.
        logoutPath = PathUtils.appendAndBuild(builder, File.separator, "logoutcart");
    }

    public LogoutTask(Context context, LogoutListener listener) {
        this.context = context;
        prefs = PreferenceInfo.getInstance(context);
        this.listener = listener;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        boolean result = false;
        String logoutAllDevices = (String) objects[0];
        // While the must-upgrade preference is set, no request is sent and the result stays false.
        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("Logout", "App needs to be upgraded");
        } else {
            String token = AppUtils.getUserToken(context);

            if (token != null) {
                RestUtil api = RestUtil.getInstance(context);
                try {
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("token", token);
                    postData.put("alldevices", logoutAllDevices);
                    JSONArray jsonResponse;
                    // postForm returns null on a non-200 status, on a body of two characters or
                    // fewer, or on any exception.
                    jsonResponse = api.postForm(context, logoutPath, postData);
                    if (jsonResponse != null) {
                        JSONObject jsonOutput = jsonResponse.getJSONObject(0);
                        // A missing last_error key throws JSONException, which is caught below,
                        // leaving result false and lastError at its previous value.
                        this.lastError = jsonOutput.getInt("last_error");
                        if (lastError == 0) {
                            if (AppUtils.debugEnabled)
                                Log.d("Logout", "Logged out this device on server");
                            AppUtils.resetLoginToken(context);
                            result = true;
                        } else if (lastError == 1001) {
                            Log.e("Logout", "Authentication failure");
                            // The token is cleared here too, so a rejected token counts as logged
                            // out locally even though result stays false.
                            AppUtils.resetLoginToken(context);
                        } else {
                            Log.e("Logout", "Error from server: " + lastError);
                        }
                    } else {
                        Log.e("Logout", "Null response from server");
                    }
                } catch (Exception ce) {
                    if (AppUtils.debugEnabled)
                        ce.printStackTrace();
                }
            } else {
                Log.e("Logout", "User is not logged in");
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(Object o) {
        // doInBackground always returns a boxed boolean, so this cast and the unboxing for the
        // listener hold.
        Boolean result = (Boolean) o;
        super.onPostExecute(result);
        if (listener != null)
            listener.onResult(result, lastError);
    }

    public interface LogoutListener {
        void onResult(boolean success, int errCode);
    }
}
