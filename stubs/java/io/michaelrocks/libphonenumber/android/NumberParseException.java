// Stand-in for libphonenumber-android's NumberParseException (not served): wraps the served library's.
package io.michaelrocks.libphonenumber.android;

public class NumberParseException extends Exception {
    public NumberParseException(com.google.i18n.phonenumbers.NumberParseException cause) { super(cause.getMessage(), cause); }
}
