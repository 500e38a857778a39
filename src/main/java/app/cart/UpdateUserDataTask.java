/*
 * Pushes a user's profile fields to the server on a background thread and, once the server reports
 * success, saves the same UserInfo to the local user store. The data comes through the
 * constructor, not through execute, so the task runs with no parameters. The background step
 * checks the must-upgrade flag, the login token and the data, then posts a form and reads
 * last_error from the first object of the JSON array reply. Code 1001 clears the stored login
 * token. onPostExecute passes the result and lastError to the callback on the UI thread.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.database.PreferenceInfo;
import app.database.UserStore;
import app.model.UserInfo;
import app.util.AppUtils;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateUserDataTask extends AsyncTask<Void, Void, Boolean> {
    private final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "updateuserdata";
    private Context context;
    private PreferenceInfo prefs;
    public int lastError;
    private UserDataCallback callback;
    private UserInfo userData;

    @Override
    protected Boolean doInBackground(Void... params) {
        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("UpdateUser", "App needs to be upgraded");
            return false;
        }
        String userToken = AppUtils.getUserToken(context);
        // A null userData fails here too, before any request, and uses the same log message as a
        // missing token.
        if (userToken == null || (userData == null)) {
            Log.e("UpdateUser", "Invalid token");
            return false;
        }
        RestUtil restUtil = RestUtil.getInstance(context);
        try {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("token", userToken);
            String name = userData.name;
            String city = userData.city;
            String email = userData.email;
            String areaCode = userData.areaCode;
            String country = userData.country;
            String state = userData.state;
            // Only non-null fields go into the form. For example, a UserInfo with just name and
            // email set posts token, name and email, and the keys city, areacode, state and
            // country are absent.
            if (name != null) postParams.put("name", name);
            if (city != null) postParams.put("city", city);
            if (email != null) postParams.put("email", email);
            if (areaCode != null) postParams.put("areacode", areaCode);
            if (state != null) postParams.put("state", state);
            if (country != null) postParams.put("country", country);
            JSONArray response = restUtil.postForm(context, ENDPOINT, postParams);
            if (response != null) {
                JSONObject statusObject = response.getJSONObject(0);
                // Read before branching so the callback gets the server's code; if the key is
                // missing, getInt throws into the catch and lastError keeps its earlier value.
                lastError = statusObject.getInt("last_error");
                if (lastError == 0) {
                    if (AppUtils.debugEnabled) Log.d("UpdateUser", "Updated user details on server");
                    UserStore store = UserStore.getInstance(context);
                    // The whole UserInfo is handed to the store, not only the fields that were
                    // posted, and only after the server returns zero.
                    store.saveUser(userData);
                    return true;
                } else if(lastError == 1001) {
                    //remove current login token
                    Log.e("UpdateUser", "Authentication failure");
                    AppUtils.resetLoginToken(context);
                } else {
                    Log.e("UpdateUser", "Error from server: " + lastError);
                }
            } else {
                Log.e("UpdateUser", "Null response from server");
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

    public UpdateUserDataTask(Context givenContext, UserInfo userInfo, UserDataCallback callback) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
        this.callback = callback;
        this.userData = userInfo;
    }

    public interface UserDataCallback {
        public void onResult(boolean success, int lastError);
    }
}
