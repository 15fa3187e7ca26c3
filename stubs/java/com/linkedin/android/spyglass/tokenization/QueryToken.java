// Stand-in for Spyglass's QueryToken (not served): the text being typed as a mention ("@ann") and its explicit char.
package com.linkedin.android.spyglass.tokenization;

import java.io.Serializable;

public class QueryToken implements Serializable {
    private final String tokenString;
    private final char explicitChar;

    public QueryToken(String tokenString) {
        this(tokenString, (char) 0);
    }

    public QueryToken(String tokenString, char explicitChar) {
        this.tokenString = tokenString == null ? "" : tokenString;
        this.explicitChar = explicitChar;
    }

    /** The token as typed, explicit char included ("@ann"). */
    public String getTokenString() { return tokenString; }

    /** The words to search for: the token without its leading explicit char ("ann"). */
    public String getKeywords() {
        return isExplicit() && !tokenString.isEmpty() && tokenString.charAt(0) == explicitChar
                ? tokenString.substring(1) : tokenString;
    }

    public char getExplicitChar() { return explicitChar; }

    public boolean isExplicit() { return explicitChar != 0; }

    @Override public boolean equals(Object o) {
        return o instanceof QueryToken && ((QueryToken) o).tokenString.equals(tokenString)
                && ((QueryToken) o).explicitChar == explicitChar;
    }

    @Override public int hashCode() { return tokenString.hashCode() * 31 + explicitChar; }

    @Override public String toString() { return tokenString; }
}
