// Stand-in for Google flexbox's FlexboxLayoutManager (not served): lays items out in rows, left to
// right, wrapping to a new line when a row is full (FlexDirection.ROW + FlexWrap.WRAP).
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlexboxLayoutManager extends RecyclerView.LayoutManager {
    private int flexDirection = FlexDirection.ROW;
    private int flexWrap = FlexWrap.WRAP;
    private final List<FlexLine> flexLines = new ArrayList<>();

    public FlexboxLayoutManager(Context context) {}

    public int getFlexDirection() { return flexDirection; }
    public void setFlexDirection(int flexDirection) { this.flexDirection = flexDirection; requestLayout(); }
    public int getFlexWrap() { return flexWrap; }
    public void setFlexWrap(int flexWrap) { this.flexWrap = flexWrap; requestLayout(); }
    /** The rows of the last layout pass. */
    public List<FlexLine> getFlexLines() { return flexLines; }

    @Override public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Lays out left-to-right rows whatever flexDirection holds, and places every item at once with
     * no recycling or scrolling, unlike the library's manager.
     */
    @Override public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        flexLines.clear();
        FlexLine line = null;
        int left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        int x = left, y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = getDecoratedMeasuredWidth(child), h = getDecoratedMeasuredHeight(child);
            if (flexWrap != FlexWrap.NOWRAP && x > left && x + w > right) { x = left; y += lineHeight; lineHeight = 0; line = null; }
            if (line == null) { line = new FlexLine(); flexLines.add(line); }
            line.mItemCount++;
            layoutDecoratedWithMargins(child, x, y, x + w, y + h);
            x += w; lineHeight = Math.max(lineHeight, h);
        }
    }
}
