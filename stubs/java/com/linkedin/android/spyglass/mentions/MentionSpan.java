// Stand-in for Spyglass's MentionSpan (not served): the span over a mention's text in an editable; it holds the
// Mentionable, its display mode (the text shown) and a selected state, and paints itself in the config's colours.
package com.linkedin.android.spyglass.mentions;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class MentionSpan extends ClickableSpan {
    private final Mentionable mention;
    private final MentionSpanConfig config;
    private Mentionable.MentionDisplayMode displayMode = Mentionable.MentionDisplayMode.FULL;
    private boolean selected;

    public MentionSpan(Mentionable mention) {
        this(mention, new MentionSpanConfig.Builder().build());
    }

    public MentionSpan(Mentionable mention, MentionSpanConfig config) {
        this.mention = mention;
        this.config = config;
    }

    public Mentionable getMention() { return mention; }

    public Mentionable.MentionDisplayMode getDisplayMode() { return displayMode; }

    public void setDisplayMode(Mentionable.MentionDisplayMode mode) { displayMode = mode; }

    /** The text this span covers in its current display mode. */
    public String getDisplayString() { return mention.getTextForDisplayMode(displayMode); }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    /** A tap selects the mention (a second tap clears it), so the next delete acts on it. */
    @Override
    public void onClick(View widget) {
        selected = !selected;
        widget.invalidate();
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(selected ? config.SELECTED_TEXT_COLOR : config.NORMAL_TEXT_COLOR);
        tp.bgColor = selected ? config.SELECTED_TEXT_BACKGROUND_COLOR : config.NORMAL_TEXT_BACKGROUND_COLOR;
        tp.setUnderlineText(false);
    }
}
