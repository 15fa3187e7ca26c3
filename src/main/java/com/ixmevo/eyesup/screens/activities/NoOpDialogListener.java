/*
 * Dialog button listener whose two callbacks only throw on a null tag and take no other action;
 * showError uses it.
 */
package com.ixmevo.eyesup.screens.activities;

import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;

import kotlin.jvm.internal.Intrinsics;

public final class NoOpDialogListener implements AlertDialogFragment.ButtonListener {
    NoOpDialogListener() {}

    @Override
    public void onPositiveClick( String tag) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
    }

    @Override
    public void onNegativeClick( String tag) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
    }
}
