/*
 * Gives every RecyclerView item the same inset on all four sides, so neighbouring items end up
 * twice the spacing apart.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Set after super, so these values replace whatever the base class wrote.
        outRect.set(this.spacing, this.spacing, this.spacing, this.spacing);
    }


    public SpacingItemDecoration(int spacing) {
        super();
        this.spacing = spacing;
    }

    /**
     * Converts a dimension resource to whole pixels for the current screen density, for example
     * 8dp at density 2 gives 16.
     */
    public SpacingItemDecoration(Context context, int dimensRes) {
        this(context.getResources().getDimensionPixelSize(dimensRes));
    }
}
