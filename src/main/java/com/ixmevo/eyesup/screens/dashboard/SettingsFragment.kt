/*
 * Settings screen that shows the current user's name and avatar and forwards taps on its rows to a
 * SettingsPresenter, which calls back through the SettingsView methods here. The presenter is
 * created in onViewCreated and registered on the event bus, asked to fetch the user and show the
 * profile in onStart, and unregistered in onDestroy. Password checks run through a single
 * PasswordDialog whose loading and error state the presenter drives. View lookups go through a
 * lazily filled id-to-View map that is emptied in onDestroyView, so each new view gets fresh
 * lookups.
 */
package com.ixmevo.eyesup.screens.dashboard

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.ixmevo.eyesup.GlideAccess
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.PasswordDialog
import com.ixmevo.eyesup.presenters.SettingsPresenter
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.ReportProblemActivity
import com.ixmevo.eyesup.screens.activities.settings.NearbySettingsActivity
import com.ixmevo.eyesup.screens.activities.settings.NotificationSettingsActivity
import com.ixmevo.eyesup.screens.views.SettingsView
import com.ixmevo.eyesup.utils.FileCacheUtils
import com.ixmevo.eyesup.utils.format.loadAvatar
import com.ixmevo.eyesup.utils.format.logoutUser
import com.ixmevo.eyesup.utils.format.openAccountSettings
import com.ixmevo.eyesup.utils.format.openActivityClearingTask
import com.ixmevo.eyesup.utils.format.openConnections
import com.ixmevo.eyesup.utils.format.openContactProfileSimple
import java.util.HashMap

class SettingsFragment : BaseFragment(), SettingsView {

    /**
     * Replaced on every view creation, so callbacks always reach the presenter bound to the
     * current view.
     */
    private lateinit var presenter: com.ixmevo.eyesup.presenters.SettingsPresenter
    /**
     * The dialog currently shown, or null; every password method here does nothing while it is
     * null.
     */
    private var passwordDialog:PasswordDialog? = null


