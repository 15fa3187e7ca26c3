// Stand-in for Google flexbox's FlexWrap (not served).
package com.google.android.flexbox;

public final class FlexWrap {
    public static final int NOWRAP = 0, WRAP = 1, WRAP_REVERSE = 2;
    private FlexWrap() {}
}
