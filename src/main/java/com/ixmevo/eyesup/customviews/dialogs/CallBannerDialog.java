/*
 * Shows a banner dialog with a tick box, a dismiss link and a settings link, sized to a fraction
 * of the screen width. Views are looked up through findCachedViewById and kept in a cache until
 * the view is destroyed. The tick box state is held in the fragment and written to the preference
 * store as "draw_overlay" on dismiss, while taps on the settings link go to a SettingsListener.
 * Instances come from the Factory, and a per-instance flag keeps repeated show calls from adding
 * the same fragment twice.
 */
package com.ixmevo.eyesup.customviews.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.preferences.PreferenceStore;

import java.util.HashMap;

public final class CallBannerDialog extends DialogFragment {
    /**
     * The only Factory instance, because the Factory constructor is private.
     */
    public static final Factory factory = new Factory();
    /**
     * Set by show and cleared in onDismiss; it belongs to the instance, so separate banners do not
     * block each other.
     */
    private boolean shown;
    /**
     * Tick box state, flipped on each tap and written inverted to the "draw_overlay" preference on
     * dismiss.
     */
    private boolean checked;
    /**
     * Read from resources in onCreate, which runs before onStart, where updateDialogWidth uses it.
     */
    private boolean tablet;
    private SettingsListener settingsListener;
    // caches views looked up by id for the current view hierarchy
    private HashMap findViewCache;

    /**
     * Sets the window width from the display width, truncated to int: a 1080 px phone display
     * gives 972 px (0.9), and a 1600 px tablet display gives 880 px (0.55).
     */
    private final void updateDialogWidth() {
        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window != null?window.getAttributes():null;
        DisplayMetrics metrics = new DisplayMetrics();
        FragmentActivity activity = this.getActivity();
        if(activity != null) {
            WindowManager manager = activity.getWindowManager();
            if(manager != null) {
                Display display = manager.getDefaultDisplay();
                if(display != null) {
                    display.getMetrics(metrics);
                }
            }
        }

        if(params != null) {
            // the banner takes a smaller share of the screen width on tablets
            params.width = (int)((double)metrics.widthPixels * (this.tablet?0.55D:0.9D));
        }

        Dialog currentDialog = this.getDialog();
        Window currentWindow = currentDialog.getWindow();
        currentWindow.setAttributes(params);
    }

    public final SettingsListener getSettingsListener() {
        return this.settingsListener;
    }

    public final void setSettingsListener(SettingsListener listener) {
        this.settingsListener = listener;
    }

    public void clearFindViewByIdCache() {
        if(this.findViewCache != null) {
            this.findViewCache.clear();
        }

    }

    /**
     * Returns the cached view for the id, or looks it up under getView and stores it; before a
     * view exists it returns null and caches nothing. A lookup that finds nothing stores null,
     * which the next call treats as a miss and repeats.
     */
    public View findCachedViewById(int id) {
        if(this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }

        View view = (View)this.findViewCache.get(id);
        if(view == null) {
            View root = this.getView();
            if(root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.findViewCache.put(id, view);
        }

        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tablet = this.getResources().getBoolean(R.bool.isTablet);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // no title bar and a transparent window background
        Window window = dialog.getWindow();
        window.requestFeature(1);
        window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment itself sets the returned view as the
        // dialog's content.
        return inflater.inflate(R.layout.dialog_call_banner, container, false);
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Empties the cache so that a later view hierarchy for the same fragment never gets views
        // from the destroyed one.
        this.clearFindViewByIdCache();
    }

    public void onDismiss(DialogInterface dialogInterface) {
        this.shown = false;
        // Stores the inverse of the tick box: a ticked box writes false, an unticked one writes
        // true.
        PreferenceStore.INSTANCE.putBoolean(EyesUpApplication.Companion.getAppContext(), "draw_overlay", !this.checked);
        super.onDismiss(dialogInterface);
    }

    public void onStart() {
        super.onStart();
        // The width is applied only after super.onStart, which shows the dialog window.
        this.updateDialogWidth();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any exception while wiring the views is logged to Crashlytics rather than thrown, so the
        // banner stays up with whichever listeners were attached before the failure.
        try {
            ImageView tickButton = (ImageView)this.findCachedViewById(R.id.tickButton);
            if(tickButton != null) {
                tickButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View clicked) {
                        // Flips the state first, then picks the checkbox drawable from the new
                        // value.
                        CallBannerDialog.this.checked = !CallBannerDialog.this.checked;
                        ImageView tick = (ImageView)CallBannerDialog.this.findCachedViewById(R.id.tickButton);
                        if(tick != null) {
                            tick.setImageResource(CallBannerDialog.this.checked?R.drawable.active_checkbox:R.drawable.inactive_checkbox);
                        }

                    }
                });
            }

            TextView dismissText = (TextView)this.findCachedViewById(R.id.dismissText);
            if(dismissText != null) {
                dismissText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View clicked) {
                        // dismissAllowingStateLoss also dismisses after the host's state has been
                        // saved; onDismiss then stores the preference.
                        CallBannerDialog.this.dismissAllowingStateLoss();
                    }
                });
            }

            TextView settingsText = (TextView)this.findCachedViewById(R.id.settingsText);
            if(settingsText != null) {
                settingsText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View clicked) {
                        // The listener is read at click time, so one set after the view was
                        // created still receives the tap; with none, the tap does nothing and the
                        // banner stays open.
                        SettingsListener listener = CallBannerDialog.this.getSettingsListener();
                        if(listener != null) {
                            listener.onSettingsClicked();
                        }
                    }
                });
            }
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }

    }

    /**
     * Adds the fragment through its own transaction; an IllegalStateException from commit is
     * swallowed, and shown ends up true either way.
     */
    public void show(FragmentManager manager, String tag) {
        if(!this.shown) {
            try {
                FragmentTransaction      transaction = manager.beginTransaction();
                transaction.add          (this, tag);
                transaction.commit();
                this.shown = true;
            }
            catch (IllegalStateException ignored) {
                ;
            }

            this.shown = true;
        }
    }

    public interface SettingsListener {
        void onSettingsClicked();
    }

    /**
     * With the constructor private, the static factory field is the only instance; create returns
     * a new banner with no arguments.
     */
    public static final class Factory {

        private Factory() {
        }

        public final CallBannerDialog create() {
            return new CallBannerDialog();
        }
    }
}
