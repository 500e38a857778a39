/*
 * Static helpers that read the logged-in user from UserStore, clear that user's session in the
 * user_info table, convert second-based timestamps, make random identifiers and check
 * connectivity. The methods do not depend on each other. When no user is logged in, getCountryCode
 * returns an empty string and getUserToken returns null.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.database.UserStore;
import app.model.UserInfo;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;

public class AppUtils {

    /**
     * Global switch checked here and in NotificationHelper before debug and info logging and
     * stack-trace printing; error logs ignore it.
     */
    public static boolean debugEnabled = false;

    /**
     * Returns the region code of the logged-in user's phone number, or an empty string when there
     * is no user, no number, a parse failure or an unknown region.
     */
    public static String getCountryCode(Context context) {
        String countryCode = "";
        String mobileNumber = null;

        UserInfo mUser = UserStore.getInstance(context).getLoggedInUser();
        if (mUser != null) {
            mobileNumber = mUser.telephone;
        }

        if (mobileNumber != null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            if (phoneUtil != null) {
                Phonenumber.PhoneNumber phoneNumber = null;
                try {
                    // With a null default region, parse accepts only numbers in international form
                    // with a leading plus. A local-format number throws, phoneNumber stays null,
                    // and the empty string is returned.
                    phoneNumber = phoneUtil.parse(mobileNumber, null);
                } catch (NumberParseException ignored) {}

                if (phoneNumber != null) {
                    String regionCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
                    // "ZZ" marks an unknown region
                    if (regionCode != null && !regionCode.equals("ZZ")) {
                        countryCode = regionCode;
                    }
                }
            }
        }
        return countryCode;
    }

    /**
     * Null when no user is logged in; otherwise the stored token, which is null after
     * resetLoginToken has run.
     */
    public static String getUserToken(Context context) {
        String userToken = null;
        UserInfo mUser = UserStore.getInstance(context).getLoggedInUser();
        if (mUser != null) {
            userToken = mUser.token;
        }
        return userToken;
    }

    public static boolean resetLoginToken(Context context) {
        UserStore store = UserStore.getInstance(context);
        SQLiteDatabase database = store.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.putNull("token");
        values.put("loggedin", 0);

        // Clears the token and login flag on every row with loggedin = 1. Matching no rows only
        // logs an error and does not throw.
        int updateCount = database.update("user_info", values, "loggedin = 1", null);
        if (updateCount > 0) {
            if (AppUtils.debugEnabled) {
                Log.d("UserInfo", "User login token is reset");
            }
        } else {
            Log.e("UserInfo", "Unable to reset the user token");
        }

        return true;
    }

    public static Calendar toCalendar(long unixTimeStamp) {
        // The input is in seconds. Multiplying by 1000L in long arithmetic gives milliseconds
        // without int overflow, so 90 becomes 90000. The Calendar uses the default time zone and
        // locale.
        Date date = new Date(unixTimeStamp * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar;
    }

    public static String generateRandomString() {
        SecureRandom random = new SecureRandom();
        // 148 random bits printed in base 32 (digits 0-9 and a-v) give at most 30 characters,
        // because 148 / 5 rounds up to 30. Leading zero bits make the string shorter.
        BigInteger bigInteger = new BigInteger(148, random);
        return bigInteger.toString(32);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as offline.
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;

        return networkInfo != null && networkInfo.isConnected();
    }
}
