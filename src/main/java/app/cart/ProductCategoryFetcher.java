package app.cart;

import android.content.Context;

import app.database.PreferenceInfo;

public class ProductCategoryFetcher {

    public Context context;
    public PreferenceInfo prefs;

    /**
     * Built once at class load from the ServerConfig cart index URL, then the endpoint.
     */
    public static final String PRODUCT_CATEGORIES_URL = ServerConfig.getInstance().getCartIndexUrl() + "/getproductcategories";

    public ProductCategoryFetcher(Context context) {
        this.context = context;
        prefs = PreferenceInfo.getInstance(this.context);
    }

}
