/*
 * Renders a web link inside text and, when built as clickable, opens the link with its title
 * through openWebPage on tap. updateDrawState styles the paint in two passes. The color argument
 * first picks a base style, then the mode string may override it. Only the chatMessage, dialog and
 * searched modes change anything; any other mode keeps the base style.
 */
package com.ixmevo.eyesup.customviews.social;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.utils.format.IntentsKt;

import kotlin.text.StringsKt;

public final class LinkSpan extends ClickableSpan {
    private String link;
    private String title;
    private final Integer color;
    private final String mode;
    private Context context;
    private final Typeface regularTypeface;
    private final Typeface mediumTypeface;
    private boolean clickable;

    /**
     * A null color gives an underlined, fake-bold, medium-weight base style. A non-null color is a
     * resolved color value applied directly to the paint, with a plain regular-weight style.
     */
    public LinkSpan(Context context, String link, String title, Integer color, String mode, boolean clickable) {
        this.context = context;
        this.link = link;
        this.title = title;
        this.color = color;
        this.mode = mode;
        this.clickable = clickable;
        regularTypeface = ResourcesCompat.getFont(context, R.font.roboto_regular);
        mediumTypeface = ResourcesCompat.getFont(context, R.font.roboto_medium);

    }

    @Override
    public void onClick(View view) {
        if (clickable) {
            IntentsKt.openWebPage(context, link, title);
        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        Typeface typeface;

        if (color != null) {
            tp.setColor(color);
            tp.setUnderlineText(false);
            tp.setFakeBoldText(false);
            typeface = regularTypeface;
        } else {
            tp.setUnderlineText(true);
            tp.setFakeBoldText(true);
            typeface = mediumTypeface;
        }
        tp.setTypeface(typeface);

        // Styling overrides depending on where the link is shown
        if (StringsKt.equals(mode, "chatMessage", false)) {
            tp.setUnderlineText(true);
            tp.setFakeBoldText(true);
        } else if (StringsKt.equals(mode, "dialog", false) && color != null) {
            tp.setColor(color);
            tp.setUnderlineText(false);
            tp.setFakeBoldText(true);
            typeface = mediumTypeface;
        } else if (StringsKt.equals(mode, "searched", false)) {
            tp.setFakeBoldText(false);
            tp.setUnderlineText(false);
            typeface = regularTypeface;
        } else
            return;
        tp.setTypeface(typeface);
    }
}
