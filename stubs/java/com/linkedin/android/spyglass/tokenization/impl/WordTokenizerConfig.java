// Stand-in for Spyglass's WordTokenizerConfig (not served): the WordTokenizer's settings. THRESHOLD = letters needed
// before a token without an explicit char counts; MAX_NUM_KEYWORDS = words a token may span; EXPLICIT_CHARS start a
// mention ("@"); WORD_BREAK_CHARS and LINE_SEPARATOR end words.
package com.linkedin.android.spyglass.tokenization.impl;

public class WordTokenizerConfig {
    public final String LINE_SEPARATOR;
    public final int THRESHOLD;
    public final int MAX_NUM_KEYWORDS;
    public final String EXPLICIT_CHARS;
    public final String WORD_BREAK_CHARS;

    WordTokenizerConfig(String lineSeparator, int threshold, int maxNumKeywords, String explicitChars, String wordBreakChars) {
        LINE_SEPARATOR = lineSeparator;
        THRESHOLD = threshold;
        MAX_NUM_KEYWORDS = maxNumKeywords;
        EXPLICIT_CHARS = explicitChars;
        WORD_BREAK_CHARS = wordBreakChars;
    }

    public static class Builder {
        private String lineSeparator = "\n";
        private int threshold = 4;
        private int maxNumKeywords = 1;
        private String explicitChars = "@";
        private String wordBreakChars = " .";

        public Builder setLineSeparator(String s) { lineSeparator = s == null ? "" : s; return this; }
        public Builder setThreshold(int n) { threshold = n; return this; }
        public Builder setMaxNumKeywords(int n) { maxNumKeywords = n; return this; }
        public Builder setExplicitChars(String s) { explicitChars = s == null ? "" : s; return this; }
        public Builder setWordBreakChars(String s) { wordBreakChars = s == null ? "" : s; return this; }

        public WordTokenizerConfig build() {
            return new WordTokenizerConfig(lineSeparator, threshold, maxNumKeywords, explicitChars, wordBreakChars);
        }
    }
}
