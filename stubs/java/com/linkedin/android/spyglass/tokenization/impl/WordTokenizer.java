// Stand-in for Spyglass's WordTokenizer (not served): finds the mention token under the cursor. A token that starts
// with an explicit char ("@ann", the char at the text's start or after a word break) is explicit and may span up to
// MAX_NUM_KEYWORDS words; otherwise the token is the last words before the cursor and counts once it has THRESHOLD
// letters or digits. The search never crosses a mention span already in the text nor a line separator.
package com.linkedin.android.spyglass.tokenization.impl;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.tokenization.interfaces.Tokenizer;

public class WordTokenizer implements Tokenizer {
    protected final WordTokenizerConfig config;

    public WordTokenizer() {
        this(new WordTokenizerConfig.Builder().build());
    }

    public WordTokenizer(WordTokenizerConfig config) {
        this.config = config;
    }

    @Override
    public int findTokenStart(Spanned text, int cursor) {
        cursor = clamp(text, cursor);
        int start = getSearchStartIndex(text, cursor);
        if (isExplicit(text, cursor)) {
            for (int i = cursor - 1; i >= start; i--) {
                if (isExplicitChar(text.charAt(i)) && (i == 0 || isWordBreakingChar(text.charAt(i - 1)))) return i;
            }
            return -1;
        }
        int i = cursor;
        while (i > start && !isWordBreakingChar(text.charAt(i - 1))) i--;
        for (int words = 1; words < maxWords() && i > start; words++) {
            int j = i;
            while (j > start && isWordBreakingChar(text.charAt(j - 1))) j--;
            if (j == start) break;
            while (j > start && !isWordBreakingChar(text.charAt(j - 1))) j--;
            i = j;
        }
        return i;
    }

    @Override
    public int findTokenEnd(Spanned text, int cursor) {
        cursor = clamp(text, cursor);
        int end = getSearchEndIndex(text, cursor);
        int i = cursor;
        while (i < end && !isWordBreakingChar(text.charAt(i))) i++;
        return i;
    }

    @Override
    public boolean isValidMention(Spanned text, int start, int end) {
        if (start < 0 || end > text.length() || start >= end) return false;
        CharSequence token = text.subSequence(start, end);
        int threshold = config.THRESHOLD;
        if (containsExplicitChar(token)) {
            if (!isExplicitChar(token.charAt(0)) || !hasWordBreakingCharBeforeExplicitChar(text, end)) return false;
            return token.length() == 1 || Character.isLetterOrDigit(token.charAt(1));
        }
        if (token.length() < threshold) return false;
        if (!containsWordBreakingChar(token)) return onlyLettersOrDigits(token, threshold, 0);
        return onlyLettersOrDigits(token, threshold, 0)
                || onlyLettersOrDigits(token, threshold, token.length() - threshold);
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        return text;
    }

    @Override
    public boolean isExplicitChar(char c) {
        return c != 0 && config.EXPLICIT_CHARS.indexOf(c) >= 0;
    }

    @Override
    public boolean isWordBreakingChar(char c) {
        return config.WORD_BREAK_CHARS.indexOf(c) >= 0 || config.LINE_SEPARATOR.indexOf(c) >= 0;
    }

    /** Whether the token ending at the cursor starts with an explicit char. */
    public boolean isExplicit(CharSequence text, int cursor) {
        return getExplicitChar(text, cursor) != 0;
    }

    /** The explicit char that starts the token ending at the cursor, or 0. */
    public char getExplicitChar(CharSequence text, int cursor) {
        if (cursor < 0 || cursor > text.length()) return 0;
        Spanned spanned = text instanceof Spanned ? (Spanned) text : new SpannableStringBuilder(text);
        int start = getSearchStartIndex(spanned, cursor);
        int words = 1;
        for (int i = cursor - 1; i >= start; i--) {
            char c = text.charAt(i);
            if (isExplicitChar(c)) return i == 0 || isWordBreakingChar(text.charAt(i - 1)) ? c : 0;
            if (isWordBreakingChar(c) && ++words > maxWords()) return 0;
        }
        return 0;
    }

    public boolean containsExplicitChar(CharSequence input) {
        for (int i = 0; i < input.length(); i++) if (isExplicitChar(input.charAt(i))) return true;
        return false;
    }

    public boolean containsWordBreakingChar(CharSequence input) {
        for (int i = 0; i < input.length(); i++) if (isWordBreakingChar(input.charAt(i))) return true;
        return false;
    }

    /** Whether the numCharsToCheck chars from start are all letters or digits (false if the input is too short). */
    protected boolean onlyLettersOrDigits(CharSequence input, int numCharsToCheck, int start) {
        if (start < 0 || start + numCharsToCheck > input.length()) return false;
        for (int i = start; i < start + numCharsToCheck; i++) {
            if (!Character.isLetterOrDigit(input.charAt(i))) return false;
        }
        return true;
    }

    /** Whether the nearest explicit char before the cursor opens the text or follows a word break. */
    protected boolean hasWordBreakingCharBeforeExplicitChar(Spanned text, int cursor) {
        cursor = clamp(text, cursor);
        for (int i = cursor - 1; i >= getSearchStartIndex(text, cursor); i--) {
            if (isExplicitChar(text.charAt(i))) return i == 0 || isWordBreakingChar(text.charAt(i - 1));
        }
        return false;
    }

    /** First index a token ending at the cursor may use: after the last mention span and line separator before it. */
    protected int getSearchStartIndex(Spanned text, int cursor) {
        cursor = clamp(text, cursor);
        int start = 0;
        for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) {
            int end = text.getSpanEnd(span);
            if (end <= cursor && end > start) start = end;
        }
        String sep = config.LINE_SEPARATOR;
        if (!sep.isEmpty() && cursor >= sep.length()) {
            int at = text.toString().lastIndexOf(sep, cursor - sep.length());
            if (at >= 0) start = Math.max(start, at + sep.length());
        }
        return start;
    }

    /** Index a token from the cursor on must stop at: the next mention span or line separator, else the text's end. */
    protected int getSearchEndIndex(Spanned text, int cursor) {
        cursor = clamp(text, cursor);
        int end = text.length();
        for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) {
            int spanStart = text.getSpanStart(span);
            if (spanStart >= cursor && spanStart < end) end = spanStart;
        }
        String sep = config.LINE_SEPARATOR;
        if (!sep.isEmpty()) {
            int at = text.toString().indexOf(sep, cursor);
            if (at >= 0) end = Math.min(end, at);
        }
        return end;
    }

    private int maxWords() {
        return Math.max(1, config.MAX_NUM_KEYWORDS);
    }

    private static int clamp(CharSequence text, int cursor) {
        return Math.max(0, Math.min(cursor, text.length()));
    }
}
