/*
 * Refuses every contextual action mode. onCreateActionMode returns false, so the framework cancels
 * the mode and no copy or paste menu appears for fields using this callback.
 */
package com.ixmevo.eyesup.screens.activities;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public final class NoOpActionModeCallback implements ActionMode.Callback {

   NoOpActionModeCallback() {}

   @Override
   public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return false;
   }

   @Override
   public boolean onCreateActionMode(ActionMode mode, Menu menu) {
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
