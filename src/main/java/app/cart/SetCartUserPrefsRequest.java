/*
 * Holds the setcartuserprefs endpoint, fixed once when the class loads as the cart index URL plus
 * a separator and that name, with a context and its preferences.
 */
package app.cart;

import android.content.Context;

import app.database.PreferenceInfo;

import java.io.File;

public class SetCartUserPrefsRequest {
    public final static String ENDPOINT = ServerConfig.getInstance().getCartIndexUrl() + File.separator + "setcartuserprefs";
    public Context context;
    public PreferenceInfo prefs;

    public SetCartUserPrefsRequest(Context givenContext) {
        this.context = givenContext;
        this.prefs = PreferenceInfo.getInstance(context);
    }
}
