/*
 * Hosts a user profile whose logic is in ProfilePresenter. The activity is the presenter's
 * ProfileView: header clicks, app bar offsets, activity results and permission results go to the
 * presenter, which answers through the ProfileView methods below. A TabLayout under the header
 * swaps the fragment container between ProfileFragment and two PostFeedFragment pages. showProfile
 * stores the loaded user, which the menus, the message screen and tab switches read later. The
 * presenter is registered and asked to fetch in onCreate and released in onDestroy.
 */
package com.ixmevo.eyesup.screens.activities

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.ActivityCompat
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.presenters.ProfilePresenter
import com.ixmevo.eyesup.screens.activities.settings.OtherUserSettingsActivity
import com.ixmevo.eyesup.screens.dashboard.PostFeedFragment
import com.ixmevo.eyesup.screens.profile.ProfileFragment
import com.ixmevo.eyesup.screens.views.ProfileView
import com.ixmevo.eyesup.utils.format.openChatWithUser
import com.ixmevo.eyesup.utils.format.openEditProfile
import com.ixmevo.eyesup.utils.format.openForwardUser
import com.ixmevo.eyesup.utils.format.openImageCrop
import com.ixmevo.eyesup.utils.format.openProfileMediaGallery
import com.ixmevo.eyesup.utils.format.openReportUser

/**
 * A user's profile (extra USERID; CHECKSERVER from notifications): cover and profile photos, name,
 * follow / friend / message / call buttons or, on one's own profile, photo changes and the editor;
 * the "about" page below is ProfileFragment. Friend requests can be accepted or ignored here.
 */
class ContactActivity : BaseActivity(), ProfileView {

    private lateinit var presenter: ProfilePresenter
    /**
     * Null until showProfile runs. openMessageScreen does nothing while it is null, and a tab
     * switch only binds the about page once it is set.
     */
    private var profileUser: User? = null
    /**
     * An empty string when the USERID extra is missing; with an empty id the profile is never
     * treated as one's own.
     */
    private var userId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        userId = intent.getStringExtra("USERID") ?: ""
        presenter = ProfilePresenter(this, this, lifecycle)
        presenter.bindProfile(this, userId)

        findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener(this)
        // All these views click straight into the presenter; only the left toolbar button goes to
        // this activity's onClick.
        for (id in intArrayOf(R.id.toolbarRightButton, R.id.coverImage, R.id.profileImage, R.id.followButton,
                R.id.followingButton, R.id.friendButton, R.id.messageButton, R.id.callButton, R.id.videoButton,
                R.id.acceptButton, R.id.ignoreButton)) {
            findViewById<View>(id).setOnClickListener(presenter)
        }
        findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(presenter.offsetChangedListener)

