/*
 * Sends a token to the server's updatetelephone action for the logged-in user and saves any
 * telephone number in the reply to the local user store. Build the task with a context and an
 * optional callback, then execute it with the token as the only parameter. The background step
 * checks the must-upgrade flag and the login token, posts a form, and reads last_error from the
 * first element of the JSON array reply. The second element, when present, carries the user
 * record. Code 1001 clears the login token. onPostExecute gives the result and lastError to the
 * callback on the UI thread.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.database.PreferenceInfo;
import app.database.UserStore;
import app.util.AppUtils;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//UpdateTelephoneTask : it is a task which updates telephone on the server
public class UpdateTelephoneTask extends AsyncTask<String, Void, Boolean> {
    private final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "updatetelephone";
    private Context context;
    private PreferenceInfo prefs;
    public int lastError;
    private TelephoneCallback callback;

    @Override
    protected Boolean doInBackground(String... params) {
        // Posted under the key firebasetoken; with no parameter, this index throws before the try
        // block and is not caught here.
        String firebaseToken = params[0];
        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("UpdateTelephone", "App needs to be upgraded");
            return false;
        }
        String userToken = AppUtils.getUserToken(context);
        if (userToken == null || (firebaseToken == null)) {
            Log.e("UpdateTelephone", "Invalid token");
            return false;
        }
        RestUtil restUtil = RestUtil.getInstance(context);
        try {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("token", userToken);
            postParams.put("firebasetoken", firebaseToken);
            JSONArray response = restUtil.postForm(context, ENDPOINT, postParams);
            if (response != null) {
                JSONObject statusObject = response.getJSONObject(0);
                // Stored before branching, so the callback sees the server's code on every parsed
                // reply; a missing key throws into the catch and keeps the earlier value.
                lastError = statusObject.getInt("last_error");
                if (lastError == 0) {
                    if (AppUtils.debugEnabled) Log.d("UpdateTelephone", "Updated user telephone on server");
                    // The data element is optional: a reply holding only the status object still
                    // returns true, and the local user is left unchanged.
                    if (response.length() > 1) {
                        JSONObject data = response.getJSONObject(1);
                        // Expects an object keyed updatetelephone holding an array whose first
                        // entry has a telephone field; a missing key throws into the catch, so the
                        // task returns false although lastError is zero. An empty array skips the
                        // local update but still succeeds.
                        JSONArray result = data.getJSONArray("updatetelephone");
                        if (result.length() > 0) {
                            JSONObject user = result.getJSONObject(0);
                            String newTelephone = user.getString("telephone");
                            UserStore userStore = UserStore.getInstance(context);
                            // Hands the store the login token that was posted together with the
                            // number the server sent back.
                            userStore.updateTelephone(userToken, newTelephone);
                        }
                    }
                    return true;
                } else if(lastError == 1001) {
                    //remove current login token
                    Log.e("UpdateTelephone", "Authentication failure");
                    AppUtils.resetLoginToken(context);
                } else {
                    Log.e("UpdateTelephone", "Error from server: " + lastError);
                }
            } else {
                Log.e("UpdateTelephone", "Null response from server");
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

    public UpdateTelephoneTask(Context givenContext, TelephoneCallback callback) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
        this.callback = callback;
    }

    public interface TelephoneCallback {
        public void onResult(boolean success, int lastError);
    }
}
