/*
 * Shows a centred message dialog whose header, HTML body, button label and deep link come from the
 * arguments written by newInstance. onCreate reads those arguments, the tablet flag and a listener
 * taken from the parent fragment or activity. onStart sets the window width, and onViewCreated
 * fills the views, highlights a fixed set of phrases in the body and wires the action button. What
 * the button does depends on dialogType: type 0 dismisses the dialog, and type 1 posts
 * ForcedUpdateButtonClickEvent and opens the deep link while the dialog stays up. isShowing makes
 * a repeated show a no-op until the dialog is dismissed.
 */
package com.ixmevo.eyesup.customviews.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.social.TextBackgroundSpan
import com.ixmevo.eyesup.models.events.ForcedUpdateButtonClickEvent
import org.jetbrains.anko.sdk25.coroutines.onClick as onClick
import org.greenrobot.eventbus.EventBus

class MessageDialog : DialogFragment() {

    /**
     * Type 0 dismisses on the action click and type 1 runs the forced-update path; any other value
     * only notifies the listener.
     */
    var dialogType = 0
        private set
    private var headerTitle = ""
    /**
     * This is assigned in readArguments during onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var content: SpannableString
    private var actionLabel = ""
    private var hint = ""
    var actionDeepLink = ""
        private set
    /**
     * The listener is found in onCreate: the parent fragment wins if it implements the interface,
     * otherwise the activity, otherwise it is null.
     */
    var listener: OnActionClickListener? = null
        private set
    private var isTablet = false
    private var isShowing = false

    /**
     * Bundle.getString with a default returns that default both for a missing key and for a stored
     * null, so null arguments from newInstance become "" or, for the label, the R.string.dismiss
     * text.
     */
    private fun readArguments(): Unit {
        dialogType = arguments?.getInt(ARG_DIALOG_TYPE) ?: 0
        headerTitle = arguments?.getString(ARG_HEADER_TITLE, "") ?: ""
        val contentText = arguments?.getString(ARG_MESSAGE, "") ?: ""
        // API 24 and above use FROM_HTML_MODE_LEGACY, older versions use the one-argument
        // fromHtml; either way the resulting Spanned is wrapped so spans can be added later.
        content = SpannableString(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(contentText, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(contentText))
        actionLabel = arguments?.getString(ARG_ACTION_LABEL, getString(R.string.dismiss)) ?: getString(R.string.dismiss)
        actionDeepLink = arguments?.getString(ARG_ACTION_DEEP_LINK, "") ?: ""
    }

    /**
     * A 1080 px phone gets 1080 * 0.9 = 972 px, and a 1600 px tablet gets 1600 * 0.55 = 880 px; it
     * runs from onStart, once the dialog window exists.
     */
    private fun applyDialogWidth() {
        val params = dialog?.window?.attributes
        val metrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        if (params != null) {
            params.width = if (isTablet)
                (metrics.widthPixels * 0.55).toInt() else (metrics.widthPixels * 0.9).toInt()
        }

        dialog!!.window!!.attributes = params
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readArguments()
        isTablet = resources.getBoolean(R.bool.isTablet)
        // The as? casts give null rather than throwing when neither host implements
        // OnActionClickListener.
        listener = parentFragment as? OnActionClickListener ?: activity as? OnActionClickListener

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_no_header, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        isShowing = false
        super.onDismiss(dialogInterface)
    }

    override fun onStart() {
        super.onStart()
        applyDialogWidth()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        view.findViewById<TextView>(R.id.headerTitleTextClear).text = headerTitle
        // Each phrase is matched by exact, case-sensitive indexOf, so only its first occurrence in
        // the body is highlighted.
        val boldWords = arrayOf("community standards", "support@company.example", "(Or you can request again after 24 hours)")

        // Highlights each phrase found in the content; the third one is drawn in gray.
        SpannableStringBuilder(content).let { finalSpannable ->

            boldWords.forEach { s ->
                val begin = finalSpannable.indexOf(s)
                // The position in boldWords selects the style: index 2, the third phrase, gets
                // gray and the extra true flag, while every other phrase uses the span's defaults.
                when (boldWords.indexOf(s)) {
                    2 -> {
                        if (begin >= 0) {
                            finalSpannable.setSpan(TextBackgroundSpan(EyesUpApplication.appContext, s, R.color.gray, true), begin, begin + s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // LinkMovementMethod is set only when at least one phrase was found;
                            // it makes clickable spans in the text respond to touches.
                            view.findViewById<TextView>(R.id.contentTextClear).movementMethod = LinkMovementMethod.getInstance()
                        }
                    }
                    else -> {

                        if (begin >= 0) {
                            finalSpannable.setSpan(TextBackgroundSpan(EyesUpApplication.appContext, s), begin, begin + s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            view.findViewById<TextView>(R.id.contentTextClear).movementMethod = LinkMovementMethod.getInstance()
                        }

                    }
                }
            }

            // The text is set once, after every span has been added to the builder.
            view.findViewById<TextView>(R.id.contentTextClear).text = finalSpannable

        }

        view.findViewById<Button>(R.id.actionButtonClear).text = actionLabel

        view.findViewById<Button>(R.id.actionButtonClear).onClick {
            // The listener is called first for every dialog type, with the deep link read from the
            // arguments, which may be "".
            listener?.onActionClick(actionDeepLink)
            when (dialogType) {
                0 -> dismissAllowingStateLoss()
                1 -> {
                    EventBus.getDefault().post(ForcedUpdateButtonClickEvent())
                    // The dialog is not dismissed here, so a type-1 dialog stays up after the deep
                    // link is opened.
                    startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(actionDeepLink) })
                }
            }
        }

    }

    companion object Factory {
        private const val ARG_DIALOG_TYPE = "dialogType"
        private const val ARG_HEADER_TITLE = "headerTitle"
        private const val ARG_MESSAGE = "content"
        private const val ARG_ACTION_LABEL = "actionLabel"
        private const val ARG_ACTION_DEEP_LINK = "actionDeepLink"

        /**
         * Each string may be null; readArguments turns a null into "" or, for the label, the
         * dismiss string.
         */
        fun newInstance(dialogType: Int, headerTitle: String?, content: String?, actionLabel: String?,
                        actionDeepLink: String?): MessageDialog {
            val dialog = MessageDialog()
            dialog.arguments = Bundle().apply {
                putInt(ARG_DIALOG_TYPE, dialogType)
                putString(ARG_HEADER_TITLE, headerTitle)
                putString(ARG_MESSAGE, content)
                putString(ARG_ACTION_LABEL, actionLabel)
                putString(ARG_ACTION_DEEP_LINK, actionDeepLink)
            }

            return dialog
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // super.show adds the fragment through a transaction; onDismiss clears isShowing so the
        // dialog can be shown again.
        if (isShowing) return
        super.show(manager, tag)
        isShowing = true
    }

    /**
     * This is implemented by the parent fragment or the activity so that onCreate can find it.
     */
    interface OnActionClickListener {
        fun onActionClick(deepLink: String)

    }
}
