// Stand-in for libphonenumber-android's Phonenumber (not served): its PhoneNumber is the served
// com.googlecode.libphonenumber PhoneNumber.
package io.michaelrocks.libphonenumber.android;

public final class Phonenumber {
    private Phonenumber() {}
    public static class PhoneNumber extends com.google.i18n.phonenumbers.Phonenumber.PhoneNumber {
        public PhoneNumber() {}
    }
}
