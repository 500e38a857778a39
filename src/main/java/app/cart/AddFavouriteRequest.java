/*
 * Holds the addfavmerchant endpoint, fixed once when the class loads as the cart index URL plus a
 * path separator and that name, with a context and its preferences.
 */
package app.cart;

import android.content.Context;

import app.database.PreferenceInfo;

import java.io.File;

public class AddFavouriteRequest {
    public final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "addfavmerchant";
    public Context context;
    public PreferenceInfo prefs;

    public AddFavouriteRequest(Context givenContext) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
    }
}
