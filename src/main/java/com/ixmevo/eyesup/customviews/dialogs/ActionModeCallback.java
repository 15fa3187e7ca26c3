/*
 * Returns false from both creating and preparing a text-selection action mode, so the mode never
 * starts and no menu items are ever shown.
 */
package com.ixmevo.eyesup.customviews.dialogs;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

// Suppresses the text selection menu so the password cannot be copied or pasted.
public final class ActionModeCallback implements ActionMode.Callback {

    /**
     * Package-private, so only classes in this package, such as PasswordDialog, can create it.
     */
    ActionModeCallback() {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }
}
