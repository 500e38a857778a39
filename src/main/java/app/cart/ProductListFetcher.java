/*
 * doInBackground checks the must-upgrade flag and the user token, posts the user and catalogue
 * tokens as a form to PRODUCT_LIST_URL, and reads last_error from element 0 of the reply. With
 * error 0 and a payload element, it builds pmArray from the "getmerchantproductlist" object. The
 * Boolean result, lastError and pmArray are kept on the task and handed over together in
 * onPostExecute. Error 1001 also resets the stored login token.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.database.PreferenceInfo;
import app.model.ProductList;
import app.util.AppUtils;

import common.util.PathUtils;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the product list for one catalogue token and passes the parsed ProductList, the result and
 * lastError to the listener on the UI thread.
 */
public class ProductListFetcher extends AsyncTask {

    public Context context;
    public PreferenceInfo prefs;
    public ProductListListener listener;
    /**
     * Stays 0 unless the server sends a non-zero last_error. For example, an upgrade block, a
     * missing token, a null reply or a parsing exception all reach the listener as false, 0 and
     * null.
     */
    public int lastError;
    public ProductList pmArray;

    public static final String PRODUCT_LIST_URL;

    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        PRODUCT_LIST_URL = PathUtils.appendAndBuild(builder, File.separator, "getmerchantproductlist");
    }

    public interface ProductListListener {
        void onResult(boolean success, int lastError, ProductList pmArray);
    }

    public ProductListFetcher(Context context, ProductListListener listener) {
        this.context = context;
        prefs = PreferenceInfo.getInstance(this.context);

        this.listener = listener;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        // Only the first argument is used.
        String catalogueToken = (String) objects[0];
        boolean success = false;

        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("GetMerchantProductList", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getUserToken(context);
        if (token == null || catalogueToken == null) {
            Log.e("GetMerchantProductList", "User is not logged in");
            return false;
        }

        RestUtil restUtil = RestUtil.getInstance(context);
        try {
            HashMap<String, String> queryMap = new HashMap<>();
            queryMap.put("token", token);
            queryMap.put("cataloguetoken", catalogueToken);

            JSONArray response = restUtil.postForm(context, PRODUCT_LIST_URL, queryMap);

            if (response == null) {
                Log.e("GetMerchantProductList", "Null response from server");
            } else {
                JSONObject statusObj = response.getJSONObject(0);
                lastError = statusObj.getInt("last_error");
                if (lastError != 0) {
                    if (lastError == 1001) {
                        // Authentication failed, reset the login token
                        Log.e("GetMerchantProductList", "Authentication failure");
                        AppUtils.resetLoginToken(context);
                    } else {
                        Log.e("GetMerchantProductList", "Error from server: " + lastError);
                    }
                } else {
                    // With no payload element success is still true but pmArray stays null, so
                    // listeners must accept a null ProductList.
                    if (response.length() > 1) {
                        JSONObject responseObj = response.getJSONObject(1);
                        JSONObject object = responseObj.getJSONObject("getmerchantproductlist");
                        // The payload's own success flag goes into the ProductList and does not
                        // affect the task's result.
                        boolean status = object.getBoolean("success");
                        // error, currency and products may be JSON null and become null, while a
                        // null min_order_value becomes the string "0".
                        String error = object.isNull("error") ? null : object.getString("error");
                        String currency = object.isNull("currency") ? null : object.getString("currency");
                        String minOrderValue = object.isNull("min_order_value") ? "0" : object.getString("min_order_value");
                        // catalogue_hide_price is required; if it is missing, the task returns
                        // false with a null pmArray.
                        boolean catalogueHidePrice = object.getBoolean("catalogue_hide_price");
                        JSONArray prodArray  = object.isNull("products") ? null : object.getJSONArray("products");

                        // Assigned only after all fields parse, so a parsing exception leaves
                        // pmArray null.
                        pmArray = new ProductList(this.context, status, error, prodArray, currency, catalogueHidePrice, minOrderValue);
                    }
                    success = true;
                }
            }
        }
        catch (Exception e) {
            if (AppUtils.debugEnabled) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    public void onPostExecute(Object o) {
        // o is always the Boolean returned by doInBackground.
        super.onPostExecute(o);

        if (listener != null) {
            // Called on failure as well, so the listener decides how to report it.
            listener.onResult((Boolean) o, lastError, pmArray);
        }
    }

}
