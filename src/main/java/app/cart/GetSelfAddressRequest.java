/*
 * Holds the getselfaddress endpoint, built once at class load from the cart index URL plus a
 * separator, together with a context and the preference and address store instances obtained for
 * that same context, and an int lastError starting at zero.
 */
package app.cart;

import android.content.Context;

import app.database.AddressStore;
import app.database.PreferenceInfo;

import java.io.File;

public class GetSelfAddressRequest {
    public final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "getselfaddress";
    public int lastError;
    public Context context;
    public PreferenceInfo prefs;
    public AddressStore addressStore;

    public GetSelfAddressRequest(Context givenContext) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
        this.addressStore = AddressStore.getInstance(context);
    }
}
