/*
 * Shows a list of string resources as a selectable menu in a RecyclerView, with a cancel button.
 * The Factory stores the resource ids and the selected position in the arguments under two static
 * keys, and onViewCreated reads them back under the same keys to build a MenuAdapter. Tapping a
 * row dismisses the dialog and then reports the position to the ListItemListener, while cancel
 * only dismisses. A per-instance flag, set in show and cleared in onDismiss, keeps the same
 * instance from being shown twice.
 */
package com.ixmevo.eyesup.customviews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.MenuAdapter;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ListMenuDialog extends DialogFragment {
    /**
     * Optional; while it is null, a row tap still dismisses the dialog but reports nothing.
     */
    private ListItemListener listener;
    private boolean shown;
    // caches views looked up by id for the current view hierarchy
    private HashMap findViewCache;
    /**
     * The Factory and onViewCreated both go through the getters, so the arguments are written and
     * read under the same key names.
     */
    private static String argStringsKey = "arg_extra_strings";
    private static String argSelectedKey = "arg_extra_selected";
    public static final Factory factory = new Factory();

    /**
     * Views found under getView are stored by id until onDestroyView clears them; before a view
     * exists this returns null and caches nothing.
     */
    public View findCachedViewById(int id) {
        if(this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }

        View view = (View)this.findViewCache.get(Integer.valueOf(id));
        if(view == null) {
            View root = this.getView();
            if(root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.findViewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    public final void setListener(ListItemListener listener) {
        this.listener = listener;
    }

    public void clearFindViewByIdCache() {
        if(this.findViewCache != null) {
            this.findViewCache.clear();
        }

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
        return inflater.inflate(R.layout.dialog_list_menu, container, false);
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.clearFindViewByIdCache();
    }

    public void onDismiss(DialogInterface dialogInterface) {
        this.shown = false;
        super.onDismiss(dialogInterface);
    }

    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        // The width comes from the dialog_width dimension and is applied after super.onStart has
        // shown the dialog.
        params.width = (int)this.getResources().getDimension(R.dimen.dialog_width);
        Dialog currentDialog = this.getDialog();
        window = currentDialog.getWindow();

        window.setAttributes(params);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int[] stringResources;
        Bundle arguments = this.getArguments();
        // Missing arguments or a missing array give an empty menu rather than an error; a missing
        // selection defaults to position 0.
        if(arguments == null || (stringResources = arguments.getIntArray(this.getArgStringsKey())) == null) {
            stringResources = new int[0];
        }

        arguments = this.getArguments();
        int selectedPosition = arguments != null?arguments.getInt(this.getArgSelectedKey(), 0):0;
        RecyclerView menuList = (RecyclerView)this.findCachedViewById(R.id.menuListRecycler);
        Context context = this.getActivity();
        // The layout manager is set before the adapter, since the RecyclerView needs one to lay
        // out its rows.
        menuList.setLayoutManager(new LinearLayoutManager(context));
        menuList = (RecyclerView)this.findCachedViewById(R.id.menuListRecycler);
        context = this.requireActivity();
        // Bridges to the Kotlin callback type MenuAdapter takes: invoke unboxes the position,
        // which arrives as an Object, runs onItemClicked and returns Unit.
        Function1 onItemClick = new Function1() {
            public Object invoke(Object position) {
                this.onItemClicked(((Number)position).intValue());
                return Unit.INSTANCE;
            }

            public final void onItemClicked(int position) {
                // Dismisses before calling the listener, so the menu is already closing when the
                // listener acts on the choice.
                ListMenuDialog.this.dismiss();
                ListItemListener itemListener = ListMenuDialog.this.listener;
                if(itemListener != null) {
                    itemListener.onListDialogItemClicked(position);
                }

            }
        };
        menuList.setAdapter(new MenuAdapter(context, stringResources, selectedPosition, onItemClick));
        Button cancelButton = (Button)this.findCachedViewById(R.id.cancelButton);
        // Cancel closes the menu without calling the listener, so callers see no selection.
        if(cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View clicked) {
                    ListMenuDialog.this.dismiss();
                }
            });
        }

    }

    /**
     * Delegates to DialogFragment.show, but only once until onDismiss resets shown, so a second
     * call does not add the fragment again.
     */
    public void show(FragmentManager manager, String tag) {
        if(!this.shown) {
            super.show(manager, tag);
            this.shown = true;
        }

    }

    public static final ListMenuDialog newInstance(int[] stringResources, int selectedPosition) {
        return factory.create(stringResources, selectedPosition);
    }

    public static final String getArgStringsKey() {
        return argStringsKey;
    }

    public static final String getArgSelectedKey() {
        return argSelectedKey;
    }



    public static final class Factory {

        private Factory() {
        }

        /**
         * Returns a new dialog whose arguments hold the int array of string resource ids and the
         * selected position; create(ids, 2), for example, makes onViewCreated pass 2 to
         * MenuAdapter as the selection.
         */
        public final ListMenuDialog create(int[] stringResources, int selectedPosition) {
            ListMenuDialog menuDialog = new ListMenuDialog();
            Bundle bundle = new Bundle();
            bundle.putIntArray(this.getArgStringsKey(), stringResources);
            bundle.putInt     (this.getArgSelectedKey(), selectedPosition);
            menuDialog.setArguments(bundle);
            return menuDialog;
        }

        public final String getArgStringsKey() {
            return ListMenuDialog.getArgStringsKey();
        }

        public final String getArgSelectedKey() {
            return ListMenuDialog.getArgSelectedKey();
        }
    }


    /**
     * Receives the position that MenuAdapter passed for the tapped row.
     */
    public interface ListItemListener {
        void onListDialogItemClicked(int position);
    }
}
