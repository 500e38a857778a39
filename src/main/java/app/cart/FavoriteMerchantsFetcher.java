/*
 * Holds a context plus the PreferenceInfo and MerchantStore instances for that context, and builds
 * FAVORITE_MERCHANTS_URL once at class load from PathUtils' base URL, File.separator and the
 * "getfavmerchants" endpoint name.
 */
package app.cart;

import android.content.Context;

import app.database.MerchantStore;
import app.database.PreferenceInfo;

import common.util.PathUtils;

import java.io.File;

public class FavoriteMerchantsFetcher {

    public Context context;
    public PreferenceInfo prefs;
    public MerchantStore merchantStore;

    public static final String FAVORITE_MERCHANTS_URL;

    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        FAVORITE_MERCHANTS_URL = PathUtils.appendAndBuild(builder, File.separator, "getfavmerchants");
    }

    public FavoriteMerchantsFetcher(Context context) {
        this.context = context;
        prefs = PreferenceInfo.getInstance(this.context);
        merchantStore = MerchantStore.getInstance(this.context);
    }
}
