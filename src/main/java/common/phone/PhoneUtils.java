/*
 * Normalises typed phone numbers with libphonenumber: getPhoneDigits reduces a number to national
 * digits for matching, and getDialNumber turns it into E.164 form for dialling.
 */
package common.phone;

import android.content.Context;

import app.util.AppUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Phone numbers for chat links, search terms and the dialer.
 */
public class PhoneUtils {

    /**
     * The national digits of a number ("+91 98450-12345" gives "9845012345"). A number without a
     * leading plus keeps its digits as given. Null when there are no digits.
     */
    public static String getPhoneDigits(String number) {
        if (number == null) {
            return null;
        }
        // Every non-digit goes first, so a number with no plus such as "098450 12345" comes back
        // as "09845012345", leading zero kept.
        String digits = number.replaceAll("[^0-9]", "");
        if (number.trim().startsWith("+")) {
            // With a plus, parsing drops the country code; if parsing fails, the stripped digits
            // are kept with the country code still in them.
            try {
                Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(number, null);
                digits = PhoneNumberUtil.getInstance().getNationalSignificantNumber(phoneNumber);
            } catch (NumberParseException ignored) {}
        }
        return digits.isEmpty() ? null : digits;
    }

    /**
     * The number in international form ("+919845012345"), read in the logged-in user's region when
     * it has no country code. Null when it does not parse.
     */
    public static String getDialNumber(String number, Context context) {
        if (number == null) {
            return null;
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // A leading plus overrides the region; without one the region supplies the country
            // code, and input that parse cannot read throws and gives null.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, AppUtils.getCountryCode(context));
            return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
