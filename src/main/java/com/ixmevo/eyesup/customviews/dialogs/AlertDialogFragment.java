/*
 * Shows a modal alert with a message, an optional icon and one or two buttons, configured entirely
 * through argument bundles built by the static factory methods. onCreateView reads those
 * arguments, resolves the message from either a string resource id or a plain string, and styles
 * the icon, text colour and buttons by an integer style code. Clicks on both buttons go through
 * one shared click listener to a ButtonListener, which receives the tag given at creation. A
 * static flag, set by show and cleared in onDismiss, keeps a second alert from being added while
 * one is up, except for the "confirm" tag.
 */
package com.ixmevo.eyesup.customviews.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevo.eyesup.R;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Read from the arguments in onCreateView; when false, a button click only notifies the
     * listener and the dialog stays open until something else dismisses it.
     */
    private boolean dismissOnClick;
    // shared across instances so only one alert is shown at a time
    private static boolean showing;
    /**
     * Optional; clicks made while it is null reach no callback, though the dismiss still happens
     * when dismissOnClick is set.
     */
    private ButtonListener listener;
    /**
     * Takes precedence over the argument message when it is set before onCreateView runs.
     */
    private String message;
    private TextView messageText;
    /**
     * Copied from the arguments in onCreateView and passed back in every listener callback, so one
     * listener can tell several alerts apart.
     */
    private String tag;
    /**
     * Both buttons share this listener: the positive button's id selects onPositiveClick, and any
     * other view, here the negative button, selects onNegativeClick. The dismiss runs after the
     * callback, so the listener runs while the dialog is still attached.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                if (v.getId() == R.id.positiveButton)
                    listener.onPositiveClick(tag);
                else
                    listener.onNegativeClick(tag);
            }

            if (dismissOnClick)
                dismissAllowingStateLoss();
        }
    };

    /**
     * Builds an alert from a string resource id with custom button labels, both given as resource
     * ids; a negative label below zero leaves a single button.
     */
    public static AlertDialogFragment newInstanceWithLabels(int resMessage, int dialogStyle, int positive, int negative, String tag, boolean dismiss) {
        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt("extra_key_message", resMessage);
        args.putInt("extra_key_style", dialogStyle);
        args.putString("extra_key_tag", tag);
        args.putBoolean("extra_key_dismiss", dismiss);
        args.putInt("extra_key_positive_label", positive);
        args.putInt("extra_key_negative_label", negative);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Fixes the style at 2, the prompt-icon style, and takes both button labels.
     */
    public static AlertDialogFragment newPromptInstanceWithLabels(int resMessage, int positive, int negative, String tag, boolean dismiss) {
        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt("extra_key_message", resMessage);
        args.putInt("extra_key_style", 2);
        args.putInt("extra_key_positive_label", positive);
        args.putInt("extra_key_negative_label", negative);
        args.putString("extra_key_tag", tag);
        args.putBoolean("extra_key_dismiss", dismiss);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Stores no label keys, so onCreateView falls back to android.R.string.ok for the positive
     * button and does not reveal the negative one.
     */
    public static AlertDialogFragment newInstance(int resMessage, int dialogStyle, String tag, boolean dismiss) {

        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt("extra_key_message", resMessage);
        args.putInt("extra_key_style", dialogStyle);
        args.putString("extra_key_tag", tag);
        args.putBoolean("extra_key_dismiss", dismiss);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Stores the message as a String under the same key the other factories use for a resource id;
     * onCreateView tells the two apart by their type.
     */
    public static AlertDialogFragment newTextInstanceWithLabels(String message, int dialogStyle, int positive, int negative, String tag, boolean dismiss) {
        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString("extra_key_message", message);
        args.putInt("extra_key_style", dialogStyle);
        args.putString("extra_key_tag", tag);
        args.putBoolean("extra_key_dismiss", dismiss);
        args.putInt("extra_key_positive_label", positive);
        args.putInt("extra_key_negative_label", negative);
        frag.setArguments(args);

        return frag;
    }

    public static AlertDialogFragment newTextInstance(String message, int dialogStyle, String tag, boolean dismiss) {
        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString("extra_key_message", message);
        args.putInt("extra_key_style", dialogStyle);
        args.putString("extra_key_tag", tag);
        args.putBoolean("extra_key_dismiss", dismiss);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Stores no message key, so the text stays empty unless setMessage is called; the style is
     * fixed at 2.
     */
    public static AlertDialogFragment newPromptInstance(int positive, int negative, String tag, boolean dismiss) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("extra_key_style", 2);
        args.putInt("extra_key_positive_label", positive);
        args.putInt("extra_key_negative_label", negative);
        args.putString("extra_key_tag", tag);
        args.putBoolean("extra_key_dismiss", dismiss);
        frag.setArguments(args);

        return frag;
    }


    public ButtonListener getListener() {
        return listener;
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Before the view exists this only stores the text, which onCreateView then prefers over the
     * argument message; after that it also updates the visible TextView.
     */
    public void setMessage(String message) {
        this.message = message;
        if (messageText != null)
            messageText.setText(message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature has to be requested before the dialog content is set; the transparent
        // background lets the layout's own shapes form the visible edge.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Back presses and outside touches cannot close the alert, so it closes only through a
        // button with dismissOnClick set, or from code.
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, container);
        // Uses get() because the key holds an Integer or a String, depending on the factory:
        // newTextInstance("Saved", ...) yields a String used as is, while newInstance(R.string.x,
        // ...) yields an Integer resolved with getString. With no key or another type, message
        // keeps its value.
        Object rawMsg = getArguments().get("extra_key_message");

        if (TextUtils.isEmpty(message)) {
            if (rawMsg instanceof Integer)
                message = getString((Integer) rawMsg);
            else if (rawMsg instanceof String)
                message = rawMsg.toString();
        }

        // Absent keys default to the OK label and to -1, which later means no negative button.
        int positive  = getArguments().getInt("extra_key_positive_label", android.R.string.ok);
        int negative  = getArguments().getInt("extra_key_negative_label", -1);
        int style     = getArguments().getInt("extra_key_style",0);
        tag           = getArguments().getString("extra_key_tag");
        dismissOnClick = getArguments().getBoolean("extra_key_dismiss");


        // A negative style produces no content view at all.
        if (style < 0)
            return null;

        messageText = (TextView) view.findViewById(R.id.dialogMessageText);
        ImageView icon = (ImageView) view.findViewById(R.id.dialogImageIcon);
        Button positiveButton = (Button) view.findViewById(R.id.      positiveButton);
        Button negativeButton = (Button) view.findViewById(R.id.      negativeButton);

        if (positiveButton != null) positiveButton.setOnClickListener(buttonClickListener);

        messageText.setText(message);

        // Styles 1 and 2 set the message to the accent colour and show the verify or prompt
        // drawable, style 3 hides the icon, and 0 or any other value keeps the layout's defaults.
        if (1 == style) {
            messageText.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
            icon.setImageResource   (R.drawable.verify);
        } else if (2 == style) {
            messageText.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
            icon.setImageResource   (R.drawable.prompt);
        } else if (3 == style) {
            icon.setVisibility(View.GONE);
        }

        //default dialog is OK style
        positiveButton.setText(positive);

        //actual dialog is YES|NO style
        if (negative > -1) {
            // With two buttons, the positive button gets the right-hand red shape and the divider
            // is shown; the negative button is made visible only here. With one button, style 1
            // instead gives the positive button the error background.
            positiveButton.setBackgroundResource(R.drawable.shape_dialog_right_red);
            view          .findViewById         (R.id.dialogButtonDivider).setVisibility    (View.VISIBLE);

            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(buttonClickListener);

            negativeButton.setText(negative);
        }
        else if (1 == style)
            positiveButton.setBackgroundResource(R.drawable.shape_dialog_btn_error);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared when any instance is dismissed, which lets the next alert through show.
        showing = false;
        super.onDismiss(dialog);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Runs after super.onStart has shown the dialog, so the width from the dialog_width
        // dimension replaces the window's default width.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The "confirm" tag bypasses the one-alert-at-a-time rule. The flag is not set if the
        // commit throws.
        if (!showing || "confirm".equals(tag)) {
        // Adds the fragment through its own transaction instead of super.show; commit throws
        // IllegalStateException once the host's state has been saved, and in that case no alert is
        // added.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
            showing = true;
        } catch (IllegalStateException ignored) { return; }
        showing = true;

    }
    }

    /**
     * Both callbacks receive the tag passed to the factory that created the alert.
     */
    public interface ButtonListener {
        void onPositiveClick(String tag);

        void onNegativeClick(String tag);
    }


}
