/*
 * Styles a tag in text and, on tap, opens the posts for that text through openHashtagPosts. The
 * constructor resolves the colors and the font once. updateDrawState reapplies the stored color,
 * the background (transparent by default), the underline and the medium font on every draw.
 */
package com.ixmevo.eyesup.customviews.social;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.utils.format.IntentsKt;

public final class TagSpan extends ClickableSpan {

    private Context context;
    private String text;
    private int textColor;
    private int textColorRes;
    private int backgroundColor;
    private boolean underlined;
    private boolean clickable;
    private final Typeface typeface;

    /**
     * textColor is a color resource id resolved here; setTextColor instead takes an already
     * resolved color value.
     */
    public TagSpan(Context context, String text, int textColor, boolean clickable) {
        this.context = context;
        this.text = text;
        this.textColorRes = textColor;
        this.clickable = clickable;
        this.textColor = ContextCompat.getColor(this.context, this.textColorRes);
        this.backgroundColor = ContextCompat.getColor(this.context, R.color.transparent);
        this.underlined = true;
        this.typeface = ResourcesCompat.getFont(this.context, R.font.roboto_medium);
    }

    public final String getText() {
        return text;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onClick(View view) {
        // Requiring window focus drops taps that arrive while another window, such as a dialog,
        // holds focus. A non-clickable span draws the same way but does nothing when tapped.
        if (view != null && view.hasWindowFocus() && clickable) {

            IntentsKt.openHashtagPosts(context, text);

        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(textColor);
        tp.bgColor = backgroundColor;
        tp.setUnderlineText(underlined);
        if (typeface != null) tp.setTypeface(typeface);
    }

}