    override fun setAvatarName(name: String) {
        (findCachedView(R.id.profileImage) as? AvatarView)?.setAvatarUser(name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_settings, container, false)

    override fun setUserName(name: String) {
        (findCachedView(R.id.userTextName) as? TextView)?.text = name
    }

    override fun openNearbySettings() {
        activity?.let { openActivityClearingTask(it, NearbySettingsActivity::class.java) }
    }

    /**
     * The dialog is reset and dismissed and the keyboard hidden before account settings open with
     * the verified password. Dropping the reference afterwards turns later presenter callbacks on
     * the dialog into no-ops.
     */
    override fun storePassword(password: String) {
        passwordDialog?.reset()
        dismissPasswordDialog()
        hideKeyboard()
        openAccountSettings(requireActivity(), password)
        passwordDialog = null
    }

    override fun hidePasswordProgress() {
        passwordDialog?.setLoading(false)
    }

    /**
     * Once the password is wrong, the dialog cannot be dismissed by back or outside taps.
     */
    override fun showPasswordIncorrect() {
        hidePasswordProgress()
        passwordDialog?.showError(getString(R.string.error_password_incorrect))
        passwordDialog?.isCancelable = false
    }

    override fun showPasswordProgress() {
        passwordDialog?.setLoading(true)
    }

    override fun dismissPasswordDialog() {
        passwordDialog?.dismiss()
    }

    override fun showPasswordVerifyError() {
        hidePasswordProgress()
        passwordDialog?.showError(getString(R.string.error_verify_password))
    }

    /**
     * Any earlier dialog is dismissed first, so only one is ever referenced. The presenter
     * receives its button clicks, and clear wipes any previous input. Failures while showing are
     * printed and swallowed, leaving the screen as it was.
     */
    override fun showPasswordDialog(clear:Boolean) {
        try{
            if (canShowDialogs()){
                dismissPasswordDialog()
                passwordDialog = PasswordDialog.Companion.newInstance(getString(R.string.signup_enter_password))
                passwordDialog?.setOnDialogButtonClickedListener(presenter)
                if (clear){
                    passwordDialog?.reset()
                }
                passwordDialog?.show(requireActivity().supportFragmentManager, "password")
                passwordDialog?.isCancelable = false
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Loads url into the profile avatar cropped to a circle with animation off. It does nothing if
     * that view is missing.
     */
    override fun loadAvatarImage(url: String?) {
        // Only load while the hosting activity is at least created
        if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.CREATED) == true) {
            (findCachedView(R.id.profileImage) as? AvatarView)?.loadAvatar(GlideAccess.getGlideWithProgress(requireContext()), url, null, null, RequestOptions().centerCrop().circleCrop().dontAnimate(), null)
        }
    }

    /**
     * Asks for confirmation before logging out, and only the positive button acts. The dialog is
     * not cancelable, so the user must pick a button. Exceptions are printed and swallowed.
     */
    override fun showLogoutDialog() {
        try{
        if (canShowDialogs()){
            val alertDialog = AlertDialogFragment.newTextInstanceWithLabels(getString(R.string.confirm_logout), 2, R.string.logout, R.string.cancel_, "", true)
            alertDialog.isCancelable = false
            alertDialog.setListener(object:AlertDialogFragment.ButtonListener{
                override fun onPositiveClick(tag: String) {
                    logout()
                }

                override fun onNegativeClick(tag: String) {

                }

            })
            alertDialog.show(childFragmentManager, "")

        }
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * The id passed on is null when no user is signed in.
     */
    override fun openUserProfile() {
        openContactProfileSimple(requireContext(), UserFacade.getCurrentUser()?._id)
    }

    /**
     * Runs only while attached, since requireActivity throws otherwise. Cached suggestions and
     * notifications are cleared and the tap is logged before the user is logged out. Cache folders
     * are removed only if a context is still available.
     */
    override fun logout() {
        if (isAdded){
            ModelCache.clearSearchSuggestions()
            ModelCache.clearNotifications()
            EyesUpApplication.analytics?.logEvent("Settings_Tap_Logout", null)
            logoutUser(requireActivity())
            context?.let { FileCacheUtils.INSTANCE.clearCacheFolders(it) }
            finish()
        }
    }

    override fun openNotificationSettings() {
        activity?.let { openActivityClearingTask(it, NotificationSettingsActivity::class.java) }
    }

    /**
     * The host must be a BaseActivity; the result for request code 9081 goes to that activity, not
     * to this fragment.
     */
    override fun openReportProblem() {
        (requireActivity() as BaseActivity).startActivityForResult(Intent(requireActivity(), ReportProblemActivity::class.java), 9081)
    }

    /**
     * Runs on every start, so the profile is refreshed each time the screen becomes visible.
     */
    override fun onStart() {
        super.onStart()
        presenter.fetchUser()
        presenter.showProfile()

    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.unregisterEventBus()
    }

    /**
     * Maps view ids to views of the current layout; created on first lookup.
     */
    private var viewCache:HashMap<Int, View?>? = null

    /**
     * Returns the cached view if present, else looks it up in the fragment's root view and stores
     * it. Example: the first call for R.id.profileImage runs findViewById, and later calls read
     * the map. Returns null, caching nothing, when there is no root view or the id is absent.
     */
    fun findCachedView(viewId: Int):View? {
        if (viewCache== null){
            viewCache = HashMap()
        }
        viewCache?.let {
            var view = it[viewId]
            if (it[viewId] == null){
                view = this.view?.findViewById(viewId) ?: return null
                it[viewId] = view
            }
            return view
        }
        return null
    }

    /**
     * Called from onDestroyView so views of a destroyed layout are never handed out for the next
     * one.
     */
    fun clearViewCache() {
       viewCache?.clear()
    }

    /**
     * Does nothing if the presenter has no current user id.
     */
    override fun openUserDetails() {
        val uid = presenter.getCurrentUser()?._id
        uid?.let {
            openConnections(requireContext(), 6, it)
        }
    }

    /**
     * Every row shares the presenter as click listener. The hard casts throw if a row is missing
     * or is not a LinearLayout, so this must run only after the view exists.
     */
    override fun bindClickListeners() {
        (findCachedView(R.id.profileLayout) as LinearLayout).setOnClickListener(presenter)
        (findCachedView(R.id.followLayout) as LinearLayout).setOnClickListener(presenter)
        (findCachedView(R.id.accountLayout) as LinearLayout).setOnClickListener(presenter)
        (findCachedView(R.id.notificationLayout) as LinearLayout).setOnClickListener(presenter)
        (findCachedView(R.id.reportLayout) as LinearLayout).setOnClickListener(presenter)
        (findCachedView(R.id.helpLayout) as LinearLayout).setOnClickListener(presenter)
        (findCachedView(R.id.nearbyLayout) as LinearLayout).setOnClickListener(presenter)
        (findCachedView(R.id.aboutLayout) as LinearLayout).setOnClickListener(presenter)
        (findCachedView(R.id.logoutLayout) as LinearLayout).setOnClickListener(presenter)
        (findCachedView(R.id.featureRequestLayout) as LinearLayout).setOnClickListener(presenter)

    }

    /**
     * The presenter is created here, so it exists before onStart calls it. A previous presenter's
     * event bus registration is undone when the view is recreated, and the last one's in onDestroy.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (::presenter.isInitialized) {
            presenter.unregisterEventBus()
        }
        presenter = SettingsPresenter(requireContext(), this, lifecycle)
        presenter.refreshView()
        presenter.registerEventBus()
        // Keeps the soft keyboard hidden whenever this screen's view is created.
        activity?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * Drops cached views together with the view they belong to.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
    }
}
