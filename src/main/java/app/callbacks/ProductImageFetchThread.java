/*
 * Background thread that synchronises the catalogue's product images with the server. It posts the
 * user token, the catalogue token and the fetcher's product tokens as a form. For each returned
 * product and image token pair, it records whether the image is already stored, collects the
 * missing images for download and groups image tokens by product. The missing list goes to
 * syncProductImages and the grouping to removeStaleImages. An upgrade requirement, a missing
 * login, a null response or a server error is only logged, while error 1001 clears the login
 * token.
 */
package app.callbacks;

import android.util.Log;

import app.cart.ProductImageManager;
import app.cart.RestUtil;
import app.database.PreferenceInfo;
import app.model.StringTriple;
import app.util.AppUtils;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.ProductCatalogueActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductImageFetchThread extends Thread {

    public final ProductCatalogueActivity activity;
    public final ProductImageManager fetcher;

    public ProductImageFetchThread(final ProductCatalogueActivity activity, final ProductImageManager fetcher) {
        this.activity = activity;
        this.fetcher = fetcher;
    }

    @Override
    public void run() {
        // Read from the activity's merchant; a null token ends the run with the not-logged-in
        // message.
        final String catalogueToken = activity.merchant.token;
        final PreferenceInfo preferenceInfo = fetcher.prefs;
        // Set by each path that should end with a single error log. It stays null on success and
        // on the 1001 path, which logs on its own.
        String logMessage = null;
        // When an upgrade is required, no request is sent at all.
        if (preferenceInfo.getBoolean(fetcher.context.getString(R.string.pref_must_upgrade), false))
            logMessage = "App needs to be upgraded";
        else {
            // Stored on the fetcher before the login check, so it is set even when the run stops
            // for a missing user token.
            fetcher.catalogueToken = catalogueToken;
            final String token = AppUtils.getUserToken(fetcher.context);
            if (token != null && catalogueToken != null) {
                final RestUtil restUtil = RestUtil.getInstance(fetcher.context);
                try {
                    final HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("token", token);
                    parameters.put("cataloguetoken", catalogueToken);
                    // The product tokens are sent as one JSON array string, for example ["a","b"]
                    // for two tokens.
                    parameters.put("producttokenlist", new JSONArray(fetcher.productTokens).toString());
                    final JSONArray tokensResponse = restUtil.postForm(fetcher.context, ProductImageManager.imageTokenListPath, parameters);
                    if (tokensResponse != null) {
                        // The code reads last_error from element 0 and, on success, the image list
                        // from element 1.
                        final JSONObject errorObject = tokensResponse.getJSONObject(0);
                        final int lastError = errorObject.getInt("last_error");
                        if (lastError == 0) {
                            // A success reply that holds only the status element changes nothing,
                            // and neither sync nor removal runs.
                            if (tokensResponse.length() > 1) {
                                final ArrayList<StringTriple> productImageList = new ArrayList<>();
                                final HashMap<String, ArrayList<String>> productTokensList = new HashMap<>();
                                final JSONObject tokensObject = tokensResponse.getJSONObject(1);
                                final JSONArray imagesArray = tokensObject.getJSONArray("getproductimagetokenlist");
                                for (int index = 0; index < imagesArray.length(); ++index) {
                                    // A malformed entry is skipped without stopping the loop over
                                    // the rest.
                                    try {
                                        final JSONObject imageObject = imagesArray.getJSONObject(index);
                                        final String productToken = imageObject.getString("producttoken");
                                        final String imageToken = imageObject.getString("productimagetoken");
                                        // status 1: image still has to be fetched, status 2: image already stored
                                        if (fetcher.productImageDao.getImageName(productToken, imageToken) == null) {
                                            final String fileName = AppUtils.generateRandomString();
                                            fetcher.imageStatusDao.saveStatus(productToken, 1);
                                            productImageList.add(new StringTriple(productToken, fileName, imageToken));
                                        } else
                                            fetcher.imageStatusDao.saveStatus(productToken, 2);
                                        // Every image token, stored or not, is grouped under its
                                        // product. For example, the pairs (p1, i1) and (p1, i2)
                                        // give p1 mapped to [i1, i2].
                                        if (productTokensList.containsKey(productToken)) {
                                            final ArrayList<String> imageTokenList = productTokensList.get(productToken);
                                            if (imageTokenList != null) {
                                                imageTokenList.add(imageToken);
                                            }
                                        } else {
                                            final ArrayList<String> imageTokenList = new ArrayList<>();
                                            imageTokenList.add(imageToken);
                                            productTokensList.put(productToken, imageTokenList);
                                        }
                                    } catch (JSONException exception) {
                                        if (AppUtils.debugEnabled) {
                                            exception.printStackTrace();
                                        }
                                    }
                                }
                                // Missing images are synced before stale ones are removed, and
                                // both run on this thread.
                                fetcher.syncProductImages(productImageList);
                                fetcher.removeStaleImages(productTokensList);
                            }
                        } else if (lastError == 1001) {
                            // Clears the stored login token; logMessage stays null, so this is the
                            // only log line for the case.
                            Log.e("GetProductImages", "Authentication failure");
                            AppUtils.resetLoginToken(fetcher.context);
                        } else
                            logMessage = "Error from server: " + lastError;
                    } else
                        logMessage = "Null response from server";
                } catch (Exception exception) {
                    // Network and JSON errors, including a missing element or key in the reply,
                    // are printed only when debug is enabled and are otherwise dropped.
                    if (AppUtils.debugEnabled) {
                        exception.printStackTrace();
                    }
                }
            } else
                logMessage = "User is not logged in";
        }
        if (logMessage != null) {
            Log.e("GetProductImages", logMessage);
        }
    }
}
