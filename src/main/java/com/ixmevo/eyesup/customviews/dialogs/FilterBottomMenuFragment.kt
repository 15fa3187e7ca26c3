/*
 * Shows a bottom dialog listing country names with icons, which the user can search, and reports
 * the picked row to a listener. newInstance packs the names, icon ids and current selection into
 * the arguments. onViewCreated unpacks them and builds one CountryFilter per name through
 * buildFilters. Each text change in the search field calls filterCountries, which replaces the
 * RecyclerView's adapter. isShowing is set in show and cleared in onDismiss, so the dialog cannot
 * be shown twice while it is open.
 */
package com.ixmevo.eyesup.customviews.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.CountryListAdapter
import com.ixmevo.eyesup.models.data.CountryFilter
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.SwipeTouchListener
import com.ixmevo.eyesup.utils.format.visibleIf

class FilterBottomMenuFragment : DialogFragment() {
    /**
     * Called with the adapter's position after the dialog has been dismissed.
     */
    var listener: OnItemSelectedListener? = null
    private var isTablet = false
    private var countryNames: ArrayList<String>? = null
    /**
     * Set in onViewCreated before buildFilters reads it; it must hold at least as many entries as
     * countryNames.
     */
    lateinit var menuIcon: ArrayList<String>
    private val filters = ArrayList<CountryFilter>()
    private var selectedName: String? = null
    /**
     * Blocks a second show until onDismiss clears it.
     */
    private var isShowing = false