        // Only on a fresh start; after recreation the FragmentManager restores the fragment
        // already in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.profileFragmentContainer, ProfileFragment.newInstance(userId))
                    .commit()
        }
        // The profile's pages: about (ProfileFragment), the user's posts (feed 2) and tagged posts (feed 3).
        val tabs = findViewById<TabLayout>(R.id.profileTabs)
        // The tabs are added before the listener exists, so selecting the first tab fires nothing;
        // the page shown at start is the one committed above.
        for (title in intArrayOf(R.string.about, R.string.posts, R.string.tagged)) tabs.addTab(tabs.newTab().setText(title))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tab position plus one gives the feed type: position 1 gives feed 2 and
                // position 2 gives feed 3.
                val page = if (tab.position == 0) ProfileFragment.newInstance(userId) else PostFeedFragment.newProfileInstance(tab.position + 1, 0, userId)
                // commitNow attaches the page at once, so the next line can bind it.
                supportFragmentManager.beginTransaction().replace(R.id.profileFragmentContainer, page).commitNow()
                // Before the profile has loaded, showProfile binds the about page instead, through
                // findFragmentById.
                if (profileUser != null) (page as? ProfileFragment)?.bindProfile()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        presenter.register()
        presenter.fetchProfile()
    }

    override fun onDestroy() {
        // Released before super.onDestroy, the reverse of the register call in onCreate.
        presenter.release()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cropped profile photo (507) or a new cover (408, 410) is uploaded by the presenter.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                507 -> findViewById<View>(R.id.profilePhotoProgress).visibility = View.VISIBLE
                408, 410 -> findViewById<View>(R.id.coverPhotoProgress).visibility = View.VISIBLE
            }
        }
        // The presenter sees every result, cancelled ones included; the progress indicators above
        // appear only for RESULT_OK.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.toolbarLeftButton) onBackPressed() else super.onClick(v)
    }

    private fun showMenu(items: IntArray, title: String, listener: BottomMenuFragment.SelectionListener) {
        // Menus are not shown while the activity is inactive.
        if (!isActivityActive()) return
        val menu = BottomMenuFragment.newInstanceWithTitle(items, title, null)
        menu.setSelectionListener(listener)
        menu.show(supportFragmentManager, "profile_menu")
    }

    private fun show(id: Int, visible: Boolean) {
        // Hidden views use GONE and give up their space; onAppBarExpanded uses INVISIBLE instead.
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    // ---- ProfileView ----

    override fun getProfileUser(): User? = profileUser

    override fun showProfile(user: User) {
        profileUser = user
        findViewById<TextView>(R.id.profileNameText).text = user.fullName?.trim()
        findViewById<TextView>(R.id.toolbarText).text = user.fullName?.trim()
        val avatar = findViewById<AvatarView>(R.id.profileImage)
        if (user.profilePhotoUrl.isNullOrEmpty()) {
            avatar.setAvatarUser(user.fullName ?: "")
        } else {
            glideRequestManager.load(user.profilePhotoUrl).into(avatar)
        }
        val cover = findViewById<ImageView>(R.id.coverImage)
        if (!user.coverPhotoUrl.isNullOrEmpty()) glideRequestManager.load(user.coverPhotoUrl).into(cover)

        // userId is never null, so _id must match it. With no current user the second comparison
        // fails, so own is false.
        val own = user._id == userId && user._id == com.ixmevo.eyesup.repository.UserFacade.getCurrentUser()?._id
        // A null isSender counts as false; the accept and ignore buttons show only for someone
        // else's request not yet accepted.
        val requested = !own && user.isSender == true && !user.isFriend
        // Example: a friend shows friend, message, call and video; a followed non-friend shows
        // following and message; a pending request shows accept, ignore and message, without
        // follow.
        show(R.id.followButton, !own && !user.isFriend && !user.isFollowing && !requested)
        show(R.id.followingButton, !own && !user.isFriend && user.isFollowing)
        show(R.id.friendButton, !own && user.isFriend)
        show(R.id.acceptButton, requested)
        show(R.id.ignoreButton, requested)
        show(R.id.messageButton, !own)
        show(R.id.callButton, !own && user.isFriend)
        show(R.id.videoButton, !own && user.isFriend)
        // The right toolbar button edits one's own profile or opens the menu for another user.
        findViewById<ImageButton>(R.id.toolbarRightButton).contentDescription = getString(if (own) R.string.edit_profile else R.string.more_options)

        (supportFragmentManager.findFragmentById(R.id.profileFragmentContainer) as? ProfileFragment)?.bindProfile()
    }

    override fun showLoading() = show(R.id.progressBar, true)

    override fun hideLoading() = show(R.id.progressBar, false)

    override fun showMessage(message: String) {
        showMessageDialog(message, 0, false)
    }

    override fun showErrorMessage(messageRes: Int) = setLevel(messageRes)

    override fun showPermissionDenied(messageRes: Int) = showTitle(messageRes)

    /** Storage, for picking a photo from the gallery. */
    override fun requestPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
    }

    /** Camera and storage, for taking a photo. */
    override fun requestPermissionRationale(requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
    }

    /** A new or existing profile photo goes to the cropper; the crop (507) is uploaded. */
    override fun loadPhoto(path: String) {
        openImageCrop(this, path, "profile")
    }

    override fun pickPhoto(menuAction: Int) = presenter.onMenuAction(menuAction)

    /** Profile photo from the gallery (407). */
    override fun launchCamera() = openProfileMediaGallery(this, 1)

    /** Cover photo from the gallery (408). */
    override fun launchGallery() {
        val intent = Intent(this, MediaGalleryActivity::class.java)
        intent.putExtra(MediaGalleryActivity.mediaTypeKey, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
        intent.putExtra(MediaGalleryActivity.limitKey, 1)
        intent.putExtra(MediaGalleryActivity.limitErrorKey, R.string.max_limit_warning)
        startActivityForResult(intent, 408)
    }

    override fun showBottomMenu(listener: BottomMenuFragment.SelectionListener, titleRes: Int, hasPhoto: Boolean) {
        // A cover with a photo gets 4 items, and any other title with a photo gets the 5 profile
        // items. Without a photo only album and camera are offered.
        val items = if (hasPhoto && titleRes == R.string.menu_bottom_cover_photo) intArrayOf(R.string.post_upload_album, R.string.post_open_camera,
                R.string.view_cover_photo, R.string.remove_cover_photo)
        else if (hasPhoto) intArrayOf(R.string.post_upload_album, R.string.post_open_camera, R.string.move_or_crop,
                R.string.view_profile_picture, R.string.remove_profile_photo)
        else intArrayOf(R.string.post_upload_album, R.string.post_open_camera)
        showMenu(items, getString(titleRes), listener)
    }

    /** Another user's menu: forward their card to a chat, report them, or open their settings (block). */
    override fun showFriendOptions(userId: String, firstName: String, fullName: String) {
        showMenu(intArrayOf(R.string.forward_to_chat, R.string.report_user, R.string.block_user), fullName, object : BottomMenuFragment.SelectionListener {
            // The listener receives the chosen item's string resource id, so each check compares
            // against those ids.
            override fun onSelected(position: Int) {
                if (position == R.string.forward_to_chat) openForwardUser(this@ContactActivity, profileUser)
                if (position == R.string.report_user) openReportUser(this@ContactActivity, userId, firstName)
                if (position == R.string.block_user) {
                    // The settings screen reads the user from the local copy.
                    ModelCache.saveUser(profileUser)
                    startActivity(Intent(this@ContactActivity, OtherUserSettingsActivity::class.java)
                            .putExtra("extra_user_id", userId).putExtra("EXTRA_FIRST_NAME", firstName))
                }
            }
        })
    }

    /** Following or friends: offer to unfollow. */
    override fun showConnectionOptions(firstName: String?) {
        // A null first name is formatted as an empty string.
        val title = String.format(getString(R.string.unfollow_name), firstName ?: "")
        showMenu(intArrayOf(R.string.unfollow), title, object : BottomMenuFragment.SelectionListener {
            override fun onSelected(position: Int) {
                // Any value other than unfollow is ignored.
                if (position == R.string.unfollow) presenter.startFollow()
            }
        })
    }

    override fun openMessageScreen() {
        // Without a loaded profile nothing opens; a missing id is passed as an empty string.
        val user = profileUser ?: return
        openChatWithUser(this, user._id ?: "", user.isFriend, user.fullName, user.firstName)
    }

    override fun openEditProfile() = openEditProfile(this, true)

    /** Upload of a post written from here: progress (1). */
    override fun showResult(resultCode: Int, resultData: Bundle) {
        findViewById<TextView>(R.id.uploadStatusText).apply {
            // A missing percentage reads as 0, the Bundle default for getInt.
            text = getString(R.string.posting_progress, resultData.getInt("percentage"))
            visibility = View.VISIBLE
        }
    }

    /** Upload count (3). */
    override fun showSecondaryResult(resultCode: Int, resultData: Bundle) {
        findViewById<TextView>(R.id.uploadStatusText).apply {
            // Shows which file is uploading out of the total, both read with a default of 0.
            text = getString(R.string.post_title_of, resultData.getInt("que_file"), resultData.getInt("totalFiles"))
            visibility = View.VISIBLE
        }
    }

    override fun onActionSuccess() = show(R.id.uploadStatusText, false)

    /**
     * Success and failure both hide the status line; only failure adds a message.
     */
    override fun onActionFailed() {
        show(R.id.uploadStatusText, false)
        setLevel(R.string.post_failed)
    }

    override fun hideProfilePhotoProgress() = show(R.id.profilePhotoProgress, false)

    override fun hideCoverPhotoProgress() = show(R.id.coverPhotoProgress, false)

    /**
     * Clears both photo progress indicators together, whichever upload finished.
     */
    override fun hideUpdateProgress() {
        show(R.id.profilePhotoProgress, false)
        show(R.id.coverPhotoProgress, false)
    }

    override fun showCallStatus(show: Boolean) = show(R.id.callStatusText, show)

    override fun onAppBarCollapsed() = show(R.id.toolbarText, true)

    override fun onAppBarExpanded() {
        // INVISIBLE rather than GONE keeps the title's space in the toolbar while the app bar is
        // expanded.
        findViewById<View>(R.id.toolbarText).visibility = View.INVISIBLE
    }

    override fun onSocketConnected() = showConnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))

    override fun onSocketDisconnected() = showDisconnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))

    override fun showServersDown() = showServersDisconnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
}
