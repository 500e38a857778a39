/*
 * Keeps local favourite merchants, user addresses, preferences, orders, categories and images in
 * step with a remote server from a background JobIntentService. Callers call enqueueSync with an
 * action, and onHandleWork runs one or more worker methods for it; the SYNC_ALL action runs the
 * pushes first and then the fetches. Each worker posts a form through RestUtil and reads
 * last_error from element 0 of the JSON reply, with any payload array in element 1. Push methods
 * pick local rows by a status number and, after a zero last_error, set a new status or delete the
 * row, so rows that fail are sent again on a later run. Several fetches keep a seconds timestamp
 * in PreferenceInfo and send it as updatedate, moving it forward only after a successful reply.
 * The prefStore field is set in onCreate and is read by the referral branch and by pushUserPrefs.
 */
package com.lorverex.momocart.services;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.cart.AddFavouriteRequest;
import app.cart.CartOrdersFetcher;
import app.cart.CartUserPrefs;
import app.cart.CreateAddressRequest;
import app.cart.DeleteFavouriteRequest;
import app.cart.DeleteSelfAddressRequest;
import app.cart.FavoriteMerchantsFetcher;
import app.cart.GetSelfAddressRequest;
import app.cart.ImageDownloader;
import app.cart.MerchantProfileFetcher;
import app.cart.ProductCategoryFetcher;
import app.cart.RestUtil;
import app.cart.SetCartUserPrefsRequest;
import app.cart.VersionExpiryTask;
import app.model.UserAddress;
import app.model.Order;
import app.model.CategoryEntry;
import app.model.Merchant;
import app.model.ImageEntry;
import app.database.AddressStore;
import app.database.CategoryDao;
import app.database.ImageStore;
import app.database.MerchantStore;
import app.database.OrdersInfo;
import app.database.PreferenceInfo;
import app.util.AppUtils;

import com.lorverex.momocart.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JobIntentService delivers each enqueued intent to onHandleWork on a background thread, so the
 * blocking network and database calls in the worker methods run off the main thread.
 */
public class SyncDataService extends JobIntentService {
    /**
     * Stays null until onCreate runs, so pushUserPrefs and the SYNC_REFERRAL branch depend on the
     * service having been created. pushUserPrefs also reaches through it to getKeysByStatus,
     * backupPrefs and dbHelper.
     */
    public PreferenceInfo prefStore;

    /**
     * Enqueue the given intent as work for this service with job id 1
     * @param context Calling context
     * @param intent Work to be handled by the service
     */
    public static void enqueueSync(Context context, Intent intent) {
        // The component names this service class, so the framework routes the queued intent back
        // to this class's onHandleWork.
        final ComponentName componentName = new ComponentName(context, SyncDataService.class);
        // JobIntentService expects one fixed job id for all work given to the same component. Each
        // caller therefore passes 1 here, and intents queue behind one another under that id.
        enqueueWork(context, componentName, 1, intent);
    }

