/*
 * Runs a merchant search on the AsyncTask background thread and turns the server's grouped matches
 * into flagged SearchResult entries. doInBackground checks the upgrade flag and the stored login
 * token, then posts the query as a form. The reply is read as a header object with last_error,
 * then a body whose searchmerchants object holds one array per match field. Results go to the
 * shared SearchListInfo store before profiles are fetched. The listener may hear onUpdate, then
 * onComplete from progress code 1, then onComplete again from onPostExecute, which runs on every
 * outcome.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.database.PreferenceInfo;
import app.database.SearchListInfo;
import app.model.SearchResult;
import app.model.SearchQuery;
import app.util.AppUtils;
import common.util.PathUtils;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a search query to the searchmerchants endpoint. It builds one SearchResult per matched
 * catalogue token, saves them and requests the merchant profiles. Progress code 1 maps to
 * onComplete and code 2 to onUpdate.
 */
public class SearchMerchantsTask extends AsyncTask {
    /**
     * Both callbacks run on the UI thread, reached through onProgressUpdate or onPostExecute.
     */
    public interface SearchListener {
        void onUpdate();
        void onComplete();
    }

    /**
     * Built once when the class loads: the API URL from PathUtils, then File.separator, then
     * "searchmerchants".
     */
    public static final String searchMerchantsPath;

    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        searchMerchantsPath = PathUtils.appendAndBuild(builder, File.separator, "searchmerchants");
    }

    public Context context;
    public PreferenceInfo prefs;
    public SearchListener listener;

    /**
     * Collects the catalogue token of each result in list order, keeping duplicates, so a merchant
     * matched by both alias and city is sent twice. The profile sync runs only when there is at
     * least one token, but progress code 2 is published either way, so onUpdate fires even for an
     * empty list. Called from doInBackground, the sync runs on the background thread.
     */
    public final void fetchMerchantProfiles(ArrayList<SearchResult> results) {
        ArrayList<String> tokens = new ArrayList<>();
        for(SearchResult option : results) {
            tokens.add(option.catalogueToken);
        }

        if(tokens.size() > 0) {
            MerchantProfileFetcher fetcher = new MerchantProfileFetcher(context);
            JSONArray tokenArray = new JSONArray(tokens);
            fetcher.syncProfiles(tokenArray);
        }

        // Published before code 1, so listeners see onUpdate ahead of onComplete for the same
        // search.
        publishProgress(new Integer[]{2});
    }

    @Override
    public Object doInBackground(Object... params) {
        // The query must be the first execute argument; a null query is rejected below together
        // with a missing token.
        SearchQuery query = (SearchQuery) params[0];

        // A set must-upgrade preference stops the request before any network call.
        if(prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("SearchMerchants", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getUserToken(context);
        if(token == null || query == null) {
            Log.e("SearchMerchants", "User is not logged in");
            return false;
        }

        RestUtil restUtil = RestUtil.getInstance(context);

        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("token", token);
            data.put("searchparams", query.toJson().toString());

            // A null reply counts as failure; a reply whose first element isn't an object with an
            // integer last_error throws into the catch, which also ends in false.
            JSONArray response = restUtil.postForm(context, searchMerchantsPath, data);
            if(response == null) {
                Log.e("SearchMerchants", "Null response from server");
                return false;
            }

            JSONObject headers = response.getJSONObject(0);
            int errorCode = headers.getInt("last_error");

            //Response processed successfully
            if(errorCode == 0) {
                // A success with no body element returns true without saving, fetching or
                // publishing code 1, so the listener hears only onPostExecute's onComplete.
                if(response.length() > 1) {
                    JSONObject result = response.getJSONObject(1).getJSONObject("searchmerchants");

                    // isNull is true for a missing key and for a JSON null alike, so each match
                    // array is null when the server omits it.
                    JSONArray cityMatches = result.isNull("city") ? null : result.getJSONArray("city");
                    JSONArray aliasMatches = result.isNull("alias") ? null : result.getJSONArray("alias");
                    JSONArray phoneMatches = result.isNull("telephone") ? null : result.getJSONArray("telephone");
                    JSONArray categoryMatches = result.isNull("category") ? null : result.getJSONArray("category");
                    JSONArray firmNameMatches = result.isNull("firmname") ? null : result.getJSONArray("firmname");
                    JSONArray productMatches = result.isNull("product") ? null : result.getJSONArray("product");

                    // Entries are added alias matches first, then telephone, then city; a token
                    // present in several of these arrays yields one entry per array.
                    ArrayList<SearchResult> options = new ArrayList<>();

                    // Alias and telephone matches get only their own flag plus relevance; they are
                    // not checked against the category, firmname or product arrays.
                    if(aliasMatches != null) {
                        for(int i=0; i<aliasMatches.length(); i++) {
                            String catToken = aliasMatches.getJSONObject(i).getString("cataloguetoken");
                            boolean alias, telephone, relevance, category, firmName, product;
                            alias = true;
                            telephone = false;
                            relevance = true;
                            category = false;
                            firmName = false;
                            product = false;
                            SearchResult option = new SearchResult(catToken, alias, telephone, relevance, category, firmName, product);
                            options.add(option);
                        }
                    }
                    if(phoneMatches != null) {
                        for(int i=0; i<phoneMatches.length(); i++) {
                            String catToken = phoneMatches.getJSONObject(i).getString("cataloguetoken");
                            boolean alias, phone, relevance, category, firmName, product;
                            alias = false;
                            phone = true;
                            relevance = true;
                            category = false;
                            firmName = false;
                            product = false;
                            SearchResult option = new SearchResult(catToken, alias, phone, relevance, category, firmName, product);
                            options.add(option);
                        }
                    }
                    // Each city match starts with only relevance set, then gains category,
                    // firmName or product when the same catalogue token appears in that array.
                    // Example: token A in city and product but not category gives category false,
                    // firmName false, product true.
                    if(cityMatches != null) {
                        for(int i=0; i<cityMatches.length(); i++) {
                            String catToken = cityMatches.getJSONObject(i).getString("cataloguetoken");
                            boolean alias, phone, relevance, category, firmName, product;
                            alias = false;
                            phone = false;
                            relevance = true;
                            category = false;
                            firmName = false;
                            product = false;

                            if(categoryMatches != null) {
                                for(int j=0; j<categoryMatches.length(); j++) {
                                    String subToken = categoryMatches.getJSONObject(j).getString("cataloguetoken");
                                    if(catToken.equals(subToken)) {
                                        category = true;
                                        break;
                                    }
                                }
                            }

                            if(firmNameMatches != null) {
                                for(int j=0; j<firmNameMatches.length(); j++) {
                                    String subToken = firmNameMatches.getJSONObject(j).getString("cataloguetoken");
                                    if(catToken.equals(subToken)) {
                                        firmName = true;
                                        break;
                                    }
                                }
                            }

                            if(productMatches != null) {
                                for(int j=0; j<productMatches.length(); j++) {
                                    String subToken = productMatches.getJSONObject(j).getString("cataloguetoken");
                                    if(catToken.equals(subToken)) {
                                        product = true;
                                        break;
                                    }
                                }
                            }

                            SearchResult option = new SearchResult(catToken, alias, phone, relevance, category, firmName, product);
                            options.add(option);
                        }
                    }

                    //Save the results
                    if(SearchListInfo.instance == null) {
                        // Created on first use with the application context and kept in a static
                        // field shared by later tasks.
                        SearchListInfo.instance = new SearchListInfo(context.getApplicationContext());
                    }
                    SearchListInfo.instance.saveSearchResults(options);

                    //Fetch merchant profiles
                    fetchMerchantProfiles(options);

                    //Notify
                    publishProgress(new Integer[]{1});
                }

                return true;
            } else if(errorCode == 1001) {
                Log.e("SearchMerchants", "Authentication failure");
                // Error 1001 also clears the stored login token through AppUtils before failing.
                AppUtils.resetLoginToken(context);
                return false;
            }

            // Any other nonzero code is logged and falls through to return false.
            Log.e("SearchMerchants", "Error from server: " + errorCode);

        } catch (Exception e) {
            // Exceptions from the REST call or JSON reading end here; the stack trace prints only
            // when AppUtils.debugEnabled is set.
            if(AppUtils.debugEnabled) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        // Both publishProgress calls in this class pass an Integer[], which becomes the varargs
        // array itself, so this cast and the unboxing below hold.
        super.onProgressUpdate((Integer[]) values);
        int update = (int) values[0];
        // Codes other than 1 and 2 are ignored, and a null listener mutes both.
        switch (update) {
            case 1:
                if(listener != null) {
                    listener.onComplete();
                }
                break;
            case 2:
                if(listener != null) {
                    listener.onUpdate();
                }
                break;
        }
    }

    @Override
    public void onPostExecute(Object result) {
        // Runs after success and failure alike, so onComplete is called even when doInBackground
        // returned false; this callback does not pass the result on.
        super.onPostExecute((Boolean) result);
        if(listener != null)
            listener.onComplete();
    }

    public SearchMerchantsTask(Context context, SearchListener listener) {
        super();
        this.context = context;
        this.prefs = PreferenceInfo.getInstance(context);
        this.listener = listener;
    }
}
