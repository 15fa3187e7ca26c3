/*
 * Implements the alert dialog's button listener by ignoring both positive and negative clicks,
 * whatever tag they carry.
 */
package com.ixmevo.eyesup.screens.activities

import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment

class DialogCallbackListener : AlertDialogFragment.ButtonListener {
    override fun onPositiveClick(tag: String) {
        // Do nothing
    }

    override fun onNegativeClick(tag: String) {
        // Do nothing
    }
}
