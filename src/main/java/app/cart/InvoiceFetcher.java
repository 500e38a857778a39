/*
 * Runs an invoice request as an AsyncTask: doInBackground checks the must-upgrade flag and the
 * user token, then posts the user and order tokens as a form to INVOICE_URL. On a zero last_error
 * it turns the payload into a Bill saved through InvoiceDao. It returns a Boolean that
 * onPostExecute, on the UI thread, uses to dismiss the activity's progress dialog and then either
 * open the invoice or show a toast. The reply is a JSON array: element 0 holds last_error, and
 * element 1, if present, holds the payload under "getcartuserinvoice".
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.callbacks.ViewOrderInvoiceListener;
import app.database.InvoiceDao;
import app.database.PreferenceInfo;
import app.model.Bill;
import app.util.AppUtils;

import common.util.PathUtils;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.ViewOrderActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceFetcher extends AsyncTask {

    public Context context;
    public PreferenceInfo prefs;
    public InvoiceDao invoiceStore;
    /**
     * Set from the server's last_error in doInBackground; it stays 0 when no reply is parsed.
     */
    public int lastError;
    public InvoiceFetcher.InvoiceListener listener;

    /**
     * Built once at class load from PathUtils' base URL, File.separator and the endpoint name.
     */
    public static final String INVOICE_URL;

    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        INVOICE_URL = PathUtils.appendAndBuild(builder, File.separator, "getcartuserinvoice");
    }

    public InvoiceFetcher(Context context, InvoiceFetcher.InvoiceListener invoiceListener) {
        this.context = context;
        prefs = PreferenceInfo.getInstance(this.context);
        invoiceStore = InvoiceDao.getInstance(this.context);

        listener = invoiceListener;
    }

    /**
     * Declares no methods, so it only types the constructor argument.
     */
    public interface InvoiceListener {}

    @Override
    public Object doInBackground(Object[] objects) {
        // The arguments must be at least two strings: [0] goes out as "ordertoken", [1] is stored
        // as the Bill's invoice token.
        String orderToken = (String) objects[0];
        String invoiceToken = (String) objects[1];
        // Becomes true only when the server reports last_error 0 and every later step finishes
        // without an exception.
        boolean success = false;

        // Returns before any network call, and onPostExecute treats this like any other failure.
        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("GetInvoice", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getUserToken(context);
        // Both the user token and the order token are required; without either no request is made.
        if (token == null || orderToken == null) {
            Log.e("GetInvoice", "User is not logged in");
            return false;
        }

        RestUtil restUtil = RestUtil.getInstance(context);
        try {
            HashMap<String, String> queryMap = new HashMap<>();
            queryMap.put("token", token);
            queryMap.put("ordertoken", orderToken);

            JSONArray response = restUtil.postForm(context, INVOICE_URL, queryMap);

            if (response == null) {
                Log.e("GetInvoice", "Null response from server");
            } else {
                // An empty array makes getJSONObject throw, and the catch turns that into a false
                // result.
                JSONObject statusObj = response.getJSONObject(0);
                lastError = statusObj.getInt("last_error");
                if (lastError != 0) {
                    Log.e("GetInvoice", "Error from server: " + lastError);
                } else {
                    // A reply holding only the status element still counts as success, although no
                    // Bill is saved.
                    if (response.length() > 1) {
                        JSONObject responseObj = response.getJSONObject(1);
                        JSONObject object = responseObj.getJSONObject("getcartuserinvoice");

                        // Every field is read with a get method, so a missing one throws before
                        // the Bill is built and nothing is saved.
                        String billNumber = object.getString("billnumber");
                        String senderPhone = object.getString("sendertel");
                        String receiverPhone = object.getString("receivertel");
                        double amount = object.getDouble("amount");
                        String dateCreated = object.getString("date");
                        String dateDue = object.getString("duedate");
                        String datePaid = object.getString("paiddate");
                        String description = object.getString("description");
                        int status = object.getInt("status");
                        String profileStr = object.getString("profiledetail");
                        String formatDetail = object.getString("formatdetail");
                        String invDetail = object.getString("detail");
                        String taxTags = object.getString("tags");
                        String payments = object.getString("payments");
                        String upiUrl = object.getString("upipaymenturl");
                        Bill invoice = new Bill(invoiceToken, orderToken, billNumber, senderPhone, receiverPhone, amount,
                                dateCreated, dateDue, datePaid, description, status,
                                profileStr, formatDetail, invDetail, taxTags, payments, upiUrl);
                        // Saving comes before success is set, so an exception from the store also
                        // yields false.
                        invoiceStore.saveInvoice(invoice);
                    }
                    success = true;
                }
            }
        }
        catch (Exception e) {
            // Any failure while posting, parsing or saving ends here; the stack trace is printed
            // only when debugging is enabled.
            if (AppUtils.debugEnabled) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    public void onPostExecute(Object o) {
        // Runs on the UI thread. The listener must be a ViewOrderInvoiceListener; on success the
        // invoice is shown for its activity's current order's invoice token.
        Boolean success = (Boolean) o;
        super.onPostExecute(success);

        // With a null listener the result is dropped and no UI is touched.
        if (listener != null) {
            ViewOrderActivity activity = ((ViewOrderInvoiceListener) listener).activity;
            // Dismissed on both outcomes, but only if it is still showing.
            if (activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            if (success) {
                activity.openInvoice(activity.order.invoiceToken);
            } else {
                // Reached for every false result: upgrade needed, no user or order token, null
                // reply, non-zero last_error or an exception.
                Toast.makeText(activity, activity.getString(R.string.txt_no_invoice), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
