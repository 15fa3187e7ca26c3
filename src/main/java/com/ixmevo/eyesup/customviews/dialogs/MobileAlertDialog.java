/*
 * Shows a confirmation dialog with positive and negative buttons and a tick box. Ticking the box
 * and then pressing positive stores "network_can_upload_mobile" as true in PreferenceStore.
 * onCreateDialog prepares a bare, transparent window, onCreateView inflates the layout and wires
 * every control to one shared click listener, and onStart fixes the window width. The listener set
 * through setListener is told which button was pressed before the dialog dismisses itself. The
 * showing flag, set in show and cleared in onDismiss, blocks a second show until the first is
 * dismissed.
 */
package com.ixmevo.eyesup.customviews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.preferences.PreferenceStore;

import java.util.HashMap;

public final class MobileAlertDialog extends DialogFragment {

    /**
     * One listener serves all four views and dispatches on view id; clicks from any other id fall
     * to the default branch and do nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.dialogMessageSubText:
                case R.id.tickButton:
                    // Both the checkbox and its caption toggle the "don't ask again" state
                    MobileAlertDialog.this.ticked = !MobileAlertDialog.this.ticked;
                    // If the layout had no tick view, the state still flips but no image is
                    // updated.
                    ImageView tick = MobileAlertDialog.this.tickView;
                    if (tick != null) {
                        int imageRes;
                        if (MobileAlertDialog.this.ticked) {
                            imageRes = R.drawable.active_checkbox;
                        } else {
                            imageRes = R.drawable.inactive_checkbox;
                        }

                        tick.setImageResource(imageRes);
                        return;
                    }
                    return;
                case R.id.positiveButton:
                    // The preference is written only on a positive press while ticked, and only
                    // ever as true; ticking and then pressing negative stores nothing.
                    if (MobileAlertDialog.this.ticked) {
                        PreferenceStore preferences = PreferenceStore.INSTANCE;
                        Context context = MobileAlertDialog.this.requireContext();
                        preferences.putBoolean(context, "network_can_upload_mobile", true);
                    }
                    MobileAlertDialog.ButtonListener listener = MobileAlertDialog.this.listener;
                    if (listener != null) {
                        // The tag given to show is passed back, so one listener shared by several
                        // dialogs can tell which one was confirmed.
                        listener.onPositiveButtonClicked(MobileAlertDialog.this.getTag());
                    }
                    // Dismissing with state loss allowed keeps a click from failing when it
                    // arrives after the host has saved its state.
                    MobileAlertDialog.this.dismissAllowingStateLoss();
                    return;
                case R.id.negativeButton:
                    // Without a listener the negative button still dismisses the dialog.
                    MobileAlertDialog.ButtonListener negativeListener = MobileAlertDialog.this.listener;
                    if (negativeListener != null) {
                        negativeListener.onNegativeButtonClicked();
                    }

                    MobileAlertDialog.this.dismissAllowingStateLoss();
                    return;
                default:
                    return;
            }
        }
    };
    private MobileAlertDialog.ButtonListener listener;
    private boolean ticked;
    private ImageView tickView;
    private HashMap viewCache;
    // Guards against showing the same dialog twice before it is dismissed
    private boolean showing;

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    public final void setListener(MobileAlertDialog.ButtonListener onDialogButtonClickedListener) {
        this.listener = onDialogButtonClickedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(1);
        }

        window = dialog.getWindow();
        if (window != null) {
            // Colour int 0 is fully transparent, so only the inflated layout's own background is
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        // Resetting here means each newly built dialog starts unticked, whatever the previous
        // showing left behind.
        this.ticked = false;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = this.getActivity();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_mobile_alert, container);
        Button button = (Button) view.findViewById(R.id.positiveButton);
        Button button2 = (Button) view.findViewById(R.id.negativeButton);
        TextView textView = (TextView) view.findViewById(R.id.dialogMessageSubText);
        this.tickView = (ImageView) view.findViewById(R.id.tickButton);
        if (button != null) {
            button.setOnClickListener(this.clickListener);
        }

        if (button2 != null) {
            button2.setOnClickListener(this.clickListener);
        }

        if (textView != null) {
            textView.setOnClickListener(this.clickListener);
        }

        // The caption and the tick image share one toggle case, so tapping either flips the same
        // state.
        ImageView tickView = this.tickView;
        if (tickView != null) {
            tickView.setOnClickListener(this.clickListener);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the flag before the superclass runs lets a later show call display the dialog
        // again.
        this.showing = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = null;
        if (window != null) {
            attributes = window.getAttributes();
        }
        if (attributes != null) {
            // getDimension returns pixels as a float and the cast truncates, so 300.7 becomes 300.
            attributes.width = (int) this.getResources().getDimension(R.dimen.dialog_width);
        }

        dialog = this.getDialog();
        window = dialog.getWindow();
        if (window != null) {
            // attributes is null only when the first window read was null, and in that case
            // nothing is applied.
            window.setAttributes(attributes);
        }

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A repeat call made while the dialog is still up is silently ignored rather than adding a
        // second fragment.
        if (!this.showing) {
            super.show(manager, tag);
            this.showing = true;
        }

    }

    /**
     * Callbacks for the two buttons; only the positive one receives the dialog's tag.
     */
    public interface ButtonListener {
        void onPositiveButtonClicked(String tag);

        void onNegativeButtonClicked();
    }

}
