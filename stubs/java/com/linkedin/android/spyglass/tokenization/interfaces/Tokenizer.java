// Stand-in for Spyglass's Tokenizer (not served): finds the mention token around the cursor and judges it.
package com.linkedin.android.spyglass.tokenization.interfaces;

import android.text.Spanned;

public interface Tokenizer {
    /** Start of the token that ends at the cursor, or -1 if there is none. */
    int findTokenStart(Spanned text, int cursor);

    /** End of the token that contains the cursor. */
    int findTokenEnd(Spanned text, int cursor);

    boolean isValidMention(Spanned text, int start, int end);

    CharSequence terminateToken(CharSequence text);

    boolean isExplicitChar(char c);

    boolean isWordBreakingChar(char c);
}
