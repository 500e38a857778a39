package app.cart;

import android.content.Context;

import app.database.AddressStore;
import app.database.PreferenceInfo;

import java.io.File;

public class GetSelfAddressRequest {
    /**
     * Fixed at class load: the cart index URL plus "/getselfaddress". Changing the server later
     * does not update it.
     */
    private final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "getselfaddress";
    private int pendingCount;
    private Context context;
    private PreferenceInfo prefs;
    private AddressStore addressStore;

    public GetSelfAddressRequest(Context givenContext) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
        this.addressStore = AddressStore.getInstance(context);
    }
}
