// Stand-in for Spyglass's OnSuggestionsVisibilityChangeListener (not served): told when the suggestions list opens and closes.
package com.linkedin.android.spyglass.suggestions.interfaces;

public interface OnSuggestionsVisibilityChangeListener {
    void onSuggestionsDisplayed();

    void onSuggestionsHidden();
}
