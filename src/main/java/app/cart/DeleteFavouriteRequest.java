/*
 * Holds the deletefavmerchant endpoint, fixed once when the class loads as the cart index URL plus
 * a separator and that name, with a context and its preferences.
 */
package app.cart;

import android.content.Context;

import app.database.PreferenceInfo;

import java.io.File;

public class DeleteFavouriteRequest {
    public final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "deletefavmerchant";
    public Context context;
    public PreferenceInfo prefs;

    public DeleteFavouriteRequest(Context givenContext) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
    }
}
