/*
 * Reads the install referrer during app launch. If it carries an mmb_catalogue parameter, that
 * catalogue token is stored in the activity's preferences. After a successful read it sets the
 * referred-token-read flag and ends the client connection. Other response codes, a RemoteException
 * and a disconnect all leave the flag unset.
 */
package app.callbacks;

import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.AppLaunchActivity;

import app.util.AppUtils;

public class ReferrerListener implements InstallReferrerStateListener {
    public final AppLaunchActivity activity;

    public ReferrerListener(AppLaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                String referrerUrl = activity.installReferrerClient.getInstallReferrer().getInstallReferrer();
                if (AppUtils.debugEnabled) Log.d("AppLaunchActivity", "Referrer URL: " + referrerUrl);
                // contains is only a quick filter; the exact parameter value is pulled out below.
                if (referrerUrl != null && referrerUrl.contains("mmb_catalogue")) {
                    // The token is the value of the mmb_catalogue parameter. For example,
                    // utm_source=x&mmb_catalogue=abc gives abc.
                    String urlParameters = Uri.parse("?" + referrerUrl).getQueryParameter("mmb_catalogue");
                    if (AppUtils.debugEnabled) Log.d("AppLaunchActivity", "Catalogue Token: " + urlParameters);
                    // An absent or empty value writes nothing, so any token stored earlier stays.
                    if (urlParameters != null && !urlParameters.isEmpty()) {
                        activity.preferences.putString(activity, activity.getString(R.string.pref_referred_token), urlParameters);
                    }
                }
                // set the read flag
                activity.preferences.putBoolean(activity, activity.getString(R.string.pref_referred_token_read), true);
                // Reached only after a successful read. If getInstallReferrer throws, the
                // connection is not ended here and the read flag stays unset.
                activity.installReferrerClient.endConnection();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
