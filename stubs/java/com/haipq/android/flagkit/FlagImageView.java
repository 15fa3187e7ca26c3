// Stand-in for flag-kit's FlagImageView (not served): shows the country code as the flag (regional-indicator emoji).
package com.haipq.android.flagkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView showing regional-indicator emoji, not the library's ImageView drawing bundled flag
 * images.
 */
public class FlagImageView extends TextView {
    private String countryCode = "";
    public FlagImageView(Context context) { super(context); }
    public FlagImageView(Context context, AttributeSet attrs) { super(context, attrs); }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String code) {
        countryCode = code == null ? "" : code.toUpperCase(java.util.Locale.US);
        StringBuilder flag = new StringBuilder();
        if (countryCode.length() == 2 && Character.isLetter(countryCode.charAt(0)) && Character.isLetter(countryCode.charAt(1)))
            for (char c : countryCode.toCharArray()) flag.appendCodePoint(0x1F1E6 + (c - 'A'));
        else flag.append(countryCode);
        setText(flag);
        setContentDescription(countryCode);
    }
}
