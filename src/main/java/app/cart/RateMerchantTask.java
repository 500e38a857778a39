/*
 * Posts a rating and review for a catalogue to the server on a background thread and shows the
 * outcome inside the rating dialog. doInBackground sends the user token, catalogue token, rating
 * and review through RestUtil.postForm and treats last_error 0 as success. onPostExecute casts the
 * listener to RatingDialogFragment and dismisses its progress dialog. It then either shows a
 * success toast and closes the dialog, or shows an error toast and leaves the dialog open.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dialogs.RatingDialogFragment;
import app.database.PreferenceInfo;
import app.util.AppUtils;
import common.util.PathUtils;

public class RateMerchantTask extends AsyncTask {
    public static final String rateMerchantPath;
    public Context context;
    /**
     * Set from the server's last_error and used only to decide success; no listener method
     * receives it.
     */
    public int lastError;
    public RateMerchantListener listener;
    public PreferenceInfo prefs;

    // Server URL of the merchant rating endpoint
    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        rateMerchantPath = PathUtils.appendAndBuild(builder, File.separator, "ratemerchant");
    }

    public RateMerchantTask(Context context, RateMerchantListener listener) {
        this.context = context;
        this.listener = listener;
        prefs = PreferenceInfo.getInstance(context);
    }

    @Override
    public Object doInBackground(Object[] objects) {
        // objects must hold at least three strings: catalogue token, rating, review. A null
        // rating or review is left out of the form by encodeForm.
        String cataloguetoken = (String) objects[0];
        String rating = (String) objects[1];
        String review = (String) objects[2];
        boolean result = false;
        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("RateMerchant", "App needs to be upgraded");
        } else {
            String token = AppUtils.getUserToken(context);

            // A null catalogue token skips the request and is logged as not logged in, the same as
            // a missing user token.
            if (token != null && cataloguetoken != null) {
                RestUtil api = RestUtil.getInstance(context);
                try {
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("token", token);
                    postData.put("cataloguetoken", cataloguetoken);
                    postData.put("rating", rating);
                    postData.put("review", review);
                    JSONArray jsonResponse;
                    jsonResponse = api.postForm(context, rateMerchantPath, postData);
                    if (jsonResponse != null) {
                        JSONObject jsonOutput = jsonResponse.getJSONObject(0);
                        this.lastError = jsonOutput.getInt("last_error");
                        if (lastError == 0) {
                            result = true;
                        } else if (lastError == 1001) {
                            Log.e("RateMerchant", "Authentication failure");
                            // An authentication failure (1001) clears the stored login token, and
                            // the result stays false.
                            AppUtils.resetLoginToken(context);
                        } else {
                            Log.e("RateMerchant", "Error from server: " + lastError);
                        }
                    } else {
                        Log.e("RateMerchant", "Null response from server");
                    }
                } catch (Exception ce) {
                    if (AppUtils.debugEnabled)
                        ce.printStackTrace();
                }
            } else {
                Log.e("RateMerchant", "User is not logged in");
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(Object o) {
        Boolean result = (Boolean) o;
        super.onPostExecute(result);
        if (listener != null) {
            boolean success = result;
            // The listener must be a RatingDialogFragment; any other RateMerchantListener makes
            // this cast throw ClassCastException on the UI thread.
            RatingDialogFragment dialog = (RatingDialogFragment) listener;
            // The progress dialog is dismissed whenever it is still showing, whichever way the
            // request ended.
            if (dialog.progressDialog.isShowing()) {
                dialog.progressDialog.dismiss();
            }
            if (success) {
                Toast.makeText(dialog.getContext(), dialog.getString(R.string.txt_rating_submit_success), Toast.LENGTH_SHORT).show();
                // Only on success is the rating dialog closed; on failure it stays open with its
                // input.
                dialog.dismiss();
            } else {
                Toast.makeText(dialog.getContext(), dialog.getString(R.string.txt_rating_err_3), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Implemented by the rating dialog that receives the result
    public interface RateMerchantListener {
    }
}
