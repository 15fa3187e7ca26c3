/*
 * A CardView whose background colour follows its pressed state, recomputed every time the view's
 * drawable state changes; the three constructors only pass their arguments on to CardView.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.ixmevo.eyesup.R;

public final class SelectableCardView extends CardView {
    // A pressed card takes the ripple colour, otherwise the translucent white one.
    @Override
    protected void drawableStateChanged() {
        // The super call runs first so CardView keeps its own state handling before the colour is
        // replaced.
        super.drawableStateChanged();
        setCardBackgroundColor(ContextCompat.getColor(getContext(),
                isPressed() ? R.color.ripple_color : R.color.white_opacity_80));
    }


    public SelectableCardView(Context context) {
        super(context);
    }

    public SelectableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
