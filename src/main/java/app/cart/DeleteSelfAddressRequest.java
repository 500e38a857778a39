/*
 * Holds the deleteselfaddress endpoint, built once at class load from the cart index URL and a
 * separator, with a context, its preferences, and an int lastError starting at zero.
 */
package app.cart;

import android.content.Context;

import app.database.PreferenceInfo;

import java.io.File;

public class DeleteSelfAddressRequest {
    public final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "deleteselfaddress";
    public int lastError;
    public Context context;
    public PreferenceInfo prefs;

    public DeleteSelfAddressRequest(Context givenContext) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
    }
}
