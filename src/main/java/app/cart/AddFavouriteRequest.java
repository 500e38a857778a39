package app.cart;

import android.content.Context;

import app.database.PreferenceInfo;

import java.io.File;

public class AddFavouriteRequest {
    /**
     * On Android File.separator is "/", so this is the cart index URL followed by
     * "/addfavmerchant".
     */
    private final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "addfavmerchant";
    private Context context;
    private PreferenceInfo prefs;

    public AddFavouriteRequest(Context givenContext) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
    }
}
