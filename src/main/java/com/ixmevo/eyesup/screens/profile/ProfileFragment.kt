/*
 * Shows one user's profile. The user id comes from the fragment arguments, and the profile data
 * comes from the host activity, cast to ProfileView. A ContactActionPresenter is built with this
 * fragment as its SimpleStatusView and acts as the click listener for the friends, followers and
 * username rows. The overridden view methods are the callbacks it can use. Pull-to-refresh posts a
 * ProfileSelectedEvent, and bindProfile renders the data and stops the spinner. The presenter
 * exists only after onViewCreated, so later lifecycle calls depend on it.
 */
package com.ixmevo.eyesup.screens.profile

import android.content.Context
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.events.ProfileSelectedEvent
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.presenters.ContactActionPresenter
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.views.ProfileView
import com.ixmevo.eyesup.screens.views.SimpleStatusView
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.NumberUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.openConnections
import com.ixmevo.eyesup.utils.format.openEditProfile
import com.ixmevo.eyesup.utils.format.show
import kotlinx.android.synthetic.main.fragment_profile.*
import org.greenrobot.eventbus.EventBus

class ProfileFragment: BaseFragment(), SimpleStatusView {

    companion object {
        /**
         * The id is stored under "user_id", the same key that onViewCreated reads back, so the two
         * strings must match.
         */
        fun newInstance(profileUserId: String): ProfileFragment {
            val fragment = ProfileFragment()
            val bundle = Bundle()
            bundle.putString("user_id", profileUserId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * This is assigned in onViewCreated. Reaching onPause, onResume or the options listener before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter:ContactActionPresenter
    private var contactView: ProfileView? = null
    private var userId: String? = null
    private var optionsDialog: BottomMenuFragment? = null
    /**
     * The current user is read once, when the fragment is constructed, and is not refreshed later.
     */
    private var user:User? = UserFacade.getCurrentUser()

    /**
     * Ids are compared with ==, so a missing profile user together with a missing current user
     * (null == null) also counts as the own profile.
     */
    private fun isOwnProfile():Boolean {
        return this.contactView?.getProfileUser()?._id == user?._id
    }

    /**
     * Returns an empty string for the own profile, for a missing profile user, or for a null first
     * name.
     */
    private fun getFirstNameIfOther(): String {
        val profileUser = this.contactView?.getProfileUser()
        return if (this.isOwnProfile() || profileUser == null)"" else profileUser.firstName ?: ""
    }


    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host activity must implement ProfileView, otherwise this cast throws
        // ClassCastException.
        contactView = context as ProfileView
    }

    private val optionsListener = object:BottomMenuFragment.ItemClickListener {
        override fun onItemClick(itemId: Int) {
            // Passes the value stored by showPhoneOptions, as text, along with the id of the
            // tapped menu item to the presenter.
            presenter.performContactAction(optionsDialog?.getSelectedValue().toString(),itemId)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.arguments?.let {
            userId = it.getString("user_id")
        }

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimaryLight, R.color.purple)
        swipeRefresh.setOnRefreshListener {
            // Refreshing asks for the profile again by posting its id on the default EventBus.
            // Nothing is posted when there is no user id.
            userId?.let { it1 -> EventBus.getDefault().post(ProfileSelectedEvent(it1)) }
            // With no network or an idle socket, the spinner is stopped at once. Otherwise it
            // keeps spinning until bindProfile clears it.
            if (!NetworkUtils.hasNetworkConnection(activity) || SocketManager.isIdle())
                swipeRefresh.isRefreshing = false
        }
        presenter = ContactActionPresenter(activity as BaseActivity, this)
    }

    /**
     * This can arrive before the view exists. bindProfile guards against that with its
     * profileContainer null check.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (contactView?.getProfileUser() != null) {
                bindProfile()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        presenter.unregisterEventBus()
    }

    override fun onResume() {
        super.onResume()
        // Unregistering first means a presenter that is still registered ends up registered only
        // once.
        presenter.unregisterEventBus()
        presenter.registerEventBus()
    }

    override fun showPhoneOptions(message:String) {
        if (canShowDialogs()) {
            try {
                // Builds a bottom menu with copy, call and save entries under the phone options
                // title. Any exception while showing it is printed and then ignored.
                optionsDialog = BottomMenuFragment.newInstance(intArrayOf(R.string.copy, R.string.call, R.string.save), R.string.phone_options)
                optionsDialog?.setSelectedValue(message)
                optionsDialog?.setItemClickListener(optionsListener)
                optionsDialog?.show(childFragmentManager, optionsDialog?.tag)
            } catch (e:Exception) {
                e.printStackTrace()
            }
        }
    }

    fun bindProfile() {
        // The synthetic view lookup gives null when there is no inflated view, so binding is
        // skipped in that case.
        if (profileContainer != null) {
            profileContainer.show()
            val profileUser = contactView?.getProfileUser()
            if (profileUser != null) {
                // Unavailable users show only their name and username. The friends, followers and
                // about sections are hidden.
                if (profileUser.isAvailable) {
                    profileName.text = profileUser.fullName?.trim()
                    profileUsername.text = profileUser.displayUserName
                    friendsCount.text = profileUser.friendsCount?.let { NumberUtils.formatCount(it) }
                    followersCount.text = profileUser.subscribersCount?.let { NumberUtils.formatCount(it) }
                    friendsLayout?.setOnClickListener(presenter)
                    followersLayout?.setOnClickListener(presenter)
                    profileUsernameLayout?.setOnClickListener(presenter)
                    if (profileUser.isVerified)
                        verifiedView.show()
                    else
                        verifiedView.hide()
                    // The about text has three cases. A user's own about text is shown in the
                    // about color with ellipsizing. An empty about on the own profile shows a
                    // settings prompt plus the edit button. An empty about on another profile
                    // shows sample text.
                    if (profileUser.about.isNotEmpty()) {
                        profileAbout.setTextColor(ResourcesCompat.getColor(resources,R.color.about_color,null))
                        profileAbout.setSocialText(profileUser.about,showEllipsize = true)
                        editNow.hide()
                    } else {
                        if (isOwnProfile()) {
                            profileAbout.setSocialText(getString(R.string.profile_settings_text))
                            profileAbout.setTextColor(ResourcesCompat.getColor(resources,R.color.profile_number_label_color,null))
                            editNow.show()
                            editNow?.setOnClickListener {
                                activity?.run {
                                    openEditProfile(this, true)
                                }
                            }
                        } else {
                            profileAbout.setTextColor(ResourcesCompat.getColor(resources,R.color.about_color,null))
                            profileAbout.setSocialText(getString(R.string.about_sample))
                            editNow.hide()
                        }
                    }
                    friendsLayout.show()
                    followersLayout.show()
                    profileAboutContainer.show()

                } else {
                    profileName.text = profileUser.fullName?.trim()
                    profileUsername.text = profileUser.displayUserName
                    friendsLayout.hide()
                    followersLayout.hide()
                    profileAboutContainer.hide()
                }

                // The refresh spinner is stopped only when a profile user was actually bound.
                swipeRefresh.isRefreshing = false
            }
        }
    }

    override fun openFriends() {
        val profile = this.contactView?.getProfileUser()
        // A null count becomes 0. For example, with friendsCount null, 0 > 0 is false, so the
        // empty-contacts message is shown instead.
        if ((profile?.friendsCount ?: 0) > 0) {
            // Connection type 1 is used for the own profile and 3 for another user's.
            // openFollowers uses 2.
            val type = if (this.isOwnProfile()) 1 else 3
            val firstName = if (this.isOwnProfile() || profile == null) "" else  profile.firstName ?: ""
            activity?.run {
                // The non-null assertion holds because a count above zero implies the profile user
                // was not null.
                openConnections(this, type, profile?._id!!, firstName)
            }
        } else {
            if (this.isOwnProfile())
                (activity as BaseActivity).setLevel(R.string.empty_contact_title)
            else
                (activity as BaseActivity).setLevel(R.string.empty_contact_title_non_current)
        }
    }

    override fun openFollowers() {
        val profile = this.contactView?.getProfileUser()
        if ((profile?.subscribersCount?:0) > 0) {
            val firstName = if (this.isOwnProfile() || profile == null) "" else  profile.firstName ?: ""
            activity?.run {
                // The first name is empty for the own profile, otherwise it comes from
                // getFirstNameIfOther.
                openConnections(this, 2, profile?._id!!, if (this@ProfileFragment.isOwnProfile()) ""  else this@ProfileFragment.getFirstNameIfOther())
            }
        } else {
            // When there are no followers, the level is set with a title that differs for the own
            // profile and another user's.
            if (this.isOwnProfile())
                (activity as BaseActivity).setLevel(R.string.empty_followers_title)
            else
                (activity as BaseActivity).setLevel(R.string.empty_followers_title_non_current)
        }
    }

    override fun copyUsername() {
        val profile = this.contactView?.getProfileUser()
        if (profile != null)
            // The username is copied to the clipboard under the profile string as its label.
            // Nothing happens when there is no profile user.
            MediaUtils.copyToClipboard(activity, getString(R.string.profile), profile.username)
    }

    /**
     * Gives callers the phone options dialog currently stored, which is null until
     * showPhoneOptions has built one.
     */
    fun getOptionsDialog():BottomMenuFragment? {
        return this.optionsDialog
    }
}
