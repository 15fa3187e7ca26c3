/*
 * Finds the span of text near the cursor that mention suggestions treat as a query. It extends
 * WordTokenizer with '@' as the only explicit character, the delimiters plus the line separator as
 * word breaks, and a threshold of -1. findTokenStart and findTokenEnd bound the token, and
 * getExplicitChar reports whether an '@' leads it. isValidMention decides whether the bounded span
 * should be looked up. findTokenStart relies on findMentionStart to locate the '@' before the
 * cursor.
 */
package com.ixmevo.eyesup.utils.mention;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;

import kotlin.jvm.internal.Intrinsics;

public final class MentionTokenizer extends WordTokenizer {
    public MentionTokenizer() {
        super((new WordTokenizerConfig.Builder()).setThreshold(-1).setWordBreakChars(MentionDelimiters.getDelimiters() + System.getProperty("line.separator")).build());
    }

    /**
     * For an explicit token, returns 0 when the character before the '@' is a letter or digit, as
     * in name@host. Otherwise it returns the index of the '@' if that index lies within the search
     * range, and -1 if not. When findMentionStart gives 0, the loop checks only index 0.
     */
    @Override
    public int findTokenStart(Spanned text, int cursor) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        int start = getSearchStartIndex(text, cursor);
        CharSequence s = (CharSequence)text;
        if (this.isExplicit(s, cursor)) {
            int mentionStart = findMentionStart(s, cursor);
            if (mentionStart > 0 && Character.isLetterOrDigit(text.charAt(mentionStart - 1))) {
                return 0;
            }

            int i;
            for(i = mentionStart; i >= start; --i) {
                if (this.isExplicitChar(text.charAt(i))) {
                    return i;
                }
            }

            return -1;
        } else {
            int end;
            // Moves back from the cursor to start or to just past the nearest word-breaking character.
            // It then moves forward over any run of such characters or '@', never past the cursor.
            for(end = cursor; end > start && !this.isWordBreakingChar(text.charAt(end - 1)); --end) {
                ;
            }

            while(end < cursor && (this.isWordBreakingChar(text.charAt(end)) || this.isExplicitChar(text.charAt(end)))) {
                ++end;
            }

            // For "hi bob" with the cursor at 6, the backward scan stops at 3, just after the
            // space, and 3 is returned.
            return end;
        }
    }

    @Override
    public boolean isExplicitChar(char text) {
        int i = 0;

        for(int length = "@".length(); i < length; ++i) {
            if (text == "@".charAt(i)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isValidMention(Spanned text, int start, int end) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        CharSequence sequence = text.subSequence(start, end);
        if (TextUtils.isEmpty(sequence)) {
            return false;
        } else {
            boolean pastDelimiter = this.containsWordBreakingChar(sequence);
            boolean containsMention = this.containsExplicitChar(sequence);
            if (!pastDelimiter && containsMention) {
                // When the sequence holds no word-breaking character and it contains an '@', it is valid only if it
                // begins with '@'.
                return !this.isExplicitChar(sequence.charAt(0)) ? false : true;
            }
            // Sequences shorter than four characters are only valid when they start with the mention character
            if (sequence.length() >= 4) {
                if (!pastDelimiter) {
                    // With no word break and no '@', the span is judged only by
                    // onlyLettersOrDigits over its first four characters.
                    return this.onlyLettersOrDigits(sequence, 4, 0);
                }
                if (containsMention) {
                    // With both a break and an '@', the span must start with '@' followed by a
                    // letter or digit, as in "@ab cd". The inherited check on the text before end
                    // must also pass.
                    return this.hasWordBreakingCharBeforeExplicitChar(text, end) && this.isExplicitChar(sequence.charAt(0)) && Character.isLetterOrDigit(sequence.charAt(1));
                }
                // With a break but no '@', the span passes if either its first or its last four
                // characters satisfy onlyLettersOrDigits.
                boolean atStart = this.onlyLettersOrDigits(sequence, 4, 0);
                boolean atEnd = this.onlyLettersOrDigits(sequence, 4, sequence.length() - 4);
                return atStart || atEnd;
            }
            return false;
        }

    }

    @Override
    public boolean containsExplicitChar(CharSequence input) {
        Intrinsics.checkParameterIsNotNull(input, "input");
        if (!TextUtils.isEmpty(input)) {
            int i = 0;

            for (int length = input.length(); i < length; ++i) {
                if (this.isExplicitChar(input.charAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public char getExplicitChar(CharSequence text, int cursor) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        if (cursor < 0 || cursor > text.length()) {
            return 0;
        }
        // Wrapping the text in a SpannableStringBuilder lets a plain CharSequence be passed to the
        // base method, which needs a Spanned.
        int start = getSearchStartIndex((Spanned)((new SpannableStringBuilder(text))), cursor);

        // Scanning stops at the first word-breaking character, so an '@' before it is not seen.
        for(int i = cursor - 1; i >= start; --i) {
            char candidate = text.charAt(i);
            if (this.isExplicitChar(candidate)) {
                return candidate;
            }
            if (this.isWordBreakingChar(candidate)) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int findTokenEnd(Spanned text, int start) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        int end = this.getSearchEndIndex(text, start);

        // Advances start to the first '@' or word-breaking character, stopping at the search end index. A
        // negative start is returned unchanged.
        while(start >= 0 && start < end && !this.isWordBreakingChar(text.charAt(start)) && text.charAt(start) != '@') {
            ++start;
        }
        return start;
    }

    /**
     * Runs the same backward scan as getExplicitChar but returns the index of the '@'. It returns
     * 0 when no '@' is found, when a word break comes first, when the cursor is out of range, and
     * when the '@' is at index 0, so the value alone cannot tell these cases apart.
     */
    public final int findMentionStart(CharSequence text, int cursor) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        if (cursor >= 0 && cursor <= text.length()) {
            int start = getSearchStartIndex((Spanned)(new SpannableStringBuilder(text)), cursor);

            for(int i = cursor - 1; i >= start; --i) {
                char candidate = text.charAt(i);
                if (this.isExplicitChar(candidate)) {
                    return i;
                }

                if (this.isWordBreakingChar(candidate)) {
                    return 0;
                }
            }

            return 0;
        } else {
            return 0;
        }
    }
}
