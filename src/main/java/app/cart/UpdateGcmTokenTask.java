/*
 * Uploads a GCM token for the logged-in user on a background thread and, once the server accepts
 * it, records in preferences that the token was sent. Construct the task with a context and an
 * optional callback, then execute it with the token as the first parameter. The background step
 * checks the must-upgrade flag and the login token, posts both tokens as a form, and reads
 * last_error from the first object of the JSON array reply. Code 1001 clears the stored login
 * token. onPostExecute hands the result and lastError to the callback on the UI thread.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.database.PreferenceInfo;
import app.util.AppUtils;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//UpdateGcmTokenTask : it is a task which updates GCM token on the server
public class UpdateGcmTokenTask extends AsyncTask<String, Void, Boolean> {
    private final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "updatecartgcmtoken";
    private Context context;
    private PreferenceInfo prefs;
    public int lastError;
    private GcmTokenCallback callback;

    @Override
    protected Boolean doInBackground(String... params) {
        // Only params[0] is read; executing with no parameters throws here, before the try block,
        // so this method does not catch it.
        String gcmToken = params[0];
        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("UpdateGCM", "App needs to be upgraded");
            return false;
        }
        String userToken = AppUtils.getUserToken(context);
        if (userToken == null || (gcmToken == null)) {
            Log.e("UpdateGCM", "User is not logged in");
            return false;
        }
        RestUtil restUtil = RestUtil.getInstance(context);
        try {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("token", userToken);
            postParams.put("gcmtoken", gcmToken);
            JSONArray response = restUtil.postForm(context, ENDPOINT, postParams);
            if (response != null) {
                JSONObject statusObject = response.getJSONObject(0);
                // Kept in a field so the callback receives the server's code even when the upload
                // fails; a missing last_error key throws into the catch and leaves the previous
                // value, zero on a new task.
                lastError = statusObject.getInt("last_error");
                if (lastError == 0) {
                    if (AppUtils.debugEnabled) Log.d("UpdateGCM", "Updated GCM token on server");
                    //set gcm sent preference to true
                    prefs.putBoolean(context, context.getString(R.string.pref_is_gcm_sent), true);
                    return true;
                } else if(lastError == 1001) {
                    //remove current login token
                    Log.e("UpdateGCM", "Authentication failure");
                    AppUtils.resetLoginToken(context);
                } else {
                    Log.e("UpdateGCM", "Error from server: " + lastError);
                }
            } else {
                Log.e("UpdateGCM", "Null response from server");
            }
        } catch(Exception ex) {
            if (AppUtils.debugEnabled) ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null)
            callback.onResult(result, lastError);
    }

    public UpdateGcmTokenTask(Context givenContext, GcmTokenCallback callback) {
        this.context = givenContext;
        this.callback = callback;
        this.prefs = PreferenceInfo.getInstance(context);
    }

    public interface GcmTokenCallback {
        public void onResult(boolean success, int lastError);
    }
}
