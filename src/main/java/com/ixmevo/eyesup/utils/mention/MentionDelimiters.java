/*
 * Holds the characters that end a mention word: space, period and '#'.
 */
package com.ixmevo.eyesup.utils.mention;

public final class MentionDelimiters {
    private static String delimiters = " .#";

    public static final String getDelimiters() {
        return delimiters;
    }
}
