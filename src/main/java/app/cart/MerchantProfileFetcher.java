/*
 * Synchronises merchant profiles. syncProfiles posts the user token, the given merchant list and
 * the previous sync time to PROFILE_URL, then turns each returned profile into a Merchant, plus an
 * ImageEntry where a logo download URL is given. It saves both and records the new sync time. The
 * request runs on the caller's thread; only the logo downloads move to an ImageDownloadThread
 * started at the end. Preferences keep the last sync time between calls, so each call sends the
 * time of the last successful one.
 */
package app.cart;

import android.content.Context;
import android.util.Log;

import app.database.ImageStore;
import app.database.MerchantStore;
import app.database.PreferenceInfo;
import app.model.Merchant;
import app.model.ImageEntry;
import app.util.AppUtils;

import common.util.PathUtils;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantProfileFetcher {

    public Context context;
    public PreferenceInfo prefs;

    public static final String PROFILE_URL;

    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        PROFILE_URL = PathUtils.appendAndBuild(builder, File.separator, "getmerchantprofile");
    }

    public MerchantProfileFetcher(Context context) {
        this.context = context;
        prefs = PreferenceInfo.getInstance(this.context);
    }

    /**
     * Returns with no effect when an upgrade is required or no user is logged in. Any exception
     * before the final putLong leaves the stored sync time unchanged, so the next call sends the
     * same updatedate.
     */
    public void syncProfiles(JSONArray merchantList) {
        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("GetMerchantProfile", "App needs to be upgraded");
            return;
        }

        String token = AppUtils.getUserToken(this.context);
        if (token == null) {
            Log.e("GetMerchantProfile", "User is not logged in");
            return;
        }

        RestUtil restUtil = RestUtil.getInstance(this.context);
        try {
            // Seconds since the epoch; it is 0 when no time has been stored yet.
            long lastSyncTime = prefs.getLong(context.getString(R.string.pref_last_sync_get_merchant_profile), 0L);
            // Taken before the request is sent and stored only after the reply is saved, so the
            // next updatedate is never later than this request's start.
            long newLastSync = System.currentTimeMillis() / 1000L;

            HashMap<String, String> queryMap = new HashMap<>();
            queryMap.put("token", token);
            // The whole JSONArray is sent as its JSON text in a single form field.
            queryMap.put("merchantlist", merchantList.toString());
            queryMap.put("updatedate", String.valueOf(lastSyncTime));

            JSONArray response = restUtil.postForm(context, PROFILE_URL, queryMap);

            if (response == null) {
                Log.e("GetMerchantProfile", "Null response from server");
            } else {
                JSONObject statusObj = response.getJSONObject(0);
                int lastError = statusObj.getInt("last_error");
                if (lastError != 0) {
                    Log.e("GetMerchantProfile", "Error from server: " + lastError);
                } else {
                    if (response.length() > 1) {
                        JSONObject responseObj = response.getJSONObject(1);
                        JSONArray array = responseObj.getJSONArray("getmerchantprofile");

                        MerchantStore merchantStore = MerchantStore.getInstance(context);
                        ImageStore imageStore = ImageStore.getInstance(context);

                        ArrayList<Merchant> merchantArray = new ArrayList<>();
                        ArrayList<ImageEntry> imageArray = new ArrayList<>();

                        // Entries without a profile or cataloguetoken are skipped; every other
                        // field may be JSON null and then becomes null.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String catalogueToken = object.isNull("cataloguetoken") ? null : object.getString("cataloguetoken");
                            String phone = object.isNull("telephone") ? null : object.getString("telephone");
                            String email = object.isNull("email") ? null : object.getString("email");
                            String profile = object.isNull("profile") ? null : object.getString("profile");
                            JSONObject logoUri = object.isNull("logouri") ? null : object.getJSONObject("logouri");
                            JSONObject location = object.isNull("location") ? null : object.getJSONObject("location");
                            String deliveryOptions = object.isNull("deliveryoptions") ? null : object.getString("deliveryoptions");
                            // Ratings are kept as the object's JSON text rather than parsed.
                            String ratings = object.isNull("ratings") ? null : object.getJSONObject("ratings").toString();
                            String website = object.isNull("URI") ? null : object.getString("URI");

                            if (profile != null && catalogueToken != null) {
                                String logoToken = null;
                                // An absent or empty logouri, or one without a downloadurl, leaves
                                // logoToken null, and the merchant is then saved with no image
                                // name.
                                if (logoUri != null && logoUri.length() > 0) {
                                    String logoType = logoUri.isNull("imagetype") ? null : logoUri.getString("imagetype");
                                    String logoKey = logoUri.isNull("encoding") ? null : logoUri.getString("encoding");
                                    String downloadUrl = logoUri.isNull("downloadurl") ? null : logoUri.getString("downloadurl");
                                    if (downloadUrl != null) {
                                        // Reuse the stored logo token, otherwise generate a new one
                                        Merchant storedMerchant = merchantStore.getMerchant(catalogueToken);
                                        // Reusing the stored name keeps a merchant's logo under
                                        // the same image name across syncs; a new random name is
                                        // made only when the merchant is not stored yet or has no
                                        // image name.
                                        if (storedMerchant == null || (logoToken = storedMerchant.imageName) == null) {
                                            logoToken = AppUtils.generateRandomString();
                                        }
                                        ImageEntry image = new ImageEntry(logoToken, false, logoType, logoKey, downloadUrl, 0);
                                        imageArray.add(image);
                                    }
                                }

                                // Both stay -999 without a location. The server sends degrees
                                // scaled by 1E7, e.g. 129716000 for 12.9716.
                                long latitude = -999, longitude = -999;
                                if (location != null) {
                                    // A location that lacks either key throws, which abandons the
                                    // whole batch, because nothing is saved until the loop ends.
                                    latitude = location.getLong("latitude");
                                    longitude = location.getLong("longitude");
                                }

                                // The Merchant is stamped with the current time in milliseconds,
                                // while updatedate travels in seconds.
                                Merchant merchant = new Merchant(catalogueToken, profile, false, phone, email, logoToken,
                                        System.currentTimeMillis(), latitude, longitude, deliveryOptions, ratings, website, 0);
                                merchantArray.add(merchant);
                            }
                        }

                        // Merchants and images are saved only after every entry has parsed.
                        merchantStore.saveMerchants(merchantArray);
                        for (ImageEntry image : imageArray) {
                            imageStore.saveImage(image);
                        }
                        // Reached only with a zero last_error and a payload element, so a
                        // status-only reply leaves the stored sync time as it was. The download
                        // thread starts after the images are saved, so its getStaleImages query
                        // runs on the stored entries.
                        prefs.putLong(context, context.getString(R.string.pref_last_sync_get_merchant_profile), newLastSync);

                        // Download logo images on a separate thread
                        new ImageDownloadThread(this).start();
                    }
                }
            }
        }
        catch (Exception e) {
            // Stack traces print only when debugging is enabled; the void return gives the caller
            // no sign of failure.
            if (AppUtils.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}