    /**
     * The framework calls onCreate before delivering any work, which is what makes prefStore
     * usable inside onHandleWork.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefStore = PreferenceInfo.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs the worker methods for the intent's action, then answers its "Receiver", if any. The
     * receivers read neither the code nor the bundle.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // The action may be null or unknown. Each comparison calls equals on the string literal,
        // so a null action throws nothing; it matches no branch, and only the receiver step below
        // runs.
        String action = intent.getAction();
        // Inside SYNC_ALL the pending deletions, favourites, addresses and preferences are sent
        // before any fetch. The fetches that follow therefore read server state that already
        // includes the local changes made before this run.
        if ("com.lorverex.momocart.services.action.SYNC_ALL".equals(action)) {
            // The version check runs first. On 1010 it sets the must-upgrade preference, and every
            // request below then skips itself.
            new VersionExpiryTask(this).doInBackground();
            pushDeletedFavMerchants();
            pushFavMerchants();
            pushDeletedAddresses();
            pushAddresses();
            pushUserPrefs();
            // The fetches come after all five pushes. fetchOrders and fetchAddresses get null,
            // which picks their incremental branches driven by stored time marks instead of a
            // single-token request.
            fetchFavMerchants();
            fetchOrders(null);
            fetchUserPrefs();
            fetchAddresses(null);
            fetchCategories();
            // Image downloads run last. Unlike the other workers, downloadStaleImages does not
            // read the must-upgrade preference, so it still runs when the version check has set
            // that preference.
            downloadStaleImages();
        } else if ("com.lorverex.momocart.services.action.SYNC_REFERRAL".equals(action)) {
            // The referred token is read from prefStore with a null default, so when nothing was
            // stored the branch does no network work and leaves the preference untouched.
            String referredToken = prefStore.getString(getString(R.string.pref_referred_token), null);
            if (referredToken != null) {
                // syncProfiles gets a one-element array built from the referred token, the same
                // call shape that fetchFavMerchants and GET_MERCHANT_PROFILES use with longer
                // lists.
                new MerchantProfileFetcher(this).syncProfiles(new JSONArray().put(referredToken));
                // Clearing the token notifies HomeActivity, which opens the catalogue once.
                prefStore.putString(this, getString(R.string.pref_referred_token), null);
            }
        } else if ("com.lorverex.momocart.services.action.UPLOAD_USER_ADDRESSES".equals(action)) {
            pushAddresses();
        } else if ("com.lorverex.momocart.services.action.GET_USER_ADDRESSES".equals(action)) {
            fetchAddresses(null);
        } else if ("com.lorverex.momocart.services.action.DELETE_USER_ADDRESS".equals(action)) {
            pushDeletedAddresses();
        } else if ("com.lorverex.momocart.services.action.GET_PREFERENCES".equals(action)) {
            fetchUserPrefs();
        } else if ("com.lorverex.momocart.services.action.SET_PREFERENCES".equals(action)) {
            pushUserPrefs();
        } else if ("com.lorverex.momocart.services.action.ADD_FAVORITE".equals(action)) {
            pushFavMerchants();
        } else if ("com.lorverex.momocart.services.action.REMOVE_FAVORITE".equals(action)) {
            pushDeletedFavMerchants();
        } else if ("com.lorverex.momocart.services.action.GET_MERCHANT_PROFILES".equals(action)) {
            // The merchant tokens come from the intent's "merchant_tokens" string-list extra and
            // are wrapped in a JSONArray for syncProfiles, with no must-upgrade or login check in
            // this method.
            new MerchantProfileFetcher(this).syncProfiles(
                    new JSONArray(intent.getStringArrayListExtra("merchant_tokens")));
        } else if ("com.lorverex.momocart.services.action.GET_FAV_MERCHANTS".equals(action)) {
            fetchFavMerchants();
        } else if ("com.lorverex.momocart.services.action.GET_ORDERS".equals(action)) {
            fetchOrders(null);
        }
        // The receiver is looked up only after the chosen worker has returned. Answering it
        // therefore marks the end of the work, not its success, because the same code 0 is sent
        // after errors, skipped requests and unmatched actions.
        ResultReceiver receiver = intent.getParcelableExtra("Receiver");
        if (receiver != null) {
            receiver.send(0, null);
        }
    }

    /**
     * Fetch the product categories from server and store them in category_info
     */
    public final void fetchCategories() {
        // The fetcher object is built only to borrow its prefs and context fields. The request
        // itself is made inline below.
        ProductCategoryFetcher productCategoryFetcher = new ProductCategoryFetcher(this);
        // When the must-upgrade preference is true, the method logs and returns without touching
        // category_info, so existing categories stay as they were.
        if (productCategoryFetcher.prefs.getBoolean(getString(R.string.pref_must_upgrade), false)) {
            Log.e("GetCategories", "App needs to be upgraded");
        } else {
            try {
                HashMap<String, String> params = new HashMap<>();
                // Unlike the methods that need a login, this method has no null check on the user
                // token; whatever getUserToken returns is put in the form as "token".
                params.put("token", AppUtils.getUserToken(productCategoryFetcher.context));
                JSONArray jsonArray = RestUtil.getInstance(productCategoryFetcher.context)
                        .postForm(productCategoryFetcher.context,
                                ProductCategoryFetcher.PRODUCT_CATEGORIES_URL, params);
                // Both conditions must hold before element 1 is read. If the reply array is empty,
                // getJSONObject(0) throws a JSONException, which the catch below absorbs, so no
                // categories are saved.
                if (jsonArray != null && jsonArray.getJSONObject(0).getInt("last_error") == 0
                        && jsonArray.length() > 1) {
                    JSONArray jsonArray1 = jsonArray.getJSONObject(1)
                            .getJSONArray("getproductcategories");
                    ArrayList<CategoryEntry> categories = new ArrayList<>();
                    // The loop sits inside the single outer try. One item that lacks name, id or
                    // pid throws, skips saveCategories, and leaves the whole batch unsaved for
                    // this run.
                    for (int i = 0; i < jsonArray1.length(); i++) {
                        JSONObject item = jsonArray1.getJSONObject(i);
                        // Each CategoryEntry takes the item's name, its integer id and its integer
                        // pid, in that order.
                        categories.add(new CategoryEntry(item.getString("name"),
                                item.getInt("id"), item.getInt("pid")));
                    }
                    // The categories are saved in one call after the loop has parsed the whole
                    // array.
                    CategoryDao.getInstance(productCategoryFetcher.context).saveCategories(categories);
                }
            } catch (Exception e) {
                if (AppUtils.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * If there are any deleted favorites, push them to server and reset their local status
     */
    public final void pushDeletedFavMerchants() {
        // Merchants with status 2 are pending removal from the server's favourites. Each one is
        // sent in its own request, and only a merchant whose request succeeded is moved to status
        // 0. The others keep status 2 and are retried the next time this runs.
        MerchantStore merchantStore = MerchantStore.getInstance(this);
        DeleteFavouriteRequest deleteFavouriteRequest = new DeleteFavouriteRequest(this);
        // The must-upgrade preference and the user token are read again for each merchant, so a
        // change to either during the loop affects the merchants that follow.
        for (Merchant merchant : merchantStore.getMerchantsByStatus(2)) {
            String catalogueToken = merchant.token;
            boolean success = false;
            // When the must-upgrade preference is set, success stays false for every merchant, so
            // each one keeps status 2 and no request is made.
            if (deleteFavouriteRequest.prefs.getBoolean(
                    deleteFavouriteRequest.context.getString(R.string.pref_must_upgrade), false)) {
                Log.e("DeleteFavMerchant", "App needs to be upgraded");
            } else {
                String usertoken = AppUtils.getUserToken(deleteFavouriteRequest.context);
                if (usertoken != null) {
                    RestUtil restUtil;
                    restUtil = RestUtil.getInstance(deleteFavouriteRequest.context);
                    try {
                        JSONArray jsonArray;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", usertoken);
                        // The merchant's token is sent as "cataloguetoken" next to the user's
                        // "token".
                        params.put("cataloguetoken", catalogueToken);
                        jsonArray = restUtil
                                .postForm(deleteFavouriteRequest.context,
                                        DeleteFavouriteRequest.ENDPOINT, params);
                        if (jsonArray != null) {
                            JSONObject res = jsonArray.getJSONObject(0);
                            int error = res.getInt("last_error");
                            // Here any non-zero last_error, including 1001, is only logged. The
                            // login token is left as it is, and the merchant stays at status 2.
                            if (error == 0) {
                                success = true;
                                if (AppUtils.debugEnabled) {
                                    Log.d("DeleteFavMerchant",
                                            "deleted merchant from favorite on server");
                                }
                            } else {
                                Log.e("DeleteFavMerchant",
                                        "Error from server: " + error);
                            }
                        } else {
                            Log.e("DeleteFavMerchant", "Null response " +
                                    "from server");
                        }
                    } catch (Exception e) {
                        if (AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e("DeleteFavMerchant", "User is not logged in");
                }
            }
            // The status changes only after a zero last_error, which keeps local state from
            // running ahead of the server.
            if (success) {
                merchantStore.updateStatus(catalogueToken, 0);
            }
        }
    }

    /**
     * If there are any deleted address, push it to server and remove it locally
     */
    public final void pushDeletedAddresses() {
        // Addresses with status 2 are pending deletion on the server. Each one is sent on its own,
        // and a confirmed one is deleted from the local table; one that failed stays at status 2
        // and is sent again later.
        AddressStore addressStore = AddressStore.getInstance(this);
        DeleteSelfAddressRequest deleteSelfAddressRequest = new DeleteSelfAddressRequest(this);
        for (UserAddress address : addressStore.getAddressesByStatus(2)) {
            String addressToken = address.addressKey;
            boolean success = false;
            if (deleteSelfAddressRequest.prefs.getBoolean(
                    deleteSelfAddressRequest.context.getString(R.string.pref_must_upgrade), false)) {
                Log.e("DeleteUserAddress", "App needs to be upgraded");
            } else {
                String usertoken = AppUtils.getUserToken(deleteSelfAddressRequest.context);
                if (usertoken != null) {
                    RestUtil restUtil;
                    restUtil = RestUtil.getInstance(deleteSelfAddressRequest.context);
                    try {
                        JSONArray jsonArray;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", usertoken);
                        // The address is identified to the server by its addressKey, sent as
                        // "addresstoken".
                        params.put("addresstoken", addressToken);
                        jsonArray = restUtil
                                .postForm(deleteSelfAddressRequest.context,
                                        DeleteSelfAddressRequest.ENDPOINT, params);
                        if (jsonArray != null) {
                            JSONObject res = jsonArray.getJSONObject(0);
                            // The reply code is kept in the request object's lastError field,
                            // which lives only for this call.
                            deleteSelfAddressRequest.lastError = res.getInt("last_error");
                            if (deleteSelfAddressRequest.lastError == 0) {
                                success = true;
                                if (AppUtils.debugEnabled) {
                                    Log.d("DeleteUserAddress",
                                            "Deleted user address on server");
                                }
                            } else {
                                Log.e("DeleteUserAddress",
                                        "Error from server: " + deleteSelfAddressRequest.lastError);
                            }
                        } else {
                            Log.e("DeleteUserAddress", "Null response " +
                                    "from server");
                        }
                    } catch (Exception e) {
                        if (AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e("DeleteUserAddress", "User is not logged in");
                }
            }
            if (success) {
                // The local row is deleted through AddressStore's dbHelper in the
                // user_address_info table, matched on the addresstoken column. The delete returns
                // the number of rows removed, so success_ is true when at least one row with that
                // token was removed.
                boolean success_ = addressStore.dbHelper.getWritableDatabase().delete("user_address_info",
                        "addresstoken = ?", new String[]{address.addressKey}) > 0;
                if (success_) {
                    if (AppUtils.debugEnabled) {
                        Log.d("UserAddressInfo", "deleted user address");
                    }
                } else {
                    Log.e("UserAddressInfo", "Unable to delete the user address");
                }
            }
        }
    }

    /**
     * Download the images recorded in the image store
     */
    public final void downloadStaleImages() {
        // Uses the service itself as the context for both the image store and the downloader.
        ImageStore imageStore = ImageStore.getInstance(this);
        ImageDownloader imageDownloader = new ImageDownloader(this);
        // Starts a download for each entry returned by getStaleImages, using its url and
        // image name. The outcome of each download is not checked here.
        for (ImageEntry image : imageStore.getStaleImages()) {
            imageDownloader.downloadImage(image.url, image.imageName);
        }
    }

    /**
     * Fetch from server if there is any favorite merchants there and store it locally
     */
    public final void fetchFavMerchants() {
        // This request sends no updatedate, so the server's whole favourite list is fetched on
        // each call rather than only what changed.
        FavoriteMerchantsFetcher favoriteMerchantsFetcher = new FavoriteMerchantsFetcher(this);
        if (favoriteMerchantsFetcher.prefs.getBoolean(
                getString(R.string.pref_must_upgrade), false)) {
            Log.e("GetFavMerchants", "App needs to be upgraded");
        } else {
            String usertoken = AppUtils.getUserToken(favoriteMerchantsFetcher.context);
            if (usertoken != null) {
                RestUtil restUtil;
                restUtil = RestUtil.getInstance(favoriteMerchantsFetcher.context);
                try {
                    JSONArray jsonArray;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usertoken);
                    // The user token is the only form field sent, posted to
                    // FAVORITE_MERCHANTS_URL.
                    jsonArray = restUtil
                            .postForm(favoriteMerchantsFetcher.context,
                                    FavoriteMerchantsFetcher.FAVORITE_MERCHANTS_URL, params);
                    if (jsonArray != null) {
                        JSONObject res = jsonArray.getJSONObject(0);
                        int error = res.getInt("last_error");
                        if (error == 0) {
                            if (jsonArray.length() > 1) {
                                ArrayList<String> merchants = new ArrayList<>();
                                JSONArray jsonArray1 = jsonArray.getJSONObject(1)
                                        .getJSONArray("getfavmerchants");
                                // Each entry is read as a string token. The try sits inside the
                                // loop, so one bad entry is skipped and the remaining tokens are
                                // still collected.
                                for (int i = 0; i < jsonArray1.length(); i++) {
                                    try {
                                        String item = jsonArray1.getString(i);
                                        merchants.add(item);
                                    } catch (JSONException e) {
                                        if (AppUtils.debugEnabled) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                //Mark the merchants already stored locally as favorites
                                for (String token : merchants) {
                                    // getMerchant returns null for a token that is not stored
                                    // locally. Those tokens are not marked here and are handled
                                    // after the profile sync below.
                                    Merchant merchant = favoriteMerchantsFetcher.merchantStore.
                                            getMerchant(token);
                                    if (merchant != null) {
                                        favoriteMerchantsFetcher.merchantStore.addFavorite(token);
                                    }
                                }
                                // An empty list skips the profile request. Otherwise profiles are
                                // synced for every returned token, and addFavorite is called for
                                // each token again after the sync, so tokens that were unknown
                                // locally before the sync are also marked.
                                if (!merchants.isEmpty()) {
                                    MerchantProfileFetcher merchantProfileFetcher =
                                            new MerchantProfileFetcher(favoriteMerchantsFetcher.context);
                                    JSONArray catalogues = new JSONArray(merchants);
                                    merchantProfileFetcher.syncProfiles(catalogues);
                                    for (String item : merchants) {
                                        favoriteMerchantsFetcher.merchantStore.addFavorite(item);
                                    }
                                }
                            }
                        } else if (error == 1001) {
                            Log.e("GetFavMerchants", "Authentication failure");
                            AppUtils.resetLoginToken(favoriteMerchantsFetcher.context);
                        } else {
                            Log.e("GetFavMerchants", "Error from server: " + error);
                        }
                    } else {
                        Log.e("GetFavMerchants", "Null response " +
                                "from server");
                    }
                } catch (Exception e) {
                    if (AppUtils.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e("GetFavMerchants", "User is not logged in");
            }
        }
    }

    /**
     * Synchronize user orders history with server and store locally
     * @param ordertoken orderid if any specific order is to be synchronised from server,
     *                  passing this parameter will fetch the specific order details from
     *                  server
     */
    public final void fetchOrders(String ordertoken) {
        // A non-null ordertoken asks the server for that one order. A null one runs the paged,
        // incremental fetch, which resumes from a stored start index and stores each page of
        // orders.
        CartOrdersFetcher cartOrdersFetcher = new CartOrdersFetcher(this);
        if (ordertoken != null) {
            if (cartOrdersFetcher.prefs.getBoolean(getString(R.string.pref_must_upgrade), false)) {
                Log.e("GetOrders", "App needs to be upgraded");
            } else {
                String usertoken = AppUtils.getUserToken(cartOrdersFetcher.context);
                if (usertoken != null) {
                    RestUtil restUtil;
                    restUtil = RestUtil.getInstance(cartOrdersFetcher.context);
                    try {
                        JSONArray jsonArray;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", usertoken);
                        // The single-order request adds "ordertoken" to the form and sends no
                        // updatedate or paging fields.
                        params.put("ordertoken", ordertoken);
                        jsonArray = restUtil
                                .postForm(cartOrdersFetcher.context,
                                        CartOrdersFetcher.CART_ORDERS_URL, params);
                        if (jsonArray != null) {
                            JSONObject res = jsonArray.getJSONObject(0);
                            cartOrdersFetcher.lastError = res.getInt("last_error");
                            if (cartOrdersFetcher.lastError == 0) {
                                if (jsonArray.length() > 1) {
                                    JSONArray jsonArray1 = jsonArray.getJSONObject(1)
                                            .getJSONArray("getcartuserorders");
                                    for (int i = 0; i < jsonArray1.length(); i++) {
                                        try {
                                            JSONObject item = jsonArray1.getJSONObject(i);
                                        } catch (JSONException e) {
                                            if (AppUtils.debugEnabled) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } else if (cartOrdersFetcher.lastError == 1001) {
                                Log.e("GetOrders", "Authentication failure");
                                AppUtils.resetLoginToken(cartOrdersFetcher.context);
                            } else {
                                Log.e("GetOrders", "Error from server: " + cartOrdersFetcher.lastError);
                            }
                        } else {
                            Log.e("GetOrders", "Null response " +
                                    "from server");
                        }
                    } catch (Exception e) {
                        if (AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e("GetOrders", "User is not logged in");
                }
            }
        } else {
            if (cartOrdersFetcher.prefs.getBoolean(getString(R.string.pref_must_upgrade), false)) {
                Log.e("GetOrders", "App needs to be upgraded");
            } else {
                String usertoken = AppUtils.getUserToken(cartOrdersFetcher.context);
                //See if previous fetch was incomplete (in between limited records fetched) and
                // need to be continued
                int lastIndex;
                // The lock is taken on the shared prefs object, so the read of the stored start
                // index does not interleave with other code that locks the same object. The cursor
                // is closed before the lock is released.
                synchronized (cartOrdersFetcher.prefs) {
                    String constraint = "key = ?";
                    SQLiteDatabase db = cartOrdersFetcher.prefs.dbHelper.getReadableDatabase();
                    // The start index is read straight from the preference_info table by its key
                    // column, using the pref_last_sync_order string as the key.
                    Cursor cursor = db.query("preference_info", new String[]{"key", "value"},
                            constraint, new String[]{cartOrdersFetcher.context.getString(R.string.pref_last_sync_order)},
                            null, null, null);
                    // With no stored row the fetch starts at index 0. Otherwise it continues from
                    // the saved value.
                    if (cursor.moveToNext()) {
                        lastIndex = cursor.getInt(cursor.getColumnIndex("value"));
                    } else {
                        lastIndex = 0;
                    }
                    cursor.close();
                }
                if (usertoken != null) {
                    RestUtil restUtil;
                    restUtil = RestUtil.getInstance(cartOrdersFetcher.context);
                    try {
                        JSONArray jsonArray;
                        // The last successful sync time is sent as updatedate. Before any
                        // successful run, 0 is stored, so 0 is sent.
                        long lastSync = cartOrdersFetcher.prefs.getLong(
                                cartOrdersFetcher.context.getString(R.string.pref_last_sync_get_orders), 0);
                        //Fetch timestamp in seconds
                        long timestamp = System.currentTimeMillis() / 1000;
                        int size;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", usertoken);
                        params.put("updatedate", String.valueOf(lastSync));
                        // Pages hold 150 orders, and the loop repeats only while a page comes back
                        // full. For 320 orders the requests start at 0, 150 and 300, and return
                        // 150, 150 and 20; the loop stops after the third, with lastIndex at 450.
                        // With exactly 300 orders a fourth request at 300 returns 0 and ends the
                        // loop.
                        do {
                            // size is reset for each page, so a null reply, an error code or a
                            // reply without element 1 leaves it at 0 and ends the loop after that
                            // request.
                            size = 0;
                            params.put("startindex", String.valueOf(lastIndex));
                            params.put("numorders", String.valueOf(150));
                            jsonArray = restUtil
                                    .postForm(cartOrdersFetcher.context,
                                            CartOrdersFetcher.CART_ORDERS_URL, params);
                            if (jsonArray != null) {
                                JSONObject res = jsonArray.getJSONObject(0);
                                cartOrdersFetcher.lastError = res.getInt("last_error");
                                if (cartOrdersFetcher.lastError == 0) {
                                    if (jsonArray.length() > 1) {
                                        JSONArray jsonArray1 = jsonArray.getJSONObject(1)
                                                .getJSONArray("getcartuserorders");
                                        // size counts the raw items in the page, including any
                                        // that fail to parse below, so a page of 150 with one bad
                                        // item still counts as full.
                                        size = jsonArray1.length();
                                        ArrayList<Order> records = new ArrayList<>();
                                        for (int i = 0; i < jsonArray1.length(); i++) {
                                            try {
                                                // Each field is read with a getter that throws when
                                                // the key is absent. The catch inside the loop then
                                                // drops just that order, and the rest of the page is
                                                // kept.
                                                JSONObject item = jsonArray1.getJSONObject(i);
                                                double amount = item.getDouble("amount");
                                                String ordertoken_ = item.getString("ordertoken");
                                                String ordernumber = item.getString("ordernumber");
                                                String cataloguetoken = item.getString("cataloguetoken");
                                                String orderdetail = item.getString("orderdetail");
                                                String customerdetails = item.getString("customerdetails");
                                                String orderstate = item.getString("orderstate");
                                                long orderplaceddate = item.getLong("orderplaceddate");
                                                long orderaccepteddate = item.getLong("orderaccepteddate");
                                                long orderrejecteddate = item.getLong("orderrejecteddate");
                                                long orderreadydate = item.getLong("orderreadydate");
                                                long ordershippeddate = item.getLong("ordershippeddate");
                                                long ordercompleteddate = item.getLong("ordercompleteddate");
                                                long ordercancelleddate = item.getLong("ordercancelleddate");
                                                long orderupdatedate = item.getLong("orderupdatedate");
                                                // isNull is true both for a missing billtoken key
                                                // and for a JSON null, and in both cases the order
                                                // keeps a null billtoken.
                                                String billtoken = null;
                                                if (!item.isNull("billtoken")) {
                                                    billtoken = item.getString("billtoken");
                                                }
                                                // Orders from the server are built with 1 as their
                                                // last constructor argument.
                                                Order order = new Order(ordertoken_,
                                                        ordernumber, cataloguetoken, customerdetails,
                                                        amount, orderdetail, orderstate,
                                                        orderplaceddate, orderaccepteddate, orderrejecteddate,
                                                        orderreadydate, ordershippeddate, ordercompleteddate,
                                                        ordercancelleddate, orderupdatedate, billtoken,
                                                        1);
                                                records.add(order);
                                            } catch (JSONException e) {
                                                if (AppUtils.debugEnabled) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        OrdersInfo ordersInfo = OrdersInfo.getInstance(cartOrdersFetcher.context);
                                        // Each page is saved as soon as it is parsed. Orders from
                                        // earlier pages therefore stay stored even when a later
                                        // page fails.
                                        ordersInfo.saveOrders(records);
                                    }
                                } else if (cartOrdersFetcher.lastError == 1001) {
                                    Log.e("GetOrders", "Authentication failure");
                                    AppUtils.resetLoginToken(cartOrdersFetcher.context);
                                } else {
                                    Log.e("GetOrders", "Error from server: " + cartOrdersFetcher.lastError);
                                }
                            } else {
                                Log.e("GetOrders", "Null response " +
                                        "from server");
                            }
                            // The start index moves forward by a full page even after a short or
                            // failed page. The loop condition then decides whether another request
                            // is made.
                            lastIndex += 150;
                        } while (size == 150);
                        // A last page that failed leaves the time mark as it was, so the same
                        // window is asked for again on the next sync.
                        if (jsonArray == null || cartOrdersFetcher.lastError != 0) {
                            // Returning here also skips resetting the stored start index below.
                            return;
                        }
                        //Completed fetching, so update status
                        cartOrdersFetcher.prefs.putLong(cartOrdersFetcher.context,
                                cartOrdersFetcher.context.getString(R.string.pref_last_sync_get_orders),
                                timestamp);
                        // After a complete fetch the stored start index returns to 0, so the next
                        // incremental fetch pages from the start of its new updatedate window.
                        cartOrdersFetcher.prefs.putInt(cartOrdersFetcher.context,
                                cartOrdersFetcher.context.getString(R.string.pref_last_sync_order), 0);
                    } catch (Exception e) {
                        if (AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e("GetOrders", "User is not logged in");
                }
            }
        }
    }

    /**
     * Fetch the app preferences stored on the server and store locally
     */
    public final void fetchUserPrefs() {
        // Pulls the server-side preferences changed since the stored time mark and writes each one
        // into PreferenceInfo with status 1. pushUserPrefs collects only keys with status 0, so
        // fetched values are not sent straight back to the server.
        CartUserPrefs cartUserPrefs = new CartUserPrefs(this);
        if (cartUserPrefs.prefs.getBoolean(getString(R.string.pref_must_upgrade), false)) {
            Log.e("GetUserPrefs", "App needs to be upgraded");
        } else {
            String usertoken = AppUtils.getUserToken(cartUserPrefs.context);
            if (usertoken != null) {
                RestUtil restUtil;
                restUtil = RestUtil.getInstance(cartUserPrefs.context);
                try {
                    JSONArray jsonArray;
                    long lastSync = cartUserPrefs.prefs.getLong(
                            cartUserPrefs.context.getString(R.string.pref_last_sync_get_user_prefs), 0);
                    //Fetch timestamp in seconds
                    long timestamp = System.currentTimeMillis() / 1000;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usertoken);
                    // updatedate carries the last successful sync time. It is 0 when no sync has
                    // succeeded, and the timestamp taken just before marks the start of the next
                    // window.
                    params.put("updatedate", String.valueOf(lastSync));
                    jsonArray = restUtil
                            .postForm(cartUserPrefs.context,
                                    CartUserPrefs.cartUserPrefsPath, params);
                    if (jsonArray != null) {
                        JSONObject res = jsonArray.getJSONObject(0);
                        int error = res.getInt("last_error");
                        if (error == 0) {
                            if (jsonArray.length() > 1) {
                                JSONArray jsonArray1 = jsonArray.getJSONObject(1)
                                        .getJSONArray("getcartuserprefs");
                                for (int i = 0; i < jsonArray1.length(); i++) {
                                    try {
                                        JSONObject item = jsonArray1.getJSONObject(i);
                                        // putStringWithStatus stores the value under the server's
                                        // prefname with status 1. The item sits in its own try, so
                                        // one bad entry is skipped while the others are stored.
                                        cartUserPrefs.prefs.putStringWithStatus(cartUserPrefs.context,
                                                item.getString("prefname"), item.getString("prefvalue"), 1);
                                    } catch (JSONException e) {
                                        if (AppUtils.debugEnabled) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            //Synchronization is completed successfully so update the timestamp
                            cartUserPrefs.prefs.putLong(cartUserPrefs.context, cartUserPrefs.context.getString(R.string.pref_last_sync_get_user_prefs),
                                    timestamp);
                        } else if (error == 1001) {
                            Log.e("GetUserPrefs", "Authentication failure");
                            AppUtils.resetLoginToken(cartUserPrefs.context);
                        } else {
                            Log.e("GetUserPrefs", "Error from server: " + error);
                        }
                    } else {
                        Log.e("GetUserPrefs", "Null response " +
                                "from server");
                    }
                } catch (Exception e) {
                    if (AppUtils.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e("GetUserPrefs", "User is not logged in");
            }
        }
    }

    /**
     * Fetch user address from server and stored locally
     * @param addressToken (Optional) address token for which details are to be fetched
     */
    public final void fetchAddresses(String addressToken) {
        // A non-null addressToken fetches that single address, while null runs the incremental
        // fetch driven by the pref_last_sync_get_addresses time mark. Both branches store the
        // parsed addresses with status 1.
        GetSelfAddressRequest getSelfAddressRequest = new GetSelfAddressRequest(this);
        if (addressToken != null) {
            if (getSelfAddressRequest.prefs.getBoolean(
                    getString(R.string.pref_must_upgrade), false)) {
                Log.e("GetAddresses", "App needs to be upgraded");
            } else {
                String usertoken = AppUtils.getUserToken(getSelfAddressRequest.context);
                if (usertoken != null) {
                    RestUtil restUtil;
                    restUtil = RestUtil.getInstance(getSelfAddressRequest.context);
                    try {
                        JSONArray jsonArray;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", usertoken);
                        // The single-address request sends the token as "addresstoken" and sends
                        // no updatedate.
                        params.put("addresstoken", addressToken);
                        jsonArray = restUtil
                                .postForm(getSelfAddressRequest.context,
                                        GetSelfAddressRequest.ENDPOINT, params);
                        if (jsonArray != null) {
                            JSONObject res = jsonArray.getJSONObject(0);
                            getSelfAddressRequest.lastError = res.getInt("last_error");
                            if (getSelfAddressRequest.lastError == 0) {
                                if (jsonArray.length() > 1) {
                                    JSONArray jsonArray1 = jsonArray.getJSONObject(1)
                                            .getJSONArray("getselfaddress");
                                    ArrayList<UserAddress> records = new ArrayList<>();
                                    for (int i = 0; i < jsonArray1.length(); i++) {
                                        try {
                                            JSONObject item = jsonArray1.getJSONObject(i);
                                            String addresstoken = item.getString("addresstoken");
                                            String addresstype = item.getString("addresstype");
                                            String addressdetail = item.getString("addressdetail");
                                            // The stored status is 1, a value that neither
                                            // pushAddresses (status 0) nor pushDeletedAddresses
                                            // (status 2) selects, so addresses fetched from the
                                            // server are not sent back.
                                            UserAddress address = new UserAddress(addresstype,
                                                    addresstoken, addressdetail, 1);
                                            records.add(address);
                                        } catch (JSONException e) {
                                            if (AppUtils.debugEnabled) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // The parsed list is saved in one call, with any unparseable
                                    // items already dropped.
                                    getSelfAddressRequest.addressStore.saveAddresses(records);
                                }
                            } else {
                                Log.e("GetAddresses", "Error from server: " +
                                        getSelfAddressRequest.lastError);
                            }
                        } else {
                            Log.e("GetAddresses", "Null response " +
                                    "from server");
                        }
                    } catch (Exception e) {
                        if (AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e("GetAddresses", "User is not logged in");
                }
            }
        } else {
            if (getSelfAddressRequest.prefs.getBoolean(
                    getString(R.string.pref_must_upgrade), false)) {
                Log.e("GetAddresses", "App needs to be upgraded");
            } else {
                String usertoken = AppUtils.getUserToken(getSelfAddressRequest.context);
                if (usertoken != null) {
                    RestUtil restUtil;
                    restUtil = RestUtil.getInstance(getSelfAddressRequest.context);
                    try {
                        JSONArray jsonArray;
                        long lastSync = getSelfAddressRequest.prefs.getLong(
                                getSelfAddressRequest.context.getString(R.string.pref_last_sync_get_addresses), 0);
                        //Fetch timestamp in seconds
                        long timestamp = System.currentTimeMillis() / 1000;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", usertoken);
                        // The stored mark, 0 before the first success, is sent so the server can
                        // limit the reply to addresses updated since then.
                        params.put("updatedate", String.valueOf(lastSync));
                        jsonArray = restUtil
                                .postForm(getSelfAddressRequest.context,
                                        GetSelfAddressRequest.ENDPOINT, params);
                        if (jsonArray != null) {
                            JSONObject res = jsonArray.getJSONObject(0);
                            getSelfAddressRequest.lastError = res.getInt("last_error");
                            if (getSelfAddressRequest.lastError == 0) {
                                if (jsonArray.length() > 1) {
                                    JSONArray jsonArray1 = jsonArray.getJSONObject(1)
                                            .getJSONArray("getselfaddress");
                                    ArrayList<UserAddress> records = new ArrayList<>();
                                    for (int i = 0; i < jsonArray1.length(); i++) {
                                        try {
                                            JSONObject item = jsonArray1.getJSONObject(i);
                                            String addresstoken = item.getString("addresstoken");
                                            String addresstype = item.getString("addresstype");
                                            String addressdetail = item.getString("addressdetail");
                                            UserAddress address = new UserAddress(addresstype,
                                                    addresstoken, addressdetail,
                                                    1);
                                            records.add(address);
                                        } catch (JSONException e) {
                                            if (AppUtils.debugEnabled) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    getSelfAddressRequest.addressStore.saveAddresses(records);
                                    // Here the mark moves forward only when the reply has element
                                    // 1 and its addresses have been saved. A zero reply without
                                    // element 1 leaves the mark unchanged, so the same window is
                                    // asked for again next time.
                                    getSelfAddressRequest.prefs.putLong(getSelfAddressRequest.context,
                                            getSelfAddressRequest.context.getString(R.string.pref_last_sync_get_addresses),
                                            timestamp);
                                }
                            } else if (getSelfAddressRequest.lastError == 1001) {
                                Log.e("GetAddresses", "Authentication failure");
                                AppUtils.resetLoginToken(getSelfAddressRequest.context);
                            } else {
                                Log.e("GetAddresses", "Error from server: " +
                                        getSelfAddressRequest.lastError);
                            }
                        } else {
                            Log.e("GetAddresses", "Null response " +
                                    "from server");
                        }
                    } catch (Exception e) {
                        if (AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e("GetAddresses", "User is not logged in");
                }
            }
        }
    }

    /**
     * If there are any new favorites, push it to server and update its status
     */
    public final void pushFavMerchants() {
        // Merchants with status 1 are favourites added locally that the server has not yet
        // confirmed. Each one is sent in its own request and set to status 0 once the server
        // returns a zero last_error; a failed one stays at 1 for a later run.
        MerchantStore merchantStore = MerchantStore.getInstance(this);
        AddFavouriteRequest addFavouriteRequest = new AddFavouriteRequest(this);
        for (Merchant merchant : merchantStore.getMerchantsByStatus(1)) {
            String catalogueToken = merchant.token;
            boolean success = false;
            // When the must-upgrade preference is set, every merchant in the list keeps status 1
            // and no request is made.
            if (addFavouriteRequest.prefs.getBoolean(
                    addFavouriteRequest.context.getString(R.string.pref_must_upgrade), false)) {
                Log.e("AddFavMerchant", "App needs to be upgraded");
            } else {
                String usertoken = AppUtils.getUserToken(addFavouriteRequest.context);
                if (usertoken != null) {
                    RestUtil restUtil;
                    restUtil = RestUtil.getInstance(addFavouriteRequest.context);
                    try {
                        JSONArray jsonArray;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", usertoken);
                        params.put("cataloguetoken", catalogueToken);
                        jsonArray = restUtil
                                .postForm(addFavouriteRequest.context,
                                        AddFavouriteRequest.ENDPOINT, params);
                        if (jsonArray != null) {
                            JSONObject res = jsonArray.getJSONObject(0);
                            int error = res.getInt("last_error");
                            // Any non-zero code, 1001 included, is only logged, and the merchant
                            // stays pending.
                            if (error == 0) {
                                success = true;
                                if (AppUtils.debugEnabled) {
                                    Log.d("AddFavMerchant",
                                            "Added merchant to favorite");
                                }
                            } else {
                                Log.e("AddFavMerchant",
                                        "Error from server: " + error);
                            }
                        } else {
                            Log.e("AddFavMerchant", "Null response " +
                                    "from server");
                        }
                    } catch (Exception e) {
                        if (AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e("AddFavMerchant", "User is not logged in");
                }
            }
            if (success) {
                merchantStore.updateStatus(catalogueToken, 0);
            }
        }
    }

    /**
     * If there are any new or updated app preferences, push it to server
     */
    public final void pushUserPrefs() {
        // Sends the pending preferences as one batch. A zero last_error marks the whole batch as
        // pushed, while any failure leaves every key at status 0 so the full batch goes out again
        // next time.
        SetCartUserPrefsRequest setCartUserPrefsRequest = new SetCartUserPrefsRequest(this);
        // Collect the preferences not yet pushed to the server
        JSONArray prefs = new JSONArray();
        try {
            // Only keys with status 0 that also appear in backupPrefs and have a non-null value
            // are sent. A JSONException stops the collection, and whatever was gathered before it
            // is still pushed.
            for (String key : prefStore.getKeysByStatus(0)) {
                if (prefStore.backupPrefs.contains(key)) {
                    String value = prefStore.getString(key, null);
                    if (value != null) {
                        JSONObject pref = new JSONObject();
                        pref.put("prefname", key);
                        pref.put("prefvalue", value);
                        prefs.put(pref);
                    }
                }
            }
        } catch (JSONException e) {
            if (AppUtils.debugEnabled) {
                e.printStackTrace();
            }
        }
        // With nothing collected, no request is made and nothing is logged.
        if (prefs.length() > 0) {
            boolean success = false;
            if (setCartUserPrefsRequest.prefs.getBoolean(
                    setCartUserPrefsRequest.context.getString(R.string.pref_must_upgrade), false)) {
                Log.e("SetUserPrefs", "App needs to be upgraded");
            } else {
                String usertoken = AppUtils.getUserToken(setCartUserPrefsRequest.context);
                if (usertoken != null  && prefs.length() > 0) {
                    RestUtil restUtil;
                    restUtil = RestUtil.getInstance(setCartUserPrefsRequest.context);
                    try {
                        JSONArray jsonArray;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", usertoken);
                        // The batch goes as one form field holding the JSON text of the array, for
                        // example [{"prefname":"k","prefvalue":"v"}] for a single key k with value
                        // v.
                        params.put("prefarray", prefs.toString());
                        jsonArray = restUtil
                                .postForm(setCartUserPrefsRequest.context,
                                        SetCartUserPrefsRequest.ENDPOINT, params);
                        if (jsonArray != null) {
                            JSONObject res = jsonArray.getJSONObject(0);
                            int error = res.getInt("last_error");
                            if (error == 0) {
                                success = true;
                                if (AppUtils.debugEnabled) {
                                    Log.d("SetUserPrefs", "prefs updated on server");
                                }
                            } else if (error == 1001) {
                                Log.e("SetUserPrefs", "Authentication failure");
                                AppUtils.resetLoginToken(setCartUserPrefsRequest.context);
                            } else {
                                Log.e("SetUserPrefs", "Error from server: " + error);
                            }
                        } else {
                            Log.e("SetUserPrefs", "Null response " +
                                    "from server");
                        }
                    } catch (Exception e) {
                        if (AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e("SetUserPrefs", "User is not logged in");
                }
            }
            // The statuses are written straight into the preference_info table through prefStore's
            // dbHelper, rather than through a PreferenceInfo setter.
            if (success) {
                /*
                 * Since pushing is successful update locally that updated preference status is
                 * synchronized fine
                 */
                SQLiteDatabase db = prefStore.dbHelper.getWritableDatabase();
                // One ContentValues object is reused for every key, since each update sets the
                // same status value and differs only in the key in its where clause.
                ContentValues values = new ContentValues();
                for (int i = 0; i < prefs.length(); i++) {
                    try {
                        JSONObject pref = prefs.getJSONObject(i);
                        String key = pref.getString("prefname");
                        values.put("status", Integer.valueOf(1));
                        // The update matches on the key column. A zero count means the key's row
                        // is no longer there, and this only logs.
                        int rowsAffected = db.update("preference_info", values,
                                "key = ?", new String[]{key});
                        if (rowsAffected > 0) {
                            if (AppUtils.debugEnabled) {
                                Log.d("PreferenceInfo", "Updated preference status");
                            }
                        } else {
                            Log.e("PreferenceInfo", "Unable to update preference status");
                        }
                    } catch (JSONException e) {
                        if (AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * If there are any new user address, push it to server and update its status
     */
    public final void pushAddresses() {
        // Addresses with status 0 are new or changed locally and not yet on the server. Each one
        // is sent on its own and moved to status 1 after a zero last_error, so addresses that
        // succeeded are not sent again while failed ones are.
        AddressStore addressStore = AddressStore.getInstance(this);
        CreateAddressRequest createAddressRequest = new CreateAddressRequest(this);
        for (UserAddress address : addressStore.getAddressesByStatus(0)) {
            boolean success = false;
            if (createAddressRequest.prefs.getBoolean(
                    createAddressRequest.context.getString(R.string.pref_must_upgrade), false)) {
                Log.e("CreateAddress", "App needs to be upgraded");
            } else {
                String usertoken = AppUtils.getUserToken(createAddressRequest.context);
                if (usertoken != null) {
                    RestUtil restUtil;
                    restUtil = RestUtil.getInstance(createAddressRequest.context);
                    try {
                        JSONArray jsonArray;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", usertoken);
                        // addressdetail carries the whole address serialized by toJson.
                        params.put("addresstype", String.valueOf(address.addressName));
                        // The local addressKey is sent as "addresstoken", the same key that
                        // pushDeletedAddresses and fetchAddresses use to identify an address on
                        // the server.
                        params.put("addresstoken", address.addressKey);
                        params.put("addressdetail",
                                address.toJson().toString());
                        jsonArray = restUtil
                                .postForm(createAddressRequest.context,
                                        CreateAddressRequest.ENDPOINT, params);
                        if (jsonArray != null) {
                            JSONObject res = jsonArray.getJSONObject(0);
                            createAddressRequest.lastError = res.getInt("last_error");
                            if (createAddressRequest.lastError == 0) {
                                success = true;
                                if (AppUtils.debugEnabled) {
                                    Log.d("CreateAddress",
                                            "updated user address on server");
                                }
                            } else {
                                Log.e("CreateAddress", "Error from server: " +
                                        createAddressRequest.lastError);
                            }
                        } else {
                            Log.e("CreateAddress", "Null response " +
                                    "from server");
                        }
                    } catch (Exception e) {
                        if (AppUtils.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e("CreateAddress", "User is not logged in");
                }
            }
            if (success) {
                // Status 1 is also the status that fetchAddresses gives to addresses from the
                // server, so a pushed address and a fetched one end up in the same state.
                addressStore.updateStatus(address.addressKey, 1);
            }
        }
    }
}
