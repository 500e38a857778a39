/*
 * Holds a context and PreferenceInfo, plus PRODUCT_CATEGORIES_URL, which is built at class load
 * from the third ServerConfig server URL, a fixed cart path and the endpoint name.
 */
package app.cart;

import android.content.Context;

import app.database.PreferenceInfo;

public class ProductCategoryFetcher {

    public Context context;
    public PreferenceInfo prefs;

    public static final String PRODUCT_CATEGORIES_URL = ServerConfig.getInstance().serverUrls.get(2) + "cart/v2/index.php" + "/getproductcategories";

    public ProductCategoryFetcher(Context context) {
        this.context = context;
        prefs = PreferenceInfo.getInstance(this.context);
    }

}
