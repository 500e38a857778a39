/*
 * Sends a feedback subject and message, with the user's login token, to the sendcartfeedback
 * endpoint and shows the outcome in the feedback dialog. doInBackground returns a Boolean and
 * records the server's last_error in errorCode. onPostExecute then reads that field on the UI
 * thread to close the progress dialog and show a success or error toast.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.database.PreferenceInfo;
import app.dialogs.FeedbackCallback;
import app.util.AppUtils;
import common.util.PathUtils;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendFeedbackTask extends AsyncTask {

    /**
     * Built when the class loads from the base URL, the platform separator and the endpoint name.
     */
    public static final String feedbackPath;

    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        feedbackPath = PathUtils.appendAndBuild(builder, File.separator, "sendcartfeedback");
    }

    public Context context;
    public PreferenceInfo prefs;
    public FeedbackListener listener;
    /**
     * Stays 0 when the task fails before a server reply: on the upgrade flag, a missing token, a
     * null response or an exception. The error toast then shows 0.
     */
    public int errorCode;

    @Override
    public Object doInBackground(Object[] params) {
        // execute must receive the subject first and the message second, both as strings.
        String subject = (String) params[0];
        String message = (String) params[1];

        if(prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            //App needs to be upgraded
            Log.e("SendFeedback", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getUserToken(context);
        if(token == null) {
            Log.e("SendFeedback", "Invalid token");
            return false;
        }

        RestUtil restUtil = RestUtil.getInstance(context);

        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("token", token);
            data.put("subject", subject);
            data.put("message", message);

            JSONArray response = restUtil.postForm(context, feedbackPath, data);
            if(response == null) {
                Log.e("SendFeedback", "Null response from server");

                return false;
            }

            JSONObject headers = response.getJSONObject(0);
            errorCode = headers.getInt("last_error");
            if(errorCode == 0) {
                if(AppUtils.debugEnabled)
                    Log.d("SendFeedback", "Feedback sent successfully");
                return true;
            } else if(errorCode == 1001) {
                Log.e("SendFeedback", "Authentication failure");
                // Error 1001 also clears the stored login token through AppUtils.
                AppUtils.resetLoginToken(context);
                return false;
            }

            Log.e("SendFeedback", "Error from server: " + errorCode);
        } catch (Exception e) {
            if(AppUtils.debugEnabled) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute((Boolean) result);
        if(listener != null) {
            boolean success = (Boolean) result;
            // The listener must be a FeedbackCallback. Any other FeedbackListener throws
            // ClassCastException here.
            FeedbackCallback callback = (FeedbackCallback) listener;
            // The progress dialog is closed on both outcomes, and only if it is still showing.
            if(callback.feedbackDialog.progressDialog.isShowing()) {
                callback.feedbackDialog.progressDialog.dismiss();
            }
            if(success) {
                Fragment fragment = callback.feedbackDialog;
                String text = fragment.getString(R.string.txt_send_feedback_success);
                Toast.makeText(fragment.getContext(), text, Toast.LENGTH_LONG).show();
                // Only success closes the feedback dialog; on failure it stays open behind the
                // error toast.
                callback.feedbackDialog.dismiss();
            } else {
                Fragment fragment = callback.feedbackDialog;
                // The error text is formatted with errorCode as its argument.
                String text = fragment.getString(R.string.txt_send_feedback_err_3, Integer.valueOf(errorCode));
                Toast.makeText(fragment.getContext(), text, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Has no methods; onPostExecute casts it to FeedbackCallback.
     */
    public interface FeedbackListener {
    }

    public SendFeedbackTask(Context context, FeedbackListener listener) {
        super();
        this.context = context;
        this.prefs = PreferenceInfo.getInstance(context);
        this.listener = listener;
    }
}
