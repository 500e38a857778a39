/*
 * Submits a cart order to the server on a background thread and, when the server confirms
 * placement, stores the returned order locally. doInBackground builds a form from an OrderRequest:
 * catalogue token, JSON order detail, formatted amount and optional address. It posts the form
 * through RestUtil.postForm, reads last_error from element 0 and the placement details from
 * element 1. onPostExecute then passes the boolean result and last_error to PlaceOrderListener. An
 * authentication failure (1001) clears the stored login token.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.database.OrdersInfo;
import app.database.PreferenceInfo;
import app.model.Order;
import app.model.OrderRequest;
import app.util.AppUtils;
import common.util.PathUtils;

public class PlaceOrderTask extends AsyncTask {
    public static final String placeOrderPath;
    public Context context;

    public PlaceOrderListener listener;
    /**
     * Server error code, left at 0 when no response was parsed. So success=false with errCode 0
     * covers the not-logged-in, must-upgrade and exception cases as well as an order the server
     * declined.
     */
    public int lastError;
    public PreferenceInfo prefs;

    // Server URL of the order placement endpoint
    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        placeOrderPath = PathUtils.appendAndBuild(builder, File.separator, "placecartorder");
    }

    public PlaceOrderTask(Context context, PlaceOrderListener listener) {
        this.context = context;
        prefs = PreferenceInfo.getInstance(context);
        this.listener = listener;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        // A null OrderRequest is allowed. It fails the same check as a missing token and is logged
        // as not logged in.
        OrderRequest orderReqObj = (OrderRequest) objects[0];
        boolean result = false;
        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("PlaceOrder", "App needs to be upgraded");
        } else {
            String token = AppUtils.getUserToken(context);

            if (token != null && orderReqObj != null) {
                RestUtil api = RestUtil.getInstance(context);
                try {
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("token", token);
                    postData.put("cataloguetoken", orderReqObj.catalogueToken);
                    // orderdetail carries the JSON form of the whole request; the same string is
                    // stored with the saved order below.
                    postData.put("orderdetail", orderReqObj.toJson().toString());
                    // The amount is formatted by the request's own amountFormat, so the text sent
                    // follows that format rather than the raw value's toString.
                    postData.put("amount", orderReqObj.amountFormat.format(orderReqObj.amount));
                    // The "address" field is left out when deliveryAddress is null or empty.
                    if (orderReqObj.deliveryAddress != null) {
                        if (!orderReqObj.deliveryAddress.isEmpty())
                            postData.put("address", orderReqObj.deliveryAddress);
                    }
                    JSONArray jsonResponse;
                    jsonResponse = api.postForm(context, placeOrderPath, postData);
                    if (jsonResponse != null) {
                        JSONObject jsonOutput = jsonResponse.getJSONObject(0);
                        this.lastError = jsonOutput.getInt("last_error");
                        if (lastError == 0) {
                            // With last_error 0 but only one element in the array, nothing is
                            // parsed and result stays false.
                            if (jsonResponse.length() > 1) {
                                // Placement details sit in element 1, under a placecartorder array
                                // whose first object is read. Any missing key throws JSONException
                                // and ends in the catch with result false.
                                jsonOutput = jsonResponse.getJSONObject(1).getJSONArray("placecartorder").getJSONObject(0);
                                boolean placed = jsonOutput.getBoolean("result");
                                String msg = jsonOutput.getString("errormsg");
                                String orderNumber = jsonOutput.getString("ordernumber");
                                String orderToken = jsonOutput.getString("ordertoken");
                                JSONObject customer = jsonOutput.getJSONObject("customerdetails");
                                String orderState = jsonOutput.getString("orderstate");
                                long placedDate = jsonOutput.getLong("orderplaceddate");

                                if (!placed) {
                                    Log.e("PlaceOrder", "Msg: " + msg);
                                } else {
                                    // The saved order takes its token, number, customer, state and
                                    // placed date from the server, and its catalogue token, amount
                                    // and detail from the request. The remaining long fields are
                                    // 0, followed by null and 1.
                                    Order order = new Order(orderToken, orderNumber, orderReqObj.catalogueToken,
                                            customer.toString(), orderReqObj.amount,
                                            orderReqObj.toJson().toString(), orderState, placedDate, 0L, 0L, 0L,
                                            0L, 0L, 0L, 0L, null, 1);
                                    OrdersInfo ordersInfo = OrdersInfo.getInstance(context);
                                    ArrayList<Order> tmpList = new ArrayList<>();
                                    tmpList.add(order);
                                    // saveOrders takes a list, so the single order is wrapped in a
                                    // one-element list.
                                    ordersInfo.saveOrders(tmpList);
                                }
                                // When placed is false the server's errormsg is only logged, and
                                // the listener gets just success=false with last_error 0.
                                result = placed;
                            }
                        } else if (lastError == 1001) {
                            Log.e("PlaceOrder", "Authentication failure");
                            AppUtils.resetLoginToken(context);
                        } else {
                            Log.e("PlaceOrder", "Error from server: " + lastError);
                        }
                    } else {
                        Log.e("PlaceOrder", "Null response from server");
                    }
                } catch (Exception ce) {
                    if (AppUtils.debugEnabled)
                        ce.printStackTrace();
                }
            } else {
                Log.e("PlaceOrder", "User is not logged in");
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(Object o) {
        Boolean result = (Boolean) o;
        super.onPostExecute(result);
        if (listener != null)
            listener.onResult(result, lastError);

    }

    public interface PlaceOrderListener {
        void onResult(boolean success, int errCode);
    }
}
