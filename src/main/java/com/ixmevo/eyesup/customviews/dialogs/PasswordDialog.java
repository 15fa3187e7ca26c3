/*
 * Shows a modal password prompt as a support DialogFragment. A caller builds it with
 * Companion.newInstance(title), attaches an OnDialogButtonClickedListener and calls show. The
 * fragment then reads the title in onCreate, wires the layout in onCreateView, and sizes the
 * window and raises the keyboard in onStart. It is also the TextWatcher of its own field: as the
 * user types it strips whitespace, manages the visibility toggle and enables the confirm button,
 * while passwordFilter rejects unwanted characters. Confirming hands the text to the listener and
 * leaves the dialog open, so the caller drives what follows through setLoading, showError, reset
 * or dismiss.
 */
package com.ixmevo.eyesup.customviews.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CheckableImageButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.utils.MediaUtils;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import kotlin.text.StringsKt;

import java.util.HashMap;

public final class PasswordDialog extends DialogFragment implements TextWatcher
{
    /**
     * Holder for newInstance, the factory that stores the title argument that onCreate reads.
     */
    public static final Companion Companion = new Companion();
    private OnDialogButtonClickedListener dialogButtonClickedListener;
    /**
     * Mirrors the last setLoading call; while it is true, afterTextChanged skips its button and
     * error update unless the field was emptied.
     */
    private boolean isLoading;
    private View currentView;
    private Button positiveButton;
    private Button negativeButton;
    private EditText passwordEditText;
    private TextView errorText;
    private LottieAnimationView animationView;
    private LinearLayout animationLayout;
    private HashMap viewCache;
    private String dialogTitle = "";
    /**
     * Last message given to showError or set by passwordFilter; onStart shows it again while
     * pendingMessage is set.
     */
    private String errorMessage = "";
    /**
     * Set by showError so onStart can show the message once the views exist, for example after
     * showError was called before the dialog was shown.
     */
    private boolean pendingMessage;
    /**
     * Guards show against adding the fragment twice; it is set after a successful commit and
     * cleared in onDismiss.
     */
    private boolean isShowing;
    /**
     * Snapshot of the field taken in beforeTextChanged and compared in afterTextChanged to detect
     * a real change.
     */
    private String previousText = "";
    /**
     * True once the field has been empty; it triggers the toggle restore in onTextChanged and
     * forces the button update in afterTextChanged.
     */
    private boolean wasEmpty;
    /**
     * The visibility the user last chose with the toggle, flipped on each touch-down of it; true
     * means masked.
     */
    private boolean isPasswordHidden = true;

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
        // Every step looks the field up again through currentView, so this watcher relies on
        // onCreateView having run first.
        EditText editText = (EditText) currentView.findViewById(R.id.dialogMessageEditText);
        if (editText.getText().length() > 0)
        {
            EditText spacedText = (EditText) currentView.findViewById(R.id.dialogMessageEditText);
            // Only a plain space triggers the cleanup, but the regex then removes every kind of
            // whitespace, so pasting "a b\tc" leaves "abc".
            if (StringsKt.contains(spacedText.getText(), " ", false))
            {
                // remove every whitespace character and keep the cursor at the end
                EditText targetText = (EditText) currentView.findViewById(R.id.dialogMessageEditText);
                CharSequence currentText = ((EditText) currentView.findViewById(R.id.dialogMessageEditText)).getText();
                // setText fires this watcher again from inside itself; the nested pass finds no
                // space, so the recursion stops after one level.
                targetText.setText(new kotlin.text.Regex("\\s").replace(currentText, ""));
                ((EditText) currentView.findViewById(R.id.dialogMessageEditText))
                        .setSelection(((EditText) currentView.findViewById(R.id.dialogMessageEditText)).getText().length());
            }
        }
        Editable enteredText = ((EditText) currentView.findViewById(R.id.dialogMessageEditText)).getText();
        if ((enteredText != null ? enteredText.length() : 0) > 0)
        {
            TextInputLayout layout = (TextInputLayout) currentView.findViewById(R.id.tilConfirmPasswordEditText);
            // The visibility toggle is offered only while there is text; the else branch disables
            // it when the field is empty.
            layout.setPasswordVisibilityToggleEnabled(true);
            // Runs when text reappears after the field was empty and the user's last choice was
            // visible. The toggle is clicked once so its state follows isPasswordHidden again, and
            // clearing wasEmpty limits this to one click per refill.
            if (!isPasswordHidden && wasEmpty)
            {
                CheckableImageButton toggleButton = (CheckableImageButton) ((TextInputLayout) currentView.findViewById(R.id.tilConfirmPasswordEditText))
                        .findViewById(R.id.text_input_password_toggle);
                EditText passwordField = (EditText) currentView.findViewById(R.id.dialogMessageEditText);
                // The watcher is detached around the programmatic click and reattached afterwards,
                // so no text callback caused by the click reaches this method. performClick
                // bypasses the touch listener below, so isPasswordHidden is not flipped by it.
                passwordField.removeTextChangedListener(this);
                if (toggleButton != null)
                {
                    toggleButton.performClick();
                }
                wasEmpty = false;
                ((EditText) currentView.findViewById(R.id.dialogMessageEditText)).addTextChangedListener(this);
            }
        }
        else
        {
            wasEmpty = true;
            TextInputLayout layout = (TextInputLayout) currentView.findViewById(R.id.tilConfirmPasswordEditText);
            layout.setPasswordVisibilityToggleEnabled(false);
        }
        CheckableImageButton button = (CheckableImageButton) ((TextInputLayout) currentView.findViewById(R.id.tilConfirmPasswordEditText))
                .findViewById(R.id.text_input_password_toggle);
        if (button != null)
        {
            // Installed again on every text change; setOnTouchListener holds a single listener, so
            // each call replaces the previous one rather than stacking.
            button.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    if (event != null && event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        isPasswordHidden = !isPasswordHidden;
                        wasEmpty = false;
                    }
                    // Handing the event to the button's own onTouchEvent keeps its normal click
                    // handling, so the toggle still switches visibility.
                    return view != null ? view.onTouchEvent(event) : true;
                }

            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // A missing arguments bundle or a missing key falls back to an empty title.
        dialogTitle = arguments != null ? arguments.getString("EXTRA_DIALOG_TITLE") : null;
        if (dialogTitle == null)
            dialogTitle = "";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // no title bar
        window.requestFeature(1);
        Window window1 = dialog.getWindow();
        // Colour value 0 is fully transparent ARGB, which removes the default window background
        // behind the inflated layout.
        window1.setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity = this.requireActivity();
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // The view is kept in currentView because the watcher callbacks look up their views
        // through it.
        currentView = layoutInflater.inflate(R.layout.dialog_password, container);
        passwordEditText = (EditText) currentView.findViewById(R.id.dialogMessageEditText);
        if (passwordEditText != null)
        {
            passwordEditText.setText("");
        }
        errorText = (TextView) currentView.findViewById(R.id.dialogMessageError);
        TextView titleView = (TextView) currentView.findViewById(R.id.titleText);

