// Stand-in for Google flexbox's FlexLine (not served): one laid-out row of FlexboxLayoutManager.
package com.google.android.flexbox;

public class FlexLine {
    int mItemCount;

    public int getItemCount() { return mItemCount; }
}
