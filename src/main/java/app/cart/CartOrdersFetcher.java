/*
 * Holds a context, the shared PreferenceInfo and a lastError field, and builds CART_ORDERS_URL
 * once at class load from PathUtils' base URL, File.separator and the "getcartuserorders" endpoint
 * name.
 */
package app.cart;

import android.content.Context;

import app.database.PreferenceInfo;

import common.util.PathUtils;

import java.io.File;

public class CartOrdersFetcher {

    public Context context;
    public PreferenceInfo prefs;
    public int lastError;

    public static final String CART_ORDERS_URL;

    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        CART_ORDERS_URL = PathUtils.appendAndBuild(builder, File.separator, "getcartuserorders");
    }

    public CartOrdersFetcher(Context context) {
        this.context = context;
        prefs = PreferenceInfo.getInstance(this.context);
    }
}
