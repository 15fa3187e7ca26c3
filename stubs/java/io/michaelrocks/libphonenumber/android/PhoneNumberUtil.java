// Stand-in for libphonenumber-android's PhoneNumberUtil (not served): delegates to the served
// com.googlecode.libphonenumber:libphonenumber (same metadata, loaded from its jar).
package io.michaelrocks.libphonenumber.android;

import android.content.Context;

public class PhoneNumberUtil {
    private static PhoneNumberUtil instance;
    private final com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
    private PhoneNumberUtil() {}

    /** The served library's PhoneNumberFormat, constant for constant. */
    public enum PhoneNumberFormat { E164, INTERNATIONAL, NATIONAL, RFC3966 }

    /** The served library's PhoneNumberType, constant for constant. */
    public enum PhoneNumberType {
        FIXED_LINE, MOBILE, FIXED_LINE_OR_MOBILE, TOLL_FREE, PREMIUM_RATE, SHARED_COST, VOIP,
        PERSONAL_NUMBER, PAGER, UAN, VOICEMAIL, UNKNOWN
    }

    /**
     * The context is ignored and one shared instance is cached, whereas libphonenumber-android's
     * createInstance builds a new instance on each call that loads metadata through the context's
     * assets.
     */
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

    public String format(Phonenumber.PhoneNumber number, PhoneNumberFormat format) {
        return util.format(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.valueOf(format.name()));
    }
    public PhoneNumberType getNumberType(Phonenumber.PhoneNumber number) {
        return PhoneNumberType.valueOf(util.getNumberType(number).name());
    }
    public boolean isValidNumber(Phonenumber.PhoneNumber number) { return util.isValidNumber(number); }
    public String getRegionCodeForCountryCode(int countryCallingCode) { return util.getRegionCodeForCountryCode(countryCallingCode); }
    public String getRegionCodeForNumber(Phonenumber.PhoneNumber number) { return util.getRegionCodeForNumber(number); }
    public int getCountryCodeForRegion(String regionCode) { return util.getCountryCodeForRegion(regionCode); }
}
