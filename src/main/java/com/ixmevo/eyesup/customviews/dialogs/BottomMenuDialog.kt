/*
 * Shows a bottom-sheet menu of strings, with optional icons and a highlighted current choice, and
 * reports the tapped position to a listener. newInstance packs the list, selection and icon ids
 * into the arguments, and onViewCreated unpacks them into a MenuListAdapter. onCreate sets the
 * theme, onCreateDialog strips the title and background, and onStart sizes the window to a
 * fraction of the screen width. setupDialog hooks a sheet callback so that dragging the sheet to
 * hidden dismisses it. The isShowing flag is set in show and cleared in onDismiss, so a second
 * show while the sheet is up does nothing.
 */
package com.ixmevo.eyesup.customviews.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.MenuListAdapter
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.hide

class BottomMenuDialog : BottomSheetDialogFragment() {

    /**
     * Called only after the sheet has been dismissed, with the adapter position of the tapped row;
     * when null, a tap just closes the sheet.
     */
    var listener: OnItemSelectedListener? = null
    private var isTablet = false
    /**
     * Becomes true only after a transaction commits in show, and false again in onDismiss.
     */
    private var isShowing = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hides the soft keyboard only when the host activity has a focused view.
        activity?.currentFocus?.let { MediaUtils.hideKeyboard(context, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set before onCreateDialog builds the dialog, which is why it is set
        // in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.transparent_bg_bottom_sheet_theme)
        // Comes from a resource boolean, so it follows the device's resource qualifiers; onStart
        // reads it to choose the width ratio.
        isTablet = resources.getBoolean(R.bool.isTablet)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature has to be requested before any content is set on the window.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bottom_menu, container, false).apply {
            findViewById<TextView>(R.id.titleText).hide()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        isShowing = false
        super.onDismiss(dialogInterface)
    }

    override fun onPause() {
        super.onPause()
        // The sheet is dismissed whenever the fragment pauses, so it does not stay open after the
        // host goes to the background.
        dialog.dismiss()
    }

    override fun onStart() {
        super.onStart()
        val window = dialog.window

        val params = window!!.attributes
        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)

        // A 1080 px wide phone gives 1080 * 0.95 = 1026 px, and a 1600 px tablet gives 1600 * 0.75
        // = 1200 px.
        params.width = if (isTablet) (metrics.widthPixels * 0.75).toInt() else (metrics.widthPixels * 0.95).toInt()
        dialog.window!!.attributes = params
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The string list is required, because items!! throws if it is absent; the icon ids may be
        // null and the selection defaults to "".
        val items = arguments?.getStringArrayList(ARG_STRINGS)
        val iconResIds = arguments?.getIntArray(ARG_ICON_IDS)
        val selectedItem = arguments?.getString(ARG_SELECTED, "") ?: ""

        // The click callback dismisses the sheet first and then passes the position i to the
        // listener.
        val adapter = MenuListAdapter(requireContext(), ArrayList<String>(items!!), iconResIds, selectedItem,
                { i ->

                    dismiss()
                    listener?.onItemSelected(i)
                })
        view.findViewById<RecyclerView>(R.id.menuListRecycler).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.menuListRecycler).adapter = adapter

        // The safe call lets the layout leave out the cancel button.
        view.findViewById<Button>(R.id.cancelButton)?.setOnClickListener {
            dismiss()
        }
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView = View.inflate(context, R.layout.fragment_bottom_menu, null)
        dialog.setContentView(contentView)
        // The inflated view's parent is the sheet container inside a CoordinatorLayout, and its
        // layout params carry the BottomSheetBehavior.
        val params = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(bottomSheetCallback)
        }
        (contentView.parent as View).setBackgroundColor(
                ContextCompat.getColor(requireContext(), android.R.color.transparent))
    }


    override fun show(manager: FragmentManager, tag: String?) {
        if (isShowing) return
        // If the commit throws IllegalStateException, the exception is swallowed and isShowing
        // stays false, so the sheet is not shown and a later show can try again.
        try {
            val transaction = manager.beginTransaction()
            transaction?.add(this, tag)
            transaction?.commit()
            isShowing = true
        } catch (e: IllegalStateException) {

        }
    }

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) {

        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Only the hidden state matters here: a swipe-down that hides the sheet also dismisses
            // the fragment, so onDismiss resets isShowing.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }
    }

    companion object Factory {
        private const val ARG_STRINGS = "arg_extra_strings"
        private const val ARG_ICON_IDS = "arg_extra_icon_ids"
        private const val ARG_SELECTED = "arg_extra_selected"

        /**
         * The list is stored under ARG_STRINGS, and onViewCreated cannot run without it;
         * iconResIds may be null.
         */
        fun newInstance(stringArray: ArrayList<String>, selected: String, iconResIds: IntArray?): BottomMenuDialog {
            val dialog = BottomMenuDialog()
            dialog.arguments = Bundle().apply {
                putString(ARG_SELECTED, selected)
                putStringArrayList(ARG_STRINGS, stringArray)
                putIntArray(ARG_ICON_IDS, iconResIds)
            }

            return dialog
        }
    }

    /**
     * Whoever assigns listener implements this; position is the index into the list passed to
     * newInstance.
     */
    interface OnItemSelectedListener {
        fun onItemSelected(position: Int)
    }
}
