// Stand-in for Spyglass's MentionsEditable (not served): an editable text that lists the mention spans it holds.
package com.linkedin.android.spyglass.mentions;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MentionsEditable extends SpannableStringBuilder {
    public MentionsEditable(CharSequence text) {
        super(text);
    }

    /** The mention spans in text order. */
    public List<MentionSpan> getMentionSpans() {
        MentionSpan[] spans = getSpans(0, length(), MentionSpan.class);
        Arrays.sort(spans, (a, b) -> Integer.compare(getSpanStart(a), getSpanStart(b)));
        return new ArrayList<>(Arrays.asList(spans));
    }
}
