// Stand-in for Spyglass's Suggestible (com.linkedin.android.spyglass, not served): an item that can be offered as a suggestion.
package com.linkedin.android.spyglass.suggestions.interfaces;

import android.os.Parcelable;

public interface Suggestible extends Parcelable {
    /** The text a suggestion row shows and the mention text for the current display mode. */
    String getSuggestiblePrimaryText();
}
