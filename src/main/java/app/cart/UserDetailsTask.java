/*
 * Fetches the signed-in user's profile in the background and stores it locally. doInBackground
 * calls fetchUserDetails, which posts the saved user token, reads the error code from the first
 * reply element and builds a UserInfo from the second. The result goes to UserStore. onPostExecute
 * then hands the boolean and lastErrorCode to the optional callback on the main thread.
 */
package app.cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.database.PreferenceInfo;
import app.database.UserStore;
import app.model.UserInfo;
import app.util.AppUtils;

import common.util.PathUtils;

public class UserDetailsTask extends AsyncTask<Void, Void, Boolean> {
	public static final String userDetailsPath;

	public Context context;
	public UserDetailsCallback callback;
	public PreferenceInfo prefs;

	/**
	 * Stays 0 when no reply is parsed, so the callback can receive false with code 0; it is also 0
	 * when a required field later fails to parse.
	 */
	public int lastErrorCode;

	static {
		StringBuilder builder = new StringBuilder();
		PathUtils.appendBaseUrl(builder);
		userDetailsPath = PathUtils.appendAndBuild(builder, File.separator, "getcartuserdata");
	}

	@Override
	public Boolean doInBackground(Void... params) {
		return fetchUserDetails();
	}

	@Override
	public void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// A null callback means the result is simply dropped.
		if (callback != null) {
			callback.onResult(result, lastErrorCode);
		}
	}

	public UserDetailsTask(Context context, UserDetailsCallback callback) {
		this.context = context;
		this.prefs = PreferenceInfo.getInstance(context);
		this.callback = callback;
	}

	/**
	 * Returns true only when the server reports code 0, even if the reply holds no user data. Code
	 * 1001 also clears the stored login token.
	 */
	public boolean fetchUserDetails() {
		if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
			Log.e("GetUserDetails", "App needs to be upgraded");
			return false;
		}

		String token = AppUtils.getUserToken(context);
		if (token != null) {
			RestUtil restUtil = RestUtil.getInstance(context);
			try {
				HashMap<String, String> params = new HashMap<>();
				params.put("token", token);
				JSONArray jsonResp = restUtil.postForm(context, userDetailsPath, params);
				if (jsonResp != null) {
					JSONObject jsonObj = jsonResp.getJSONObject(0);
					lastErrorCode = jsonObj.getInt("last_error");
					if (lastErrorCode == 0) {
						// A one-element reply, or an empty data object, still counts as success
						// but leaves the stored user unchanged.
						if (jsonResp.length() > 1) {
							// get user details
							JSONObject jsonData = jsonResp.getJSONObject(1).getJSONObject("getcartuserdata");
							if (jsonData.length() > 0) {
								// get user data
								String pubToken = jsonData.getString("pubtoken");
								String userName = jsonData.isNull("name") ? null : jsonData.getString("name");
								String userPhone = (jsonData.isNull("telephone")) ? null : jsonData.getString("telephone");
								long createdDate = jsonData.getLong("createddate");
								String userEmail = jsonData.isNull("email") ? null : jsonData.getString("email");
								// Only the integer 1 counts as verified; any other value is false.
								boolean emailVerified = (jsonData.getInt("emailverified") == 1);
								String areaCode = jsonData.isNull("areacode") ? null : jsonData.getString("areacode");
								String city = jsonData.isNull("city") ? null : jsonData.getString("city");
								String state = jsonData.isNull("state") ? null : jsonData.getString("state");
								String country = jsonData.isNull("country") ? null : jsonData.getString("country");

								// The request token is kept with the user, and the flag and the
								// two numeric fields are fixed values rather than reply data.
								UserInfo user = new UserInfo(userName, userPhone, pubToken, createdDate, userEmail,
										emailVerified, areaCode, city, state, country, token, true, -999.0, -999.0, null);

								UserStore userStore = UserStore.getInstance(context);
								userStore.saveUser(user);
							}
						}
						return true;
					} else if (lastErrorCode == 1001) {
						Log.e("GetUserDetails", "Authentication failure");
						AppUtils.resetLoginToken(context);
					} else {
						Log.e("GetUserDetails", "Error from server: " + lastErrorCode);
					}
				} else {
					Log.e("GetUserDetails", "Null response from server");
				}
			} catch (Exception e) {
				if (AppUtils.debugEnabled)
					e.printStackTrace();
			}
		} else {
			Log.e("GetUserDetails", "Invalid token");
		}
		// Reached on upgrade-free failures: no token, null reply, a non-zero code, or an
		// exception.
		return false;
	}

	public interface UserDetailsCallback {
		void onResult(boolean result, int errorCode);
	}
}
