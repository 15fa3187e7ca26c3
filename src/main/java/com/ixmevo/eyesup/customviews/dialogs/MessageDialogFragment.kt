/*
 * Shows a message dialog with no title bar and a transparent background. Its title, body text and
 * button label come from the arguments Bundle that newInstance builds. onCreate copies those
 * arguments into fields, onViewCreated writes them into the inflated layout, and onStart sizes the
 * window to a share of the screen width. The single button depends on dialogType: type 0 closes
 * the dialog, while type 1 posts a ForcedUpdateButtonClickEvent and opens actionDeepLink through
 * an ACTION_VIEW intent, leaving the dialog on screen. The show and onDismiss overrides share one
 * flag, so a second show call is ignored while the dialog is up.
 */
package com.ixmevo.eyesup.customviews.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.events.ForcedUpdateButtonClickEvent
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class MessageDialogFragment : DialogFragment() {
    interface ActionListener {
        fun onActionClick(deepLink: String)
    }

    /**
     * Chooses the button behaviour in onViewCreated. Only 0 and 1 have a branch; any other value
     * only notifies listener.
     */
    private var dialogType: Int = 0
    private var headerTitle: String = ""
    private var content: String = ""
    private var actionLabel: String = ""
    private var actionDeepLink: String = ""
    private var listener: ActionListener? = null
    private var isTablet: Boolean = false

    /**
     * Becomes true once show has run and goes back to false in onDismiss, so in practice it means
     * the dialog is currently shown. show returns early while it is true.
     */
    private var isDismissing: Boolean = false

    companion object Factory {
        /**
         * Null strings are stored as they are; loadArguments later replaces them with its
         * defaults.
         */
        fun newInstance(
            dialogType: Int,
            headerTitle: String?,
            content: String?,
            actionLabel: String?,
            actionDeepLink: String?
        ): MessageDialogFragment {
            val messageDialogFrag = MessageDialogFragment()
            val args = Bundle()
            args.putInt("dialogType", dialogType)
            args.putString("headerTitle", headerTitle)
            args.putString("content", content)
            args.putString("actionLabel", actionLabel)
            args.putString("actionDeepLink", actionDeepLink)
            messageDialogFrag.setArguments(args)
            return messageDialogFrag
        }
    }

    /**
     * Must run before onViewCreated reads these fields. Bundle.getString with a default returns
     * that default for a missing key or a null value, so a null actionLabel becomes the dismiss
     * string and other null texts become empty.
     */
    private fun loadArguments() {
        dialogType = arguments?.getInt("dialogType") ?: 0
        headerTitle = arguments?.getString("headerTitle", "") ?: ""
        content = arguments?.getString("content", "") ?: ""
        actionLabel = arguments?.getString("actionLabel", getString(R.string.dismiss)) ?: getString(R.string.dismiss)
        actionDeepLink = arguments?.getString("actionDeepLink", "") ?: ""
    }

    private fun applyDialogWidth() {
        val window = dialog.window
        val layoutParams = window?.attributes
        val dm = DisplayMetrics()

        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // Tablets get 55% of the display width and other devices 90%. For a phone 1080 px wide
        // that gives 972 px, truncated by toInt.
        layoutParams?.width = (if (isTablet) dm.widthPixels * 0.55 else dm.widthPixels * 0.9).toInt()

        dialog.window.attributes = layoutParams
    }

    fun getDialogType(): Int {
        return dialogType
    }

    fun getActionDeepLink(): String {
        return actionDeepLink
    }

    fun getListener(): ActionListener? {
        return listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loadArguments()
        isTablet = resources.getBoolean(R.bool.isTablet)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature must come before the dialog's content is set, which happens later when
        // the fragment attaches its view, so it is called on the newly created dialog.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dialog_notification_settings, container, false)

        return rootView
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
        // The dialog window exists by onStart, so the width is applied here.
        applyDialogWidth()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.headerTitleText).setText(headerTitle)
        view.findViewById<TextView>(R.id.contentText).setText(content)
        view.findViewById<Button>(R.id.actionButton).setText(actionLabel)
        // If a listener is present, it is told first, for every dialog type.
        view.findViewById<Button>(R.id.actionButton).onClick {
            listener?.onActionClick(getActionDeepLink())
            if (getDialogType() == 0) {
                dismissAllowingStateLoss()
            } else if (getDialogType() == 1) {
                // Type 1 never dismisses, so the dialog stays up after the deep link opens.
                EventBus.getDefault().post(ForcedUpdateButtonClickEvent())

                val launcherPlayStore = Intent(Intent.ACTION_VIEW)
                launcherPlayStore.data = Uri.parse(getActionDeepLink())

                startActivity(launcherPlayStore)
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // A repeat call while the dialog is up returns before super.show, so the fragment is not
        // added twice.
        if (isDismissing) return

        super.show(manager, tag)
        isDismissing = true
    }
}
