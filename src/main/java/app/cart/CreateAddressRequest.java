/*
 * Holds the createaddress endpoint, built once at class load from the cart index URL, with a
 * context, the preferences it yields, and an int lastError that starts at zero.
 */
package app.cart;

import android.content.Context;

import app.database.PreferenceInfo;

import java.io.File;

public class CreateAddressRequest {
    public final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "createaddress";
    public int lastError;
    public Context context;
    public PreferenceInfo prefs;

    public CreateAddressRequest(Context givenContext) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
    }
}
