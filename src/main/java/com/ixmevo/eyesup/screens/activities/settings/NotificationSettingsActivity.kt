/*
 * A notification settings screen that shows the app's push and sound preferences and links to
 * system settings pages for notifications, overlay permission and power management. Switch states
 * come from the view model's LiveData, and toggling a switch writes back through the same view
 * model. Each time the screen resumes, it works out which sections to show from the system
 * notification state, the SDK level and whether a power manager intent is available. Taps either
 * navigate, launch a system intent or open an info dialog, and EventBus events show the socket
 * connection status in the root container.
 */
package com.ixmevo.eyesup.screens.activities.settings

import android.annotation.TargetApi
import android.app.NotificationManager
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.NotificationManagerCompat
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.dialogs.MessageDialogFragment
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.utils.IntentLauncher
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.viewmodels.NotificationSettingsViewModel

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotificationSettingsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate before setupListeners and observeViewModel run, because the switch
     * listeners and observers both use it.
     */
    lateinit var viewModel: NotificationSettingsViewModel

    //region SETUP

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)

        // Scoped to this activity through ViewModelProviders, so the same instance and its
        // LiveData survive configuration changes.
        viewModel = ViewModelProviders
                .of(this).get(NotificationSettingsViewModel::class.java)

        val title: TextView = findViewById(R.id.titleText)
        title.text = getString(R.string.notification_settings)

        // Listeners are attached before observing so that the first LiveData values also pass
        // through the switch listeners if they change a switch's state.
        setupListeners()
        observeViewModel()

    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume rather than once in onCreate, so returning from the system
        // notification page shows the new state straight away.
        if (isNotificationEnabled(this)) {

            // Notification Enabled

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O uses notification channels
                findViewById<LinearLayout>(R.id.notificationSoundContainer).hide()
            } else {
                // Below O the app's own sound switch is shown, because there are no channels
                // carrying a per-channel sound setting.
                findViewById<LinearLayout>(R.id.notificationSoundContainer).show()
            }
            findViewById<TextView>(R.id.turnOnNotificationText).hide()
            findViewById<LinearLayout>(R.id.notificationPushContainer).show()

        } else {

            // Notification Disabled
            findViewById<TextView>(R.id.turnOnNotificationText).show()
            // With notifications off, only the turn-on prompt stays visible. The push and sound
            // rows are hidden so their switches can't be changed.
            findViewById<LinearLayout>(R.id.notificationPushContainer).hide()
            findViewById<LinearLayout>(R.id.notificationSoundContainer).hide()

        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The overlay permission screen opened by openOverlaySettings exists only on M and
            // above, so the banner row is hidden on older versions.
            findViewById<LinearLayout>(R.id.notificationSystemBannerHolder).setVisibleIf(false)
        }

        // Shown only when IntentLauncher reports an intent this device supports. Otherwise the
        // power manager Go button would have nothing to open.
        findViewById<LinearLayout>(R.id.notificationSystemPowerHolder).setVisibleIf(IntentLauncher.hasSupportedIntent(applicationContext))

    }

    private fun setupListeners() {
        findViewById<ImageButton>(R.id.toolbarLeftButton)?.setOnClickListener(this)
        findViewById<TextView>(R.id.turnOnNotificationText)?.setOnClickListener(this)
        findViewById<TextView>(R.id.systemNotificationPowerGo)?.setOnClickListener(this)
        findViewById<TextView>(R.id.systemNotificationTextGo)?.setOnClickListener(this)
        findViewById<TextView>(R.id.systemNotificationBannerGo)?.setOnClickListener(this)
        findViewById<TextView>(R.id.systemNotificationPowerInfo)?.setOnClickListener(this)
        findViewById<TextView>(R.id.systemNotificationTextInfo)?.setOnClickListener(this)
        findViewById<TextView>(R.id.systemNotificationBannerInfo)?.setOnClickListener(this)
        // CompoundButton calls this listener only when the checked state actually changes. A
        // programmatic set from the observer to the same value is therefore not echoed back.
        findViewById<SwitchCompat>(R.id.notificationSoundSwitch)
                .setOnCheckedChangeListener { _, isChecked ->
                    viewModel.setSoundEnabled(isChecked)
                }

        findViewById<SwitchCompat>(R.id.notificationPushSwitch)
                .setOnCheckedChangeListener { _, isChecked ->
                    if (!isChecked) {
                        // Only turning push off is logged. The safe call skips logging when
                        // analytics is null.
                        EyesUpApplication.analytics?.logEvent("Settings_Turn_Off_Push_Notifications", null)
                    }
                    viewModel.setPushEnabled(isChecked)
                }

    }

    private fun observeViewModel() {

        // A null LiveData value is shown as checked, so both switches default to on until a value
        // arrives.
        viewModel.pushEnabled.observe(this,
                Observer<Boolean> { boolean ->
                    findViewById<SwitchCompat>(R.id.notificationPushSwitch)
                            .isChecked = boolean ?: true
                })

        viewModel.soundEnabled.observe(this,
                Observer<Boolean> { boolean ->
                    findViewById<SwitchCompat>(R.id.notificationSoundSwitch)
                            .isChecked = boolean ?: true
                })

    }

    //endregion

    //region ACTIVITY RESULTS

    @TargetApi(Build.VERSION_CODES.M)
    override fun onActivityResult(request: Int, result: Int, extras: Intent?) {
        super.onActivityResult(request, result, extras)

        // The overlay check result is read here but not stored. The banner row is not updated from
        // it.
        when (request) {
            CODE_OVERLAY_REQUEST -> Settings.canDrawOverlays(this)
        }

    }

    //endregion

    //region CLICK HANDLING

    override fun onClick(view: View) {
        super.onClick(view)

        // These two values are assigned only in the three Info branches. Every other branch
        // returns before showAnnouncement, which satisfies Kotlin's definite-assignment rule.
        var title: String
        var message: String

        when (view.id) {
            R.id.toolbarLeftButton -> {
                onBackPressed()
                return
            }
            R.id.turnOnNotificationText -> {
                openNotificationSettings(this)
                return
            }
            R.id.systemNotificationBannerInfo -> {
                title = getString(R.string.system_banner_manager)
                message = getString(R.string.system_banner_message)
            }
            R.id.systemNotificationTextInfo -> {
                title = getString(R.string.system_notification)
                message = getString(R.string.system_notification_message)
            }
            R.id.systemNotificationPowerInfo -> {
                title = getString(R.string.system_power_manager)
                message = getString(R.string.system_power_manager_message)
            }
            R.id.systemNotificationPowerGo -> {
                try {
                    // Any exception from IntentLauncher, for example when no matching activity
                    // exists, is turned into an error message instead of a crash.
                    IntentLauncher.launchSupportedIntents(applicationContext)
                } catch (e: Exception) {
                    showError(getString(R.string.system_power_manager_error))
                }
                return
            }
            R.id.systemNotificationTextGo -> {
                val intent = Intent()
                // The branches depend on SDK level. Above N_MR1 (API 26+) the package goes in the
                // documented extra. On API 21–25 the settings app reads app_package and app_uid.
                // Below 21 the general app details page is opened instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.putExtra("app_package", packageName)
                    intent.putExtra("app_uid", applicationInfo.uid)
                } else {
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse("package:" + packageName)
                }

                // If no settings activity resolves, the exception is swallowed and the tap does
                // nothing.
                try {
                    startActivity(intent)
                } catch (exception: Exception) {

                }
                return
            }
            R.id.systemNotificationBannerGo -> {
                openOverlaySettings()
                return
            }
            else -> {
                return
            }
        }

        showAnnouncement(title, message)

    }

    //endregion

    //region SOCKET CONNECTION

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        // MAIN_ORDERED delivers the event on the main thread, queued after any work already
        // running there, so touching views here is allowed.
        showConnected(findViewById<LinearLayout>(R.id.container))
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        // TelemetryFlag is shown as disconnected only when its flag is off. An enabled flag leaves
        // the UI unchanged.
        if (!event.isEnabled) {
            showDisconnected(findViewById<LinearLayout>(R.id.container))
        }
    }

    //endregion

    //region HELPER METHODS

    // Opens the system settings page specifically for notifications.
    private fun openNotificationSettings(context: Context, channelId: String? = null) {
        var intent = Intent()

        when {
            // Because this function is private and called here only without a channelId, the
            // channel branch is never taken from this activity.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                if (channelId != null) {
                    intent.action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                } else {
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                }
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            }
            // API 25 (N_MR1) fails this condition and falls through to else, which sends
            // app_package without app_uid. For example, API 22 takes this branch with both extras,
            // and API 19 gets the app details page.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", context.packageName)
                intent.putExtra("app_uid", context.applicationInfo.uid)
            } else {
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                intent.data = Uri.parse("package:" + context.packageName)
            }
            else -> {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", context.packageName)
            }
        }

        // Unlike the systemNotificationTextGo handler, this call is not wrapped in try/catch, so
        // an unresolved intent throws to the caller.
        context.startActivity(intent)

    }

    /**
     * Returns true unless notifications are blocked. On O and above it checks the given channel's
     * importance, or the app-wide importance when channelId is null or empty. Below O it uses
     * NotificationManagerCompat, for example returning false when the user disabled the app's
     * notifications on API 23.
     */
    private fun isNotificationEnabled(context: Context, channelId: String? = null): Boolean {
        var result = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O uses notification channels
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            when {
                !TextUtils.isEmpty(channelId) -> {
                    // Not reached from this activity, because onResume calls this without a
                    // channelId.
                    val channel = notificationManager.getNotificationChannel(channelId)
                    if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                        result = false
                    }
                }
                else -> if (notificationManager.importance == NotificationManager.IMPORTANCE_NONE) {
                    result = false
                }
            }

        } else {
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            result = notificationManagerCompat.areNotificationsEnabled()
        }

        return result
    }

    /**
     * Does nothing below M. On M and above it opens the per-package overlay permission page and
     * expects a result under CODE_OVERLAY_REQUEST.
     */
    fun openOverlaySettings() {
        // Command to open the management activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val intent: Intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()))
                // If the device has no activity for this action, the ActivityNotFoundException is
                // caught and no screen opens.
                startActivityForResult(intent, CODE_OVERLAY_REQUEST)
            } catch (exception: ActivityNotFoundException) {
            }

        }

    }

    private fun showAnnouncement(title: String, message: String) {
        try {
            // The isActivityActive check guards against showing a fragment dialog after the
            // activity is finishing or stopped. Any exception that still occurs is only printed.
            if (isActivityActive()) {
                val dialog = MessageDialogFragment.newInstance(
                        0,
                        title,
                        message,
                        getString(R.string.dismiss),
                        "")

                // Uses the fixed tag announcement, so each tap adds a new dialog under the same
                // tag.
                dialog.show(supportFragmentManager, "announcement")
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    //endregion

    companion object {
        /**
         * Request code passed to startActivityForResult and matched in onActivityResult to
         * recognise the overlay settings result.
         */
        private const val CODE_OVERLAY_REQUEST = 318
    }

}