        titleView.setText(dialogTitle);

        animationLayout = (LinearLayout) currentView.findViewById(R.id.layoutAnimationDialog);
        animationView = (LottieAnimationView) currentView.findViewById(R.id.animationViewDialog);
        positiveButton = (Button) currentView.findViewById(R.id.positiveButton);
        negativeButton = (Button) currentView.findViewById(R.id.negativeButton);
        EditText editText = (EditText) currentView.findViewById(R.id.dialogMessageEditText);
        // Applies masking, the character and length filters, and the copy/paste block.
        setupPasswordField(editText);
        Button button = (Button) currentView.findViewById(R.id.positiveButton);
        if (button != null)
        {
            // Both buttons share one listener, which tells them apart by view id.
            button.setOnClickListener(buttonClickListener);
        }
        button = (Button) currentView.findViewById(R.id.negativeButton);
        if (button != null)
        {
            button.setOnClickListener(buttonClickListener);
        }
        ((EditText) currentView.findViewById(R.id.dialogMessageEditText)).addTextChangedListener(this);
        return currentView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Clearing isShowing lets a later show call add the fragment again.
        isShowing = false;
        super.onDismiss(dialog);
    }

    @Override
    public void dismiss()
    {
        // When the fragment is not resumed, the call is ignored and the dialog stays up; otherwise
        // the keyboard is hidden before the window goes away.
        if (isResumed())
        {
            MediaUtils.hideKeyboard(getContext(), passwordEditText);
            super.dismiss();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Only the width is overridden, from the dialog_width dimension, and it is written back
        // with setAttributes so the window applies it.
        lp.width = (int) this.getResources().getDimension(R.dimen.dialog_width);
        dialog = this.getDialog();
        window = dialog.getWindow();

        window.setAttributes(lp);
        // The keyboard is raised on every start, so it reappears when the dialog comes back from
        // the background.
        MediaUtils.showKeyboard(this.getContext(), passwordEditText);
        // Replays a message stored by showError, for example one set while errorText was still
        // null before onCreateView.
        if (this.pendingMessage)
        {
            this.showError(this.errorMessage);
            this.pendingMessage = false;
        }
    }

    public final void setOnDialogButtonClickedListener(OnDialogButtonClickedListener onDialogButtonClickedListener)
    {
        dialogButtonClickedListener = onDialogButtonClickedListener;
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View view)
        {
            // Without a listener, both buttons do nothing, not even dismiss.
            if (dialogButtonClickedListener != null)
            {
                // Confirm passes the text with spaces already stripped by the watcher and leaves
                // the dialog open, so closing it is up to the caller, for example via dismiss
                // after checking the password.
                if (view.getId() == R.id.positiveButton && passwordEditText != null)
                {

                    Editable passwordEditable = passwordEditText.getText();
                    String passwordText = passwordEditable.toString();
                    OnDialogButtonClickedListener listener = dialogButtonClickedListener;

                    listener.onConfirmed(passwordText);
                }
                else
                {
                    // Any other click, including confirm when the field is null, cancels: the
                    // listener is told first, then the text is cleared and the dialog is dismissed
                    // even if state was already saved.
                    OnDialogButtonClickedListener listener = dialogButtonClickedListener;

                    listener.onCancelled();
                    if (passwordEditText != null)
                    {
                        Editable passwordEditable = passwordEditText.getText();
                        if (passwordEditable != null)
                        {
                            passwordEditable.clear();
                        }
                    }

                    dismissAllowingStateLoss();
                }
            }
        }
    };



    /**
     * Clears the field twice over, first through setText and then through the Editable, and hides
     * the error. errorMessage is emptied, so a later onStart replay hands showError an empty
     * message, which it ignores.
     */
    public final void reset()
    {
        if (passwordEditText != null)
        {
            passwordEditText.setText("");
        }
        if (passwordEditText != null)
        {
            Editable text = passwordEditText.getText();
            if (text != null)
            {
                text.clear();
            }
        }
        errorMessage = "";
        if (errorText != null)
        {
            ViewUtilsKt.hide(errorText);
        }
    }

    public final void showError(String message)
    {
        // Null or empty messages are ignored. The message is stored even while errorText is null,
        // and pendingMessage makes onStart show it again.
        if (!TextUtils.isEmpty(message))
        {
            errorMessage = message;
            if (errorText != null)
            {
                errorText.setText(message);
            }
            if (errorText != null)
            {
                ViewUtilsKt.show(errorText);
            }
            pendingMessage = true;
        }
    }

    /**
     * Passing true plays the Lottie animation, shows its layout, and disables both buttons and the
     * field, which blocks another confirm or cancel while loading; false reverses each step. Every
     * view is null-checked, so this can be called before onCreateView.
     */
    public final void setLoading(boolean isLoading)
    {
        boolean enabled;
        EditText editText;
        if (isLoading)
        {
            if (animationView != null)
            {
                animationView.playAnimation();
            }
            if (animationLayout != null)
            {
                ViewUtilsKt.show(animationLayout);
            }
            if (negativeButton != null)
            {
                negativeButton.setEnabled(false);
            }
            if (positiveButton != null)
            {
                positiveButton.setEnabled(false);
            }

            editText = passwordEditText;
            enabled = false;
            if (editText != null)
            {
                editText.setEnabled(enabled);
            }
        }
        else
        {
            if (animationView != null)
            {
                animationView.cancelAnimation();
            }
            if (animationLayout != null)
            {
                ViewUtilsKt.hide(animationLayout);
            }
            if (negativeButton != null)
            {
                negativeButton.setEnabled(true);
            }
            if (positiveButton != null)
            {
                positiveButton.setEnabled(true);
            }
            editText = passwordEditText;
            enabled = true;
            if (editText != null)
            {
                editText.setEnabled(enabled);
            }
        }
        // Stored after the views change; afterTextChanged reads it to skip updates made while
        // loading.
        this.isLoading = isLoading;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // TextWatcher calls this before onTextChanged and afterTextChanged, so previousText holds
        // the text as it was before the edit.
        previousText = String.valueOf(s);

    }
    private void clearError()
    {
        if (errorText != null)
        {

            errorText.setText("");
        }
        if (errorText != null)
        {
            ViewUtilsKt.hide(errorText);
        }
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // The update runs when not loading and the text really changed, or whenever wasEmpty is
        // set, because || binds looser than &&.
        if (!isLoading && !previousText.equals(String.valueOf(editable)) || wasEmpty)
        {
            Button button = (Button) currentView.findViewById(R.id.positiveButton);
            CharSequence text = editable;
            // Confirm is enabled only for text that is not blank after trimming: "ab" enables it,
            // while "" or "   " disables it.
            button.setEnabled(true ^ TextUtils.isEmpty(StringsKt.trim(text == null ? "" : text)));
            // Any edit that passes the check removes an error shown earlier.
            clearError();
        }
    }

    public void clearViewCache()
    {
        if (viewCache != null)
        {
            viewCache.clear();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // A second call while the fragment is already added is dropped.
        if (isShowing)
        {
            return;
        }
        try
        {
            FragmentTransaction transaction;
            // The fragment is added and committed here. commit throws IllegalStateException once
            // the host has saved its state, and in that case isShowing stays false.
            transaction = manager.beginTransaction();
            if (transaction != null)
            {
                transaction.add(this, tag);
            }
            if (transaction != null)
            {
                transaction.commit();
            }
            isShowing = true;
        }
        catch (IllegalStateException ex)
        {
            // ignored: the dialog is simply not shown
        }
    }

    /**
     * The text is masked, long-press and selection are turned off, and ActionModeCallback blocks
     * the copy/paste menu. passwordFilter runs before the 128-character LengthFilter.
     */
    private final void setupPasswordField(TextView editText)
    {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setLongClickable(false);
        editText.setTextIsSelectable(false);
        editText.setFilters(new InputFilter[]{passwordFilter, new InputFilter.LengthFilter(128)});
        editText.setCustomSelectionActionModeCallback(new ActionModeCallback());
    }

    public interface OnDialogButtonClickedListener
    {
        void onConfirmed(String password);

        void onCancelled();

    }

    public static final class Companion
    {
        /**
         * Stores the title under the key that onCreate reads; a null title ends up as an empty one
         * there.
         */
        public static PasswordDialog newInstance(String title)
        {
            PasswordDialog dialog = new PasswordDialog();
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_DIALOG_TITLE", title);
            dialog.setArguments(bundle);
            return dialog;
        }


        private Companion()
        {
        }
    }

    /**
     * Android input filter contract: returning null keeps the inserted text, and returning an
     * empty string drops it.
     */
    private InputFilter passwordFilter = new InputFilter()
    {

        private final String blockedChars;

        {
            blockedChars = "";
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            if (source.length() > 0)
            {
                // Only the last character of the inserted text is checked, and a rejected one
                // drops the whole insertion, so pasting "abc" followed by an emoji inserts
                // nothing.
                char lastChar = source.charAt(source.length() - 1);
                int cat = Character.getType(lastChar);
                // surrogate (19) and other-symbol (28) characters, such as emoji, are rejected
                if (cat == 19 || cat == 28 || StringsKt.contains(blockedChars, "" + lastChar, false))
                {
                    // The error is shown directly rather than through showError, so pendingMessage
                    // is not set and onStart does not replay this message.
                    errorMessage = getString(R.string.signup_password_error);
                    if (errorText != null)
                    {
                        errorText.setText(getString(R.string.signup_password_error));
                    }
                    if (errorText != null)
                    {
                        ViewUtilsKt.show(errorText);
                    }
                    return "";
                } else
                {
                    return null;
                }
            }
            return null;
        }
    };
}
