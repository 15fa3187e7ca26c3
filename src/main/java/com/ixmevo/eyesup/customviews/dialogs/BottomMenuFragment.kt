/*
 * Implements a bottom-sheet menu dialog that lists rows named by string resource ids and sends a
 * tapped row to one of three listeners. A companion factory fills the arguments Bundle, and
 * onViewCreated reads the same keys back to build a DialogMenuAdapter for the RecyclerView.
 * onCreate sets the style and the tablet flag, onStart sets the window width, and setupDialog
 * attaches a callback that dismisses the sheet when it is swiped hidden. The shown flag is set in
 * show and cleared in onDismiss, so repeated show calls do not add the fragment twice.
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
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.DialogMenuAdapter
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.hide
import kotlinx.android.synthetic.main.fragment_bottom_menu.*

class BottomMenuFragment : BottomSheetDialogFragment() {
    private var itemClickListener: ItemClickListener? = null
    private var textSelectListener: TextSelectListener? = null
    private var selectionListener: SelectionListener? = null
    // Opaque value handed back unchanged through onSelectedWithData when a row is picked.
    private var selectedValue: Any? = null
    // Read in onCreate and used in onStart to pick a width of 75% (tablet) or 95% of the screen.
    private var tablet: Boolean = false
    // True from a successful show until onDismiss runs.
    private var shown: Boolean = false
    private var dismissListener: DismissListener? = null
    fun getSelectedValue() = selectedValue
    fun setDismissListener(listener: DismissListener?) { dismissListener = listener }

    fun interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    interface SelectionListener {
        fun onSelected(position: Int)
        /**
         * The empty default body lets implementers override only onSelected.
         */
        fun onSelectedWithData(value: Int, data: Any?) {
        }
    }

    interface DismissListener {
        fun onDismiss2()
    }

    interface TextSelectListener {
        fun onTextSelected(text: String)
    }

    fun setItemClickListener(listener: ItemClickListener) {
        itemClickListener = listener
    }

    fun setSelectionListener(listener: SelectionListener) {
        selectionListener = listener
    }

    fun setSelectedValue(value: Any?) {
        selectedValue = value
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        (activity?.currentFocus)?.let { MediaUtils.hideKeyboard(context, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it sits in onCreate and
        // not later.
        setStyle(STYLE_NORMAL, R.style.transparent_bg_bottom_sheet_theme)
        tablet = resources.getBoolean(R.bool.isTablet)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before content is set, and setupDialog sets the
        // content after this method returns.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bottom_menu, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialogInterface: DialogInterface?) {
        try {
            // Cleared before super so a later show call can add the fragment again.
            shown = false
            super.onDismiss(dialogInterface)
            dismissListener?.let {
                it.onDismiss2()
            }
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // The menu closes whenever the fragment pauses, so it never stays open across the host
        // going to the background.
        dialog.dismiss()
    }

    override fun onStart() {
        super.onStart()
        try {
            val window = dialog.window!!
            val attributes = window.attributes
            val dm = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            // For example, a 1080 px wide phone gives 1080 × 0.95 = 1026 px, and a 1600 px wide
            // tablet gives 1600 × 0.75 = 1200 px.
            attributes.width = ((if (tablet) dm.widthPixels * 0.75 else dm.widthPixels * 0.95).toInt())
            dialog.window!!.attributes = attributes
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // These keys match the ones written by the companion factory methods.
            val stringsId = arguments?.getIntArray("arg_extra_strings")
            val subTitlesId = arguments?.getIntArray("arg_extra_strings_subs")
            val negativeRows = arguments?.getIntArray("arg_negative_rows")
            val style = arguments?.getInt("arg_extra_style", 0)
            // Defaults to an empty list when the key is absent.
            val strings = arguments?.getStringArrayList("arg_extra_string_array") ?: ArrayList()
            // Falls back to app_name when no resource title was stored. A string title from
            // newInstanceWithTitle overrides this on the next lines.
            val title = arguments?.getInt("arg_extra_title", R.string.app_name) ?: R.string.app_name
            val titleStr = arguments?.getString("arg_extra_title_string")

            titleText?.let {
                it.text = titleStr ?: activity?.getString(title)
            }
            // The title row is hidden when it ends up empty, and the adapter is told whether a
            // title is present.
            val hasTitle = titleText.text.isNotEmpty()
            if (!hasTitle)
                titleText.hide()
            val recycler = menuListRecycler
            recycler.layoutManager = LinearLayoutManager(activity)
            // The row callback first dismisses the sheet and then sends the tap to one listener,
            // checked in the order text, selection, plain click.
            val adapter = DialogMenuAdapter(requireContext(), stringsId, subTitlesId, negativeRows, hasTitle) {
                pos ->
                dismiss()
                // The text listener is used only when the string list is non-empty and covers pos.
                // It receives the resolved text of the resource id at pos.
                if (textSelectListener != null && strings.isNotEmpty() && pos < strings.size) {
                    stringsId?.let {
                        textSelectListener?.onTextSelected(getString(stringsId[pos]))
                    }
                } else if (selectionListener != null && stringsId?.isNotEmpty() == true && pos > -1 && pos < stringsId.size) {
                    selectionListener?.onSelected(stringsId[pos])
                    selectionListener?.onSelectedWithData(stringsId[pos], getSelectedValue())
                } else {
                    // Fallback when neither branch above applies: the raw row position is passed
                    // on.
                    itemClickListener?.onItemClick(pos)
                }
            }
            adapter.setItems(strings)
            recycler.adapter = adapter
            cancelButton?.setOnClickListener {
                dismiss()
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView = View.inflate(context, R.layout.fragment_bottom_menu, null)
        dialog.setContentView(contentView)
        // The inflated view's parent is the sheet container inside a CoordinatorLayout, and its
        // layout params hold the BottomSheetBehavior.
        val params = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(bottomSheetCallback)
        }
        (contentView.parent as View).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
    }

    // Dismisses the fragment once the sheet has been swiped away
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Only the hidden state matters here, so a swipe down past hiding closes the whole
            // dialog fragment.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }


    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // Ignores repeated calls while the sheet is already shown.
            if (shown) return
            // Adds the fragment with a normal commit. Any exception is swallowed, and shown then
            // stays false.
            val transaction = manager.beginTransaction()
            transaction?.let {
                it.add(this, tag)
            }
            transaction?.let {
                it.commit()
            }
            shown = true
        } catch (_: Exception) {
        }
    }

    companion object MenuSheetFactory {
        /**
         * Resource ids for the rows plus a resource title. The other factories add negative rows,
         * subtitles or a literal title to the same Bundle.
         */
        fun newInstance(strings: IntArray?, title: Int): BottomMenuFragment {
            val fragment = BottomMenuFragment()
            val args = Bundle()
            args.putIntArray("arg_extra_strings", strings)
            args.putInt("arg_extra_title", title)
            fragment.arguments = args
            return fragment
        }

        fun newInstanceWithNegativeRows(
            strings: IntArray?,
            title: Int,
            negativeRows: IntArray?
        ): BottomMenuFragment {
            val fragment = BottomMenuFragment()
            val args = Bundle()
            args.putIntArray("arg_extra_strings", strings)
            args.putInt("arg_extra_title", title)
            args.putIntArray("arg_negative_rows", negativeRows)
            fragment.arguments = args
            return fragment
        }

        /**
         * Stores the title as a plain string, which onViewCreated prefers over the resource title.
         */
        fun newInstanceWithTitle(
            strings: IntArray?,
            title: String,
            negativeRows: IntArray?
        ): BottomMenuFragment {
            val fragment = BottomMenuFragment()
            val args = Bundle()
            args.putIntArray("arg_extra_strings", strings)
            args.putString("arg_extra_title_string", title)
            args.putIntArray("arg_negative_rows", negativeRows)
            fragment.arguments = args
            return fragment
        }

        /**
         * Subtitle ids go to the adapter alongside the row ids, presumably one subtitle per row
         * index.
         */
        fun newInstanceWithSubs(strings: IntArray?, subs: IntArray?, title: Int): BottomMenuFragment {
            val fragment = BottomMenuFragment()
            val args = Bundle()
            args.putIntArray("arg_extra_strings", strings)
            args.putIntArray("arg_extra_strings_subs", subs)
            args.putInt("arg_extra_title", title)
            fragment.arguments = args
            return fragment
        }
    }
}
