package app.callbacks;

import android.os.RemoteException;
import android.util.Log;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.AppLaunchActivity;

import app.util.AppUtils;

public class ReferrerListener implements c.a.a.a.c_2 {
    public final AppLaunchActivity activity;

    public ReferrerListener(AppLaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int responseCode) {
        // The referrer is read only for response code 0; any other code leaves the read flag
        // unset.
        if (responseCode == 0) {
            try {
                String referrerUrl = activity.installReferrerClient.a().a.getString("install_referrer");
                if (AppUtils.debugEnabled) Log.d("AppLaunchActivity", "Referrer URL: " + referrerUrl);
                // Only referrers that contain mmb_catalogue carry a catalogue token.
                if (referrerUrl != null && referrerUrl.contains("mmb_catalogue")) {
                    // The token is the text between the first and second '='. For example,
                    // mmb_catalogue=abc gives abc.
                    String urlParameters = referrerUrl.split("=")[1];
                    if (AppUtils.debugEnabled) Log.d("AppLaunchActivity", "Catalogue Token: " + urlParameters);
                    if (urlParameters != null) {
                        activity.preferences.putString(activity, activity.getString(R.string.pref_referred_token), urlParameters);
                    }
                }
                // set the read flag
                activity.preferences.putBoolean(activity, activity.getString(R.string.pref_referred_token_read), true);
                c.a.a.a.b_2 client = (c.a.a.a.b_2) activity.installReferrerClient;
                client.a = 3;
                if (client.d != null) {
                    b.s.m.f("InstallReferrerClient", "Unbinding from service.");
                    client.b_4.unbindService(client.d);
                    client.d = null;
                }
                client.c_4 = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
