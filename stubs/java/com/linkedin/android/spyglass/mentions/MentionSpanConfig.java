// Stand-in for Spyglass's MentionSpanConfig (not served): the colours of a mention span, normal and selected.
package com.linkedin.android.spyglass.mentions;

import android.graphics.Color;

public class MentionSpanConfig {
    public final int NORMAL_TEXT_COLOR;
    public final int NORMAL_TEXT_BACKGROUND_COLOR;
    public final int SELECTED_TEXT_COLOR;
    public final int SELECTED_TEXT_BACKGROUND_COLOR;

    MentionSpanConfig(int normalText, int normalBackground, int selectedText, int selectedBackground) {
        NORMAL_TEXT_COLOR = normalText;
        NORMAL_TEXT_BACKGROUND_COLOR = normalBackground;
        SELECTED_TEXT_COLOR = selectedText;
        SELECTED_TEXT_BACKGROUND_COLOR = selectedBackground;
    }

    public static class Builder {
        private int normalText = Color.parseColor("#00a0dc");
        private int normalBackground = Color.TRANSPARENT;
        private int selectedText = Color.WHITE;
        private int selectedBackground = Color.parseColor("#0077b5");

        public Builder setMentionTextColor(int color) { normalText = color; return this; }
        public Builder setMentionTextBackgroundColor(int color) { normalBackground = color; return this; }
        public Builder setSelectedMentionTextColor(int color) { selectedText = color; return this; }
        public Builder setSelectedMentionTextBackgroundColor(int color) { selectedBackground = color; return this; }

        public MentionSpanConfig build() {
            return new MentionSpanConfig(normalText, normalBackground, selectedText, selectedBackground);
        }
    }
}
