/*
 * Collects one line of text in a dialog with no title bar and hands the trimmed value to a
 * ValueListener. newInstance stores the starting value and string resource ids in the arguments,
 * and onCreateView fills the layout from them. The fragment acts as its own TextWatcher, so
 * onTextChanged can enable the positive button only for a changed, non-blank entry. Both buttons
 * share buttonClickListener, which delivers the value for the positive button and dismisses on
 * either. As in MessageDialogFragment, show and onDismiss share a flag that blocks a second show
 * while the dialog is up.
 */
package com.ixmevo.eyesup.customviews.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.utils.format.show

class TextFieldDialogFragment : DialogFragment(), TextWatcher {
    interface ValueListener {
        fun onValueConfirmed(value: String)
    }

    private var listener: ValueListener? = null
    /**
     * The text the field starts with. onTextChanged compares against it, so the unchanged value
     * cannot be submitted.
     */
    private var initialValue = ""
    private var editText: EditText? = null
    private var isDismissing: Boolean = false

    /**
     * Must be set before a button is clicked. With no listener, both buttons only dismiss.
     */
    fun setListener(textFieldDialogListener: ValueListener) {
        listener = textFieldDialogListener
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_textfield, container)
        editText = view.findViewById(R.id.dialogMessageEditText)

        // Starts disabled; onTextChanged is the only place that enables it.
        view.findViewById<Button>(R.id.positiveButton).isEnabled = false

        view.findViewById<Button>(R.id.positiveButton)?.setOnClickListener(buttonClickListener)
        view.findViewById<Button>(R.id.negativeButton)?.setOnClickListener(buttonClickListener)

        val arguments = arguments
        if (arguments != null) {
            // A title id of 0, the Bundle default, leaves the title view as the layout defines it.
            // Only a non-zero id sets the text and calls show on it.
            if (arguments.getInt("extra_key_title", 0) != 0) {
                view.findViewById<TextView>(R.id.dialogTitleTextView).setText(arguments.getInt("extra_key_title"))
                view.findViewById<TextView>(R.id.dialogTitleTextView).show()
            }

            initialValue = arguments.getString("extra_key_default_value", "")
            // If a label key is missing, the button falls back to the save or cancel string.
            view.findViewById<Button>(R.id.positiveButton).setText(arguments.getInt("extra_key_positive_label", R.string.save))
            view.findViewById<Button>(R.id.negativeButton).setText(arguments.getInt("extra_key_negative_label", R.string.cancel))
            editText?.setHint(arguments.getInt("extra_key_hint"))
            editText?.setText(initialValue)
            // Puts the cursor after the prefilled text.
            editText?.setSelection(editText?.text?.length ?: 0)
            // Registered after setText, so filling in the initial value does not trigger
            // onTextChanged, and the positive button stays disabled until the user edits.
            editText?.addTextChangedListener(this)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        isDismissing = false
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        // The width comes from the dialog_width dimension, truncated to whole pixels, and is
        // applied once the window exists.
        val layoutParams = dialog.window?.attributes
        layoutParams?.width = resources.getDimension(R.dimen.dialog_width).toInt()
        dialog.window?.setAttributes(layoutParams)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Trimmed text decides the button state: blank input disables it, and otherwise it is
        // enabled only when the text differs from initialValue. With an initial value of "Home",
        // typing "Home " trims back to "Home" and the button stays disabled, while "Homes" enables
        // it.
        val text = s.toString().trim()

        if (text.isEmpty()) {
            view?.findViewById<Button>(R.id.positiveButton)?.isEnabled = false
        } else {
            view?.findViewById<Button>(R.id.positiveButton)?.isEnabled = text != initialValue
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (isDismissing) return

        super.show(manager, tag)
        isDismissing = true
    }

    /**
     * Created when the fragment is constructed, before onCreateView attaches it to both buttons.
     */
    private val buttonClickListener = View.OnClickListener { v ->
        listener?.let {
            when (v.id) {
                R.id.positiveButton -> {
                    editText?.let {
                        // The value is trimmed before delivery, matching the comparison in
                        // onTextChanged.
                        listener?.onValueConfirmed(it.text.toString().trim())
                    }
                }
                else -> Unit
            }
        }
        // Runs on every click, whichever button was pressed and whether or not a listener is set.
        dismissAllowingStateLoss()
    }

    companion object Factory {
        fun newInstance(
            value: String,
            title: Int,
            hint: Int,
            positiveLabel: Int,
            negativeLabel: Int
        ): TextFieldDialogFragment {
            val args = Bundle()
            // These keys must match the ones onCreateView reads.
            args.putString("extra_key_default_value", value)
            args.putInt("extra_key_title", title)
            args.putInt("extra_key_hint", hint)
            args.putInt("extra_key_positive_label", positiveLabel)
            args.putInt("extra_key_negative_label", negativeLabel)

            val fragment = TextFieldDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
