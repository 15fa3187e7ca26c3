package com.ixmevo.eyesup.customviews.animators;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The lists' item animator: rows fade and slide in and out, and a row that only changes (a like,
 * a status) is rebound in place without the cross-fade, so it does not flicker.
 */
public class CommentItemAnimator extends DefaultItemAnimator {

    public CommentItemAnimator() {
        setSupportsChangeAnimations(false);
        setDuration(200);
    }

    /** One duration for adding, removing, moving and changing rows. */
    public void setDuration(long duration) {
        setAddDuration(duration);
        setRemoveDuration(duration);
        setMoveDuration(duration);
        setChangeDuration(duration);
    }
}
