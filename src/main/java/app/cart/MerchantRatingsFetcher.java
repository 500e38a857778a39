/*
 * Loads a merchant's reviews as an AsyncTask. doInBackground checks the must-upgrade flag and the
 * user token, posts the user and catalogue tokens to RATINGS_URL, and parses each returned entry
 * into a Review added to the reviews field. onPostExecute, on the UI thread, treats the listener
 * as a ViewReviewsActivity, dismisses its progress dialog, and then passes the reviews on or shows
 * a toast. The reviews list and the Boolean result are the only things carried between the two
 * steps.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.database.PreferenceInfo;
import app.model.Review;
import app.util.AppUtils;

import common.util.PathUtils;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.ViewReviewsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantRatingsFetcher extends AsyncTask {

    public Context context;
    public PreferenceInfo prefs;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes those writes
     * visible to the UI thread.
     */
    public ArrayList<Review> reviews = new ArrayList<>();
    public int lastError;
    public RatingsListener listener;

    public static final String RATINGS_URL;

    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        RATINGS_URL = PathUtils.appendAndBuild(builder, File.separator, "getcartmerchantratings");
    }

    public interface RatingsListener {
        /**
         * Called only on success, and the array may be empty.
         */
        void ratingsLoaded(Review[] ratings);
    }

    public MerchantRatingsFetcher(Context context, RatingsListener ratingsListener) {
        this.context = context;
        listener = ratingsListener;

        prefs = PreferenceInfo.getInstance(this.context);
    }

    @Override
    public Object doInBackground(Object[] objects) {
        // Only the first argument is used.
        String catalogueToken = (String) objects[0];
        boolean success = false;

        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("GetMerchantRatings", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getUserToken(context);
        // A null catalogueToken also lands here and logs the same not-logged-in message.
        if (token == null || catalogueToken == null) {
            Log.e("GetMerchantRatings", "User is not logged in");
            return false;
        }

        RestUtil restUtil = RestUtil.getInstance(context);
        try {
            HashMap<String, String> queryMap = new HashMap<>();
            queryMap.put("token", token);
            queryMap.put("cataloguetoken", catalogueToken);

            JSONArray response = restUtil.postForm(context, RATINGS_URL, queryMap);

            if (response == null) {
                Log.e("GetMerchantRatings", "Null response from server");
            } else {
                JSONObject statusObj = response.getJSONObject(0);
                lastError = statusObj.getInt("last_error");
                if (lastError != 0) {
                    // Error 1001 resets the stored login token; like any other error, it ends with
                    // a false result and the failure toast.
                    if (lastError == 1001) {
                        // Authentication failed, reset the login token
                        Log.e("GetMerchantRatings", "Authentication failure");
                        AppUtils.resetLoginToken(context);
                    } else {
                        Log.e("GetMerchantRatings", "Error from server: " + lastError);
                    }
                } else {
                    // A reply with only the status element yields success with an empty review
                    // list.
                    if (response.length() > 1) {
                        JSONObject responseObj = response.getJSONObject(1);
                        JSONArray array = responseObj.getJSONArray("getcartmerchantratings");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // name, rating and updatedate are required: a missing one throws, the
                            // result is false, and reviews parsed before it are not delivered.
                            String name = object.getString("name");
                            int rating = object.getInt("rating");
                            // Only review may be JSON null, which gives a Review with no
                            // description.
                            String description = object.isNull("review") ? null : object.getString("review");
                            long updateDate = object.getLong("updatedate");

                            Review review = new Review(name, rating, description, updateDate);
                            reviews.add(review);
                        }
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
        Boolean success = (Boolean) o;
        super.onPostExecute(success);

        if (listener != null) {
            // The cast requires the listener to be a ViewReviewsActivity; any other
            // RatingsListener throws ClassCastException here.
            ViewReviewsActivity activity = (ViewReviewsActivity) listener;
            if (activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            if (success) {
                // The activity shows its empty view when there are no reviews.
                listener.ratingsLoaded(reviews.toArray(new Review[0]));
            } else {
                // Shown for every false result, including the upgrade and login checks and error
                // 1001.
                Toast.makeText(activity, activity.getString(R.string.txt_no_reviews), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
