/*
 * Holds a context and the shared PreferenceInfo instance, and builds a static URL path once per
 * class load: the base URL, a file separator, then "getcartuserprefs".
 */
package app.cart;

import android.content.Context;

import java.io.File;

import app.database.PreferenceInfo;

import common.util.PathUtils;

public class CartUserPrefs {
	public static final String cartUserPrefsPath;
	public Context context;
	public PreferenceInfo prefs;

	static {
		StringBuilder builder = new StringBuilder();
		PathUtils.appendBaseUrl(builder);
		cartUserPrefsPath = PathUtils.appendAndBuild(builder, File.separator, "getcartuserprefs");
	}

	public CartUserPrefs(Context context) {
		this.context = context;
		prefs = PreferenceInfo.getInstance(context);
	}
}
