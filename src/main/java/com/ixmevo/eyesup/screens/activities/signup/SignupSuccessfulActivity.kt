package com.ixmevo.eyesup.screens.activities.signup

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.presenters.HomeMenuPresenter
import com.ixmevo.eyesup.screens.dashboard.DashboardFragment
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.views.ThreeActionView
import com.ixmevo.eyesup.utils.format.openInviteFriendsAfterSignup
import com.ixmevo.eyesup.utils.format.openMainTab

/**
 * Last signup step: the account is ready. Offers the Discover board or inviting friends from the
 * phone's contacts; either way the user is now fully logged in.
 */
class SignupSuccessfulActivity : BaseActivity(), ThreeActionView {

    private lateinit var presenter: HomeMenuPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_successful)
        presenter = HomeMenuPresenter(this, this)
        // Signup is complete: from now on the app starts on the main screen.
        PreferenceStore.putEncryptedString(this, "user_logged_in", "user_logged_main")
        SocketManager.connect("SIGNUP SUCCESS")
        PreferenceStore.putBoolean(this, "signup_email_pass_passed", false)
        UserFacade.getCurrentUser()?.firstName?.let {
            findViewById<TextView>(R.id.welcomeText).text = getString(R.string.signup_successful_welcome, it)
        }
        findViewById<View>(R.id.discover).setOnClickListener(this)
        findViewById<View>(R.id.inviteFriends).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.discover, R.id.inviteFriends -> presenter.onMenuItemSelected(v.id)
            else -> super.onClick(v)
        }
    }

    override fun onBackPressed() {
        presenter.onBack()
    }

    override fun goBack() {
        openDiscoverBoard()
    }

    override fun openDiscoverBoard() {
        openMainTab(this, 0, DashboardFragment.getSecondTabIndex())
        finish()
    }

    override fun openInviteFriends() {
        openInviteFriendsAfterSignup(this)
        finish()
    }
}
