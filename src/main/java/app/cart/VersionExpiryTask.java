/*
 * Asks the server whether the app version is still allowed and records the answer in two
 * preference flags. The request carries the current time in seconds and the major and minor parts
 * of a fixed version string. On success both flags are cleared and a notice may be shown. Codes
 * 1009 and 1010 set the flags; all errors but 1001 show the notice, and 1001 clears the login
 * token. The flags gate the other tasks here, which refuse to call the server while the upgrade
 * flag is set.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.database.PreferenceInfo;
import app.util.AppUtils;
import app.util.NotificationHelper;

import common.util.PathUtils;

public class VersionExpiryTask extends AsyncTask<Void, Void, Object> {

	/**
	 * Built per instance in the constructor from the base URL, a file separator and
	 * "getcartversionexpiry".
	 */
	public String endpoint;

	public Context context;
	public PreferenceInfo prefs;
	/**
	 * Used for the error-path notice; the success path creates its own helper instead.
	 */
	public NotificationHelper versionDialog;

	@Override
	public Object doInBackground(Void... params) {
		// Milliseconds since the epoch divided by 1000, so 5,432 ms gives "5"; the fraction is
		// dropped.
		String time = String.valueOf(Calendar.getInstance().getTime().getTime() / 1000);
		// The dot is escaped because split takes a regex; "0.12.0" gives major "0" and minor "12",
		// and the third part is never sent.
		String[] string = "0.12.0".split("\\.");
		String major_version = string[0];
		String minor_version = string[1];
		RestUtil restUtil = RestUtil.getInstance(context);
		try {
			HashMap<String, String> params1 = new HashMap<>();
			params1.put("time", time);
			params1.put("major_version", major_version);
			params1.put("minor_version", minor_version);
			JSONArray jsonResp = restUtil.postForm(context, endpoint, params1);
			if (jsonResp != null) {
				JSONObject jsonObj = jsonResp.getJSONObject(0);
				int lastError = jsonObj.getInt("last_error");
				if (lastError == 0) {
					// Assumes a second element; a one-element reply throws here and is caught
					// below, leaving the flags as they were.
					JSONArray jsonData = jsonResp.getJSONObject(1).getJSONArray("getcartversionexpiry");
					if (jsonData.length() > 0) {
						// Only the first array entry is read; the expiry value is logged but never
						// stored.
						String newVersion = jsonData.getJSONObject(0).getString("new_version");
						String expiryDate = jsonData.getJSONObject(0).getString("expiry");
						if (AppUtils.debugEnabled)
							Log.i("GetVersionExpiry", "new version: " + newVersion + " expiry: " + expiryDate);

						// Both flags are cleared before the version check, so success always
						// undoes an earlier 1009 or 1010.
						prefs.putBoolean(context, context.getString(R.string.pref_set_time), false);
						prefs.putBoolean(context, context.getString(R.string.pref_must_upgrade), false);

						// On "1" an update notification (opening the store page) is shown, but both
						// flags stay cleared.
						if (newVersion.equals("1")) {
							NotificationHelper updateDialog = new NotificationHelper(context);
							String message = context.getString(R.string.txt_version_availability);
							updateDialog.handle(context.getString(R.string.version_availability),
									context.getString(R.string.version_availability), message);
						}
					}
				} else if (lastError == 1001) {
					Log.e("GetVersionExpiry", "Authentication failure");
					// Neither flag changes and no notice is shown for this code.
					AppUtils.resetLoginToken(context);
				} else {
					// Every error except 1001 reaches the notification below; only 1009 and 1010
					// also change flags.
					if (lastError == 1009) {
						Log.i("GetVersionExpiry", "device time is not correct");
						prefs.putBoolean(context, context.getString(R.string.pref_set_time), true);
					} else if (lastError == 1010) {
						Log.i("GetVersionExpiry", "Current app version is expired");
						prefs.putBoolean(context, context.getString(R.string.pref_set_time), false);
						prefs.putBoolean(context, context.getString(R.string.pref_must_upgrade), true);
					}
					String message = context.getString(R.string.txt_version_availability);
					versionDialog.handle(context.getString(R.string.version_availability),
							context.getString(R.string.version_availability), message);
				}
			} else {
				Log.e("GetVersionExpiry", "null response from server.");
			}
		} catch (Exception e) {
			if (AppUtils.debugEnabled)
				e.printStackTrace();
		}

		// Every path returns null; results reach callers only through the preference flags and
		// notices.
		return null;
	}

	/**
	 * The context is kept for the whole task; the helper and preferences are created here on the
	 * calling thread.
	 */
	public VersionExpiryTask(Context context) {
		StringBuilder builder = new StringBuilder();
		PathUtils.appendBaseUrl(builder);
		endpoint = PathUtils.appendAndBuild(builder, File.separator, "getcartversionexpiry");
		this.context = context;
		this.prefs = PreferenceInfo.getInstance(context);
		this.versionDialog = new NotificationHelper(this.context);
	}
}
