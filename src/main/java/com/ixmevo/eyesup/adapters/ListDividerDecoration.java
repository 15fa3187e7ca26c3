/*
 * Item decoration that paints a drawable line beneath every child currently laid out in a
 * RecyclerView, spanning the list's width inside its horizontal padding.
 */
package com.ixmevo.eyesup.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixmevo.eyesup.R;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public ListDividerDecoration(Context context) {
        // Loaded once; the same drawable is given new bounds and drawn for each child.
        divider = context.getResources().getDrawable(R.drawable.shape_list_item_decor);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Top is the child's bottom plus its bottom margin, and the line's height is the
            // drawable's intrinsic height. getItemOffsets is not overridden, so no extra room is
            // reserved for the line.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
