package com.ixmevo.eyesup.customviews.dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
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
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.events.ForcedUpdateButtonClickEvent
import com.ixmevo.eyesup.utils.format.loadResizedWithCallbacks
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * A DialogFragment that displays announcement and forced update dialogs.
 */
class AnnouncementDialogFragment : DialogFragment() {

    /**
     * Values go into the arguments Bundle, so they are restored if the system recreates the
     * fragment; null strings fall back to defaults in readArguments.
     */
    companion object AnnouncementDialogFactory {
        const val ARG_DIALOG_TYPE = "dialogType"
        const val ARG_HEADER_TITLE = "headerTitle"
        const val ARG_CONTENT = "content"
        const val ARG_ACTION_LABEL = "actionLabel"
        const val ARG_CONTENT_IMAGE_URL = "contentImageUrl"
        const val ARG_ACTION_DEEP_LINK = "actionDeepLink"

        fun newInstance(
            dialogType: Int,
            headerTitle: String?,
            content: String?,
            actionLabel: String?,
            contentImageUrl: String?,
            actionDeepLink: String?
        ): AnnouncementDialogFragment {
            val args = Bundle()
            args.putInt(ARG_DIALOG_TYPE, dialogType)
            args.putString(ARG_HEADER_TITLE, headerTitle)
            args.putString(ARG_CONTENT, content)
            args.putString(ARG_ACTION_LABEL, actionLabel)
            args.putString(ARG_CONTENT_IMAGE_URL, contentImageUrl)
            args.putString(ARG_ACTION_DEEP_LINK, actionDeepLink)
            val fragment = AnnouncementDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    var dialogType: Int = 0
        private set
    private var headerTitle: String = ""
    private var content: String = ""
    private var actionLabel: String = ""
    private var contentImageUrl: String = ""
    private var actionDeepLink: String = ""
    var actionListener: ActionClickListener? = null
        private set
    val deepLink: String
        get() = actionDeepLink
    private var isTablet = false
    private var isShowing = false

    private fun readArguments() {
        // A missing type reads as 0, an announcement. Types other than 0 and 1 set no images, and
        // their button only notifies the listener.
        dialogType = arguments?.getInt(ARG_DIALOG_TYPE) ?: 0
        headerTitle = arguments?.getString(ARG_HEADER_TITLE, "") ?: ""
        content = arguments?.getString(ARG_CONTENT, "") ?: ""
        // The label falls back to the dismiss string when the key is missing or holds null.
        actionLabel = arguments?.getString(ARG_ACTION_LABEL, getString(R.string.dismiss)) ?: getString(R.string.dismiss)
        contentImageUrl = arguments?.getString(ARG_CONTENT_IMAGE_URL, "") ?: ""
        actionDeepLink = arguments?.getString(ARG_ACTION_DEEP_LINK, "") ?: ""
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Prevent the dialog from having a title
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background means only the inflated layout is drawn.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On failure the exception is logged and unread fields keep their initial values: empty
        // strings, type 0, non-tablet width.
        try {
            readArguments()
            isTablet = resources.getBoolean(R.bool.isTablet)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_announcement, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Clearing the flag lets show() display this instance again after it is dismissed.
        isShowing = false
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        // Width is applied in onStart because the dialog and its window exist by then.
        applyDialogWidth()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Load data to views
        when (dialogType) {
            0 -> {
                // Load data to header image view
                view.findViewById<ImageView>(R.id.headerImage).setImageResource(R.drawable.announcement_icon)

                // Load data to content image view
                view.findViewById<ImageView>(R.id.contentImage).loadResizedWithCallbacks(
                    Glide.with(this),
                    contentImageUrl)
            }
            1 -> {
                // Load data to header image view
                view.findViewById<ImageView>(R.id.headerImage).setImageResource(R.drawable.forced_update_icon)

                // Load data to content image view
                view.findViewById<ImageView>(R.id.contentImage).setImageResource(R.drawable.forced_update_phone)
            }
        }

        // Load data to header title text view
        view.findViewById<TextView>(R.id.headerTitleText).text = headerTitle

        // Load data to content text view
        view.findViewById<TextView>(R.id.contentText).text = content

        // Set text and click listener to action button
        view.findViewById<Button>(R.id.actionButton).text = actionLabel
        view.findViewById<Button>(R.id.actionButton).onClick {
            // The listener is notified first for both dialog types, with an empty string when no
            // deep link was given.
            actionListener?.onActionClick(deepLink)

            // Only an announcement closes on the button; the forced update dialog stays open after
            // the click.
            if (dialogType == 0) {
                // An announcement, close the dialog
                dismissAllowingStateLoss()
            } else if (dialogType == 1) {
                // Forced update dialog
                // Send forced update button click event
                EventBus.getDefault().post(ForcedUpdateButtonClickEvent())

                // Navigate to the deep link
                try {
                    // If no activity handles the deep link, the store page is tried instead; if
                    // that does not resolve either, nothing more happens.
                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(deepLink)
                    })
                } catch (e: android.content.ActivityNotFoundException) {
                    val appPackageName = "com.ixmevo.eyesup"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (intent.resolveActivity(EyesUpApplication.appContext.packageManager) != null)
                        EyesUpApplication.appContext.startActivity(intent)
                }
            }
        }
    }

    /**
     * Shows the dialog.
     *
     * This method shows the dialog if it is not already shown. It also catches any IllegalStateExceptions that might occur during the process.
     *
     * @param manager The FragmentManager to use for showing the dialog.
     * @param tag The tag to associate with the dialog.
     * @see android.support.v4.app.DialogFragment.show
     */
    override fun show(manager: FragmentManager, tag: String?) {
        // Repeated calls on the same instance are ignored while it is showing.
        if (isShowing) return

        // An IllegalStateException leaves isShowing false, so a later call can retry.
        try {
            val ft = manager.beginTransaction()
            ft?.add(this, tag)
            ft?.commit()
            isShowing = true
        } catch (e: IllegalStateException) {
            // the dialog is not shown
        }
    }

    /**
     * Applies a width to the dialog based on the device type.
     *
     * If the device is a tablet, the dialog width is set to 55% of the screen width. Otherwise, the dialog width is set to 90% of the screen width.
     *
     * @see DisplayMetrics
     */
    private fun applyDialogWidth() {
        try {
            val params: WindowManager.LayoutParams? = dialog.window?.attributes
            val displayMetrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels

            if (params != null) {
                if (isTablet) {
                    // Example: a 1080 px wide screen gives 594 px on a tablet and 972 px on a
                    // phone.
                    params.width = (width * 0.55).toInt()
                } else {
                    params.width = (width * 0.9).toInt()
                }
            }
            dialog.window!!.setAttributes(params)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    // Callback to handle action button click event
    interface ActionClickListener {
        fun onActionClick(deepLink: String)
    }
}
