/*
 * Styles a piece of text as a clickable hashtag and reports taps on it through the default
 * EventBus. The constructor resolves the color resource, the transparent background and the font
 * once. updateDrawState then paints with the stored values whenever the text is drawn, so the
 * color setters only show up on the next redraw.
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
import com.ixmevo.eyesup.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public final class HashtagSpan extends ClickableSpan {

    private Context context;
    private String text;
    private int textColor;
    private int textColorRes;
    private int backgroundColor;
    private boolean underlined;

    private final Typeface typeface;

    /**
     * textColor here is a color resource id, resolved to a color value now; setTextColor later
     * takes an already resolved color, not a resource id.
     */
    public HashtagSpan(Context context, String text, int textColor) {
        this.context = context;
        this.text = text;
        this.textColorRes = textColor;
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
        // Taps are ignored while the view lacks window focus; otherwise the span's text is posted
        // as a MessageEvent for the bus subscribers to handle.
        if (view != null && view.hasWindowFocus()) {
            EventBus.getDefault().post(new MessageEvent(text));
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
