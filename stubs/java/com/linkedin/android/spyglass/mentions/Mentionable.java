// Stand-in for Spyglass's Mentionable (not served): a suggestion that can be inserted as a mention, with its display and delete modes.
package com.linkedin.android.spyglass.mentions;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

public interface Mentionable extends Suggestible {
    /** How much of the name a mention span shows. */
    enum MentionDisplayMode { FULL, PARTIAL, NONE }

    /** What one backspace into a mention removes: the whole mention, or the name part by part. */
    enum MentionDeleteStyle { FULL_DELETE, PARTIAL_NAME_DELETE }

    String getTextForDisplayMode(MentionDisplayMode mode);

    MentionDeleteStyle getDeleteStyle();
}
