// Stand-in for Spyglass's TokenSource (not served): where the token currently being typed can be read.
package com.linkedin.android.spyglass.tokenization.interfaces;

public interface TokenSource {
    String getCurrentTokenString();
}
