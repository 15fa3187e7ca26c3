// Stand-in for libphonenumber-android's PhoneNumberUtil (not served): delegates to the served
// com.googlecode.libphonenumber:libphonenumber (same metadata, loaded from its jar).
package io.michaelrocks.libphonenumber.android;

import android.content.Context;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;

public class PhoneNumberUtil {
    private static PhoneNumberUtil instance;
    private final com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
    private PhoneNumberUtil() {}

    public static synchronized PhoneNumberUtil createInstance(Context context) {
        if (instance == null) instance = new PhoneNumberUtil();
        return instance;
    }

    public Phonenumber.PhoneNumber parse(CharSequence number, String defaultRegion) throws NumberParseException {
        try {
            Phonenumber.PhoneNumber out = new Phonenumber.PhoneNumber();
            util.parse(number, defaultRegion, out);
            return out;
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            throw new NumberParseException(e);
        }
    }

    public String format(Phonenumber.PhoneNumber number, PhoneNumberFormat format) { return util.format(number, format); }
    public PhoneNumberType getNumberType(Phonenumber.PhoneNumber number) { return util.getNumberType(number); }
    public boolean isValidNumber(Phonenumber.PhoneNumber number) { return util.isValidNumber(number); }
    public String getRegionCodeForCountryCode(int countryCallingCode) { return util.getRegionCodeForCountryCode(countryCallingCode); }
    public String getRegionCodeForNumber(Phonenumber.PhoneNumber number) { return util.getRegionCodeForNumber(number); }
    public int getCountryCodeForRegion(String regionCode) { return util.getCountryCodeForRegion(regionCode); }
}
