/*
 * Sends an order's new state to the server on a background thread and, once the server accepts it,
 * writes the same state into the local orders store. The caller builds the task with a context and
 * an optional callback, then executes it with the order token and the state. doInBackground first
 * checks the must-upgrade flag and the login token, then posts a form and reads last_error from
 * the first object of the JSON array reply. Code 1001 clears the stored login token.
 * onPostExecute, which runs on the UI thread, passes the boolean result and lastError to the
 * callback.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.database.OrdersInfo;
import app.database.PreferenceInfo;
import app.util.AppUtils;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetOrderStateTask extends AsyncTask<String, Void, Boolean> {
    private final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "setcartorderstate";
    private Context context;
    public int lastError;
    private PreferenceInfo prefs;
    private OrderStateCallback callback;

    @Override
    protected Boolean doInBackground(String... args) {
        // args must hold at least two entries, the order token and then the state; with fewer, the
        // index throws before the try block, so it is not caught here.
        String orderToken = args[0];
        String orderState = args[1];
        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("setOrderState", "App needs to be upgraded");
            return false;
        }
        String userToken = AppUtils.getUserToken(context);
        if (userToken == null || (orderToken == null) || (orderState == null)) {
            Log.e("setOrderState", "User is not logged in");
            return false;
        }

        RestUtil restUtil = RestUtil.getInstance(context);
        try {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("token", userToken);
            postParams.put("ordertoken", orderToken);
            postParams.put("orderstate", orderState);
            JSONArray response = restUtil.postForm(context, ENDPOINT, postParams);
            if (response != null) {
                JSONObject statusObject = response.getJSONObject(0);
                // Set before branching so the callback sees the server's code even on failure; if
                // the key is missing, getInt throws into the catch and lastError keeps its
                // previous value, zero on a fresh task.
                lastError = statusObject.getInt("last_error");
                if (lastError == 0) {
                    if (AppUtils.debugEnabled) Log.d("setOrderState", "Updated order status on server");
                    OrdersInfo orderStore = OrdersInfo.getInstance(context);
                    // Runs only after the server reports zero, so a rejected or failed call leaves
                    // the local order state untouched.
                    orderStore.updateOrderState(orderToken, orderState);
                    return true;
                } else if(lastError == 1001) {
                    //remove current login token
                    Log.e("setOrderState", "Authentication failure");
                    AppUtils.resetLoginToken(context);
                } else {
                    Log.e("setOrderState", "Error from server: " + lastError);
                }
            } else {
                Log.e("setOrderState", "Null response from server");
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

    public SetOrderStateTask(Context givenContext, OrderStateCallback callback) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
        this.callback = callback;
    }

    public interface OrderStateCallback {
        public void onResult(boolean success, int lastError);
    }
}
