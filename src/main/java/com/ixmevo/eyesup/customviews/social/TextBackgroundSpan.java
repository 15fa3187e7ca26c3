/*
 * Draws a clickable stretch of text in a given color, either bold at the surrounding size or plain
 * at a fixed small size. When tapped with window focus, it posts the span's text as a MessageEvent
 * on the default EventBus. The constructor resolves the color and the font. The small flag decides
 * which branch updateDrawState takes.
 */
package com.ixmevo.eyesup.customviews.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public final class TextBackgroundSpan extends ClickableSpan {

    private Context context;
    private String text;
    private boolean small;
    private int textColorRes;
    private int textColor;
    private int backgroundColor;
    private boolean underlined;
    private final Typeface typeface;

    /**
     * A bold, full-size span in the link color.
     */
    public TextBackgroundSpan(Context context, String text) {
        this(context, text, R.color.email_blue, false);
    }

    /**
     * textColor is a color resource id; small switches to the reduced, non-bold style.
     */
    public TextBackgroundSpan(Context context, String text, int textColor, boolean small) {
        this.context = context;
        this.text = text;
        this.textColorRes = textColor;
        this.textColor = ContextCompat.getColor(this.context, this.textColorRes);
        this.backgroundColor = ContextCompat.getColor(this.context, R.color.transparent);
        this.underlined = true;
        this.small = small;
        this.typeface = ResourcesCompat.getFont(this.context, R.font.roboto_medium);
    }

    @Override
    public void onClick(View view) {
        if (view != null && view.hasWindowFocus()) {
            EventBus.getDefault().post(new MessageEvent(text));
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void updateDrawState(TextPaint tp) {
        // Neither branch underlines the text. The full-size branch leaves the paint's text size
        // untouched and only fakes bold.
        if (!small) {

            tp.setColor(textColor);
            tp.bgColor = backgroundColor;
            tp.setUnderlineText(false);
            tp.setFakeBoldText(true);

        } else {
            tp.setColor(textColor);
            tp.bgColor = backgroundColor;
            tp.setUnderlineText(false);
            tp.setFakeBoldText(false);
            Resources r = context.getResources();
            // 13 dp is converted to pixels using the display density, e.g. 13 × 2.0 = 26 px on a
            // density 2.0 screen, so the text keeps the same physical size across screens.
            tp.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, r.getDisplayMetrics()));
        }

    }

}
