// Stand-in for Google flexbox's FlexDirection (not served).
package com.google.android.flexbox;

public final class FlexDirection {
    public static final int ROW = 0, ROW_REVERSE = 1, COLUMN = 2, COLUMN_REVERSE = 3;
    private FlexDirection() {}
}