    /**
     * Builds a new layout manager and adapter on each call instead of updating the old ones. Any
     * exception, including a null view or a null countryName, is printed and the list is left as
     * it was.
     */
    private fun filterCountries(query: String, isSearching: Boolean) {
        try {
            var copy: ArrayList<CountryFilter> = filters
            // The match ignores case, so the query "ger" matches "Germany". The query "" matches
            // every name, so the full list is shown.
            val filtered = filters.filter { e -> e.countryName!!.contains(query, true) }
            // Without any match the full list stays visible
            if (filtered.isNotEmpty()) {
                copy = ArrayList(filtered)
            }
            view?.findViewById<RecyclerView>(R.id.menuListRecycler)!!.layoutManager =
                LinearLayoutManager(activity)
            view?.findViewById<RecyclerView>(R.id.menuListRecycler)!!.adapter =
                CountryListAdapter(
                    requireContext(),
                    copy,
                    selectedName ?: "",
                    isSearching
                ) { position ->
                    dismissAllowingStateLoss()
                    listener?.onItemSelected(position)
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The id is the index as a string, and name and icon are paired by index: name 3 takes
     * menuIcon[3].
     */
    private fun buildFilters() {
        for (i in countryNames!!.indices) {
            val filter = CountryFilter()
            filter._id = "$i"
            filter.countryName = countryNames!![i]
            // Every icon id ending in "_ci" uses the Côte d'Ivoire icon
            filter.countryISOCode =
                if (menuIcon[i].endsWith("_ci")) "cote_divoire_ci" else menuIcon[i]
            filters.add(i, filter)
        }
    }

    /**
     * Focus is requested first so the input method opens on this view.
     */
    fun View.showKeyboard() {
        requestFocus()
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Uses the view's window token, so the view must be attached to a window.
     */
    fun View.hideKeyboard() {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }

    companion object {
        /**
         * The three keys must match the ones read in onViewCreated.
         */
        fun newInstance(
            stringArray: ArrayList<String>,
            selected: String,
            icons: ArrayList<String>
        ): FilterBottomMenuFragment {
            val filterBottomDialogFragment = FilterBottomMenuFragment()
            val bundle = Bundle()
            bundle.putString("arg_extra_selected", selected)
            bundle.putStringArrayList("arg_extra_strings", stringArray)
            bundle.putStringArrayList("arg_extra_icon_ids", icons)
            filterBottomDialogFragment.arguments = bundle
            return filterBottomDialogFragment
        }
    }

    interface OnItemSelectedListener {
        fun onItemSelected(position: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only runs if the host activity has a focused view, which is then handed to
        // MediaUtils.hideKeyboard.
        activity?.currentFocus?.let {
            MediaUtils.hideKeyboard(context, it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            R.style.transparent_bg_bottom_sheet_theme
        )
        // Read once here and used in onStart to choose the dialog width.
        isTablet = resources.getBoolean(R.bool.isTablet)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_filter_bottom_menu,
            container, false
        )
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        isShowing = false
        super.onDismiss(dialog)
    }

    /**
     * Dismissing on pause means the dialog does not come back when the host resumes.
     */
    override fun onPause() {
        super.onPause()
        dialog!!.dismiss()
    }

    override fun onStart() {
        super.onStart()
        dialog!!.run {
            val dialogWindow = window
            val layoutParams = dialogWindow!!.attributes
            val displayMetrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            // Example: a 1080 px wide phone gives 1026 px, and a 1600 px wide tablet gives 1200
            // px.
            layoutParams.width = (if (isTablet) {
                displayMetrics.widthPixels.toDouble() * 0.75
            } else {
                displayMetrics.widthPixels.toDouble() * 0.95
            }).toInt()
            dialogWindow.attributes = layoutParams
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each !! throws if the fragment was not created through newInstance.
        countryNames = arguments?.getStringArrayList("arg_extra_strings")!!
        menuIcon = arguments?.getStringArrayList("arg_extra_icon_ids")!!
        selectedName = arguments?.getString("arg_extra_selected", "")!!
        buildFilters()
        // Tapping the toolbar hides it, reveals the search field and opens the keyboard there.
        view.findViewById<ConstraintLayout>(R.id.toolbarSearchView)
            ?.setOnClickListener {
                view.findViewById<EditText>(R.id.searchText)?.visibleIf(true)
                view.findViewById<ConstraintLayout>(R.id.toolbarSearchView)
                    ?.visibleIf(false)
                view.findViewById<EditText>(R.id.searchText)?.showKeyboard()
            }
        view.findViewById<EditText>(R.id.searchText)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(editable: Editable) {
                    val selectedText =
                        view.findViewById<EditText>(R.id.searchText)!!.text.toString()
                    // Clearing the field restores the full list without search mode, swaps the
                    // toolbar back in and hides the keyboard.
                    if (selectedText.isEmpty()) {
                        filterCountries(
                            view.findViewById<EditText>(
                                R.id.searchText
                            )!!.text.toString(), false
                        )
                        view.findViewById<EditText>(R.id.searchText)
                            ?.visibleIf(false)
                        view.findViewById<ConstraintLayout>(
                            R.id.toolbarSearchView
                        )?.visibleIf(true)
                        view.findViewById<ConstraintLayout>(
                            R.id.toolbarSearchView
                        )?.hideKeyboard()
                    } else {
                        filterCountries(
                            view.findViewById<EditText>(
                                R.id.searchText
                            )!!
                                .text.toString(), true
                        )
                    }
                }
            })

        view.findViewById<CardView?>(R.id.countryLayout)
            ?.setOnTouchListener(
                object : SwipeTouchListener(context) {
                    // A downward swipe on the card closes the dialog.
                    override fun onSwipeDown() {
                        super.onSwipeDown()
                        dismiss()
                    }
                })
        view.findViewById<Button>(R.id.cancelButton)?.setOnClickListener { dismiss() }
        view.findViewById<EditText>(R.id.searchText)!!.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        (filterCountries("", false))

    }

    /**
     * Inflates the same layout a second time and makes it the dialog's content, then fixes the
     * window's placement, size, background and soft-input mode.
     */
    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView: View =
            View.inflate(
                context,
                R.layout.fragment_filter_bottom_menu, null
            )
        dialog.setContentView(contentView)
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        this.dialog!!.window!!.setGravity(80)
        // The height is three quarters of the screen: 2000 px tall gives 1500 px.
        this.dialog!!.window!!.setLayout(
            -1,
            (displayMetrics.heightPixels.toDouble() * 0.75).toInt()
        )
        this.dialog!!.window!!.setBackgroundDrawable(ColorDrawable(0))
        this.dialog!!.window!!.setSoftInputMode(48)

        (contentView.parent as View).setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                android.R.color.transparent
            )
        )
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // A repeated show while open does nothing; the flag is set only after super.show returns.
        if (isShowing) return
        super.show(manager, tag)
        isShowing = true
    }
}
