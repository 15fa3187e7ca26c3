/*
 * Shows the first link found in a shared-text extra inside an in-app WebView, with a toolbar back
 * button and a reload/stop button. The web client swaps between a progress bar, an error container
 * and the page as loads start, finish or fail. Only http and https links load in place; mail,
 * phone and other schemes are handed to other apps, and the activity closes. Downloads go to the
 * system DownloadManager once storage permission is held, with the file name and URL kept in
 * fields between the request and the permission result.
 */
package com.ixmevo.eyesup.screens.activities

import android.annotation.TargetApi
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.CoordinatorLayout
import android.text.TextUtils
import android.view.View
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.format.extractFirstLink
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.openDialer
import com.ixmevo.eyesup.utils.format.openEmail
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showToast

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.net.URISyntaxException

class InAppWebViewActivity : BaseActivity(), View.OnClickListener,
    AlertDialogFragment.ButtonListener {

    /**
     * Set and cleared by setLoading and resetLoading; decides whether the right toolbar button
     * reloads or stops.
     */
    private var isLoading = false
    /**
     * Filled by the download listener and read later by downloadFile, possibly after a permission
     * round trip.
     */
    private var fileName = ""
    private var downloadUrl = ""

    /**
     * Queues downloadUrl into DownloadManager and reports the result with a toast. A
     * RuntimeException from building or queuing the request shows the unsupported-format toast
     * instead. In both cases the activity closes afterwards.
     */
    private fun downloadFile() {
        try {
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
            // The request is saved under the public Downloads folder; if the request or that folder
            // cannot be set up, the user is told the format is unsupported.
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)

            if (isActivityActive()) {
                Toast.makeText(applicationContext,
                    String.format(getString(R.string.downloading_file), fileName),
                    Toast.LENGTH_LONG).show()
            }
        } catch (e: RuntimeException) {
            if (isActivityActive()) {
                Toast.makeText(applicationContext,
                    String.format(getString(R.string.unsupported_file_format), fileName),
                    Toast.LENGTH_LONG).show()
            }
        }

        finish()
    }

    /**
     * Set on the WebView in setupWebView; WebView calls it when a response should be downloaded
     * rather than shown.
     */
    private val downloadListener = object : DownloadListener {
        override fun onDownloadStart(
            url: String,
            userAgent: String?,
            contentDisposition: String?,
            mimeType: String?,
            contentLength: Long
        ) {
            // Builds a name from the URL, the Content-Disposition header and the MIME type, for
            // example report.pdf for a URL ending in /report.pdf.
            fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            downloadUrl = url

            // Without permission, the request code 301 brings the result back to
            // onRequestPermissionsResult, which then calls downloadFile with the stored fields.
            if (MediaUtils.hasStoragePermissions(this@InAppWebViewActivity)) {
                downloadFile()
            } else {
                MediaUtils.requestStorageWritePermissions(this@InAppWebViewActivity, 301)
            }
        }
    }

    /**
     * A single client instance, attached to the WebView each time setupWebView runs.
     */
    private val webViewClient = InAppWebViewClient()

    private inner class InAppWebViewClient : WebViewClient() {

        // Each page start flips the loading state and hides both the page and the error view
        // behind the progress bar.
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            setLoading()
            showLoading()
        }

        override fun onPageFinished(view: WebView?, url: String?) {

            // onReceivedError for the main frame may already have shown the error container; this
            // check keeps that error visible instead of replacing it with a blank page.
            val emptyViewContainer = findViewById<View>(R.id.emptyErrorViewContainer)
            if (emptyViewContainer.visibility != View.VISIBLE) {
                showWebView()
            }

            resetLoading()
        }

        // This overload takes a WebResourceRequest, so it is only called on platform versions that
        // provide that error callback.
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)

            // Only an error on the main frame shows the error view; failures of images, scripts
            // or subframes leave the current content visible.
            if (request.isForMainFrame) {
                resetLoading()
                showError()
            }
        }

        // Used on newer platforms; the String overload below serves older ones. Both return true,
        // so WebView never navigates by itself and every link goes through handleUrl.
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val url = request?.url?.toString()
            handleUrl(view, url)
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            handleUrl(view, url)
            return true
        }

        // Non-web links are handed to other apps, falling back to the Play Store listing
        private fun handleUrl(view: WebView?, url: String?) {
            // isNetworkUrl is true only for http and https, and false for null; those URLs fall
            // through to loadUrl at the end.
            if (!URLUtil.isNetworkUrl(url)) {
                if (url != null && url.startsWith("mailto:")) {
                    openEmail(this@InAppWebViewActivity, url)
                } else if (url != null && url.startsWith("tel:")) {
                    openDialer(this@InAppWebViewActivity, url)
                } else {
                    // URI_INTENT_SCHEME parses intent: links into a full Intent; an unparseable
                    // URL is dropped and the page stays as it is.
                    val intent = try {
                        Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    } catch (e: URISyntaxException) {
                        return
                    }
                    // Clearing component and selector and requiring BROWSABLE means the parsed
                    // link can reach only activities that accept browser links, not a component it
                    // names directly.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    val packageName = intent.`package`
                    // Fallback order when the package exists: the parsed intent, then the app's
                    // launch intent, then the market: link, then the Play Store web page; the last
                    // failure is ignored.
                    if (isPackageInstalled(packageName)) {
                        finish()
                        try {
                            startActivity(intent)
                        } catch (onf: ActivityNotFoundException) {
                            try {
                                startActivity(
                                    packageManager.getLaunchIntentForPackage(packageName)
                                )
                            } catch (e: Exception) {
                                try {
                                    startActivity(Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=$packageName")
                                    ))
                                } catch (ex: ActivityNotFoundException) {
                                    try {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                                            )
                                        )
                                    } catch (ignored: Exception) {
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the package, the market: link is tried first and the web store
                        // page second.
                        try {
                            finish()
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$packageName")
                                )
                            )
                        } catch (anf: ActivityNotFoundException) {
                            finish()
                            try {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                                    )
                                )
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                }
                return
            }
            // Only reached for http and https links; loading through the WebView keeps navigation
            // in this activity.
            view?.loadUrl(url)
        }

        // Uses getPackageInfo as a presence test: NameNotFoundException means the package is not
        // installed.
        private fun isPackageInstalled(packageName: String?): Boolean {
            val packageManager = packageManager
            try {
                packageManager
                    .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                return true
            } catch (e: PackageManager.NameNotFoundException) {
                return false
            }

        }
    }

    /**
     * Every dialog tag leads to the app settings screen; the negative button does nothing.
     */
    override fun onPositiveClick(dialogTag: String?) {
        MediaUtils.openAppSettings(this@InAppWebViewActivity)
    }

    override fun onNegativeClick(dialogTag: String?) { }

    /**
     * Skips the toast once the activity is no longer active, so late callbacks show nothing.
     */
    override fun showError(message: String) {
        if (isActivityActive()) {
            showToast(this, message)
        }
    }

    /**
     * level is used as a string resource id; a value of -1 or lower shows nothing.
     */
    override fun setLevel(level: Int) {
        if (isActivityActive()) {
            if (level > -1) {
                showToast(this, getString(level))
            }
        }
    }

    /**
     * Walks back through WebView history before leaving the screen.
     */
    override fun onBackPressed() {

        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {

            R.id.toolbarLeftButton -> {
                if (findViewById<WebView>(R.id.webView).canGoBack()) {
                    findViewById<WebView>(R.id.webView).goBack()
                } else {
                    finish()
                }
            }


            // The same button reloads when idle and stops when loading, matching the icon set by
            // setLoading and resetLoading.
            R.id.toolbarRightButton -> {
                if (!isLoading) {
                    findViewById<WebView>(R.id.webView).reload()
                } else {
                    findViewById<WebView>(R.id.webView).stopLoading()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Without the WebView system feature the layout cannot host a WebView, so the screen
            // reports this and closes.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                setLevel(R.string.error_webview_available)
                finish()
                return
            }

            setContentView(R.layout.activity_webview)

            setupWebView()
        } catch (e: Exception) {
            setLevel(R.string.error_webview_available)
            finish()
        }
    }

    companion object {
        /**
         * Intent extra key whose text is searched for the first link to open.
         */
        @JvmField
        var extraSharedLink = "EXTRA_SHARED_LINK"
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Either code is passed to PermissionHelper; a full grant resumes the download stored by
        // the listener.
        if (requestCode == 301 ||
            requestCode == 305) {

            PermissionHelper.INSTANCE.dispatchPermissionResult(
                this@InAppWebViewActivity,
                permissions,
                grantResults,
                object : PermissionHelper.PermissionCallback {
                    override fun onAllGranted() {
                        downloadFile()
                    }

                    override fun onShowRationale() {
                        setLevel(R.string.storage_denied)
                    }

                    override fun onPermanentlyDenied() {
                        showTitle(R.string.enable_storage_in_settings)
                    }
                })
        }
    }

    /**
     * MAIN_ORDERED delivers on the main thread through a queue, so the view lookups here are
     * allowed. Setting up again reloads the shared link.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {

        showConnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
        setupWebView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        // Only a flag whose isEnabled is false shows the disconnected state.
        if (!event.isEnabled()) {
            showDisconnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
        }
    }

    /**
     * Called from onCreate and again on each connection event, so every step here must tolerate
     * being repeated. A text extra without a link closes the activity. Any other exception is only
     * printed and the screen stays open.
     */
    fun setupWebView() {
        try {

            val extractedUrl = intent.getStringExtra(extraSharedLink)?.extractFirstLink()

            if (!TextUtils.isEmpty(extractedUrl)) {
                showTitleView()
                setToolbarLeftIcon(R.drawable.back_icon_selector)
                // The cancel icon is shown before the first onPageStarted so the button state is
                // already set when loading begins.
                setStep(R.drawable.reload_cancel)

                findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener(this)
                findViewById<ImageButton>(R.id.toolbarRightButton).setOnClickListener(this)

                val webView = findViewById<WebView>(R.id.webView)

                webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                webView.webViewClient = webViewClient
                webView.webChromeClient = WebChromeClient()
                // JavaScript and DOM storage are both turned on for the loaded pages.
                webView.settings.domStorageEnabled = true
                webView.settings.javaScriptEnabled = true
                webView.setDownloadListener(downloadListener)

                val title = intent.getStringExtra("EXTRA_TOOLBAR_TITLE")

                if (!TextUtils.isEmpty(title)) {
                    findViewById<TextView>(R.id.titleText).text = title
                }

                // Posting defers the load until the current main-thread message is done; loadUrl
                // here does not pass through shouldOverrideUrlLoading.
                webView.post({
                    webView.loadUrl(extractedUrl)
                })

            } else {
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called when a page finishes or the main frame fails; after it, the right button reloads
     * again.
     */
    fun resetLoading() {
        isLoading = false
        setStep(R.drawable.reload)
    }

    fun setLoading() {
        isLoading = true
        setStep(R.drawable.reload_cancel)
    }

    /**
     * showLoading, showWebView and showError each leave exactly one of the progress bar, error
     * container and WebView visible.
     */
    fun showLoading() {
        findViewById<ProgressBar>(R.id.emptyLoadingProgressBar).show()
        findViewById<View>(R.id.emptyErrorViewContainer).hide()
        findViewById<WebView>(R.id.webView).hide()
    }

    fun showWebView() {
        findViewById<ProgressBar>(R.id.emptyLoadingProgressBar).hide()
        findViewById<View>(R.id.emptyErrorViewContainer).hide()
        findViewById<WebView>(R.id.webView).show()
    }

    fun showError() {
        findViewById<View>(R.id.emptyErrorViewContainer).show()
        findViewById<ProgressBar>(R.id.emptyLoadingProgressBar).hide()
        findViewById<WebView>(R.id.webView).hide()
    }
}
