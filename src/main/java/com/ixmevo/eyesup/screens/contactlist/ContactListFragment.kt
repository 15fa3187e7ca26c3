/*
 * Shows one list of users for the tab chosen by the "friend_type" argument, and is the view that a
 * NearbyPresenter drives. Type 0 is a name-sorted linear list of online friends, type 5 is a
 * linear suggested list, and other types such as 11 use a grid with a filter row, a Lottie loading
 * overlay and a "new nearby" hint. onViewCreated builds the presenter and FriendsAdapter, and
 * setupViews hands the recycler's refresh, pull, scroll and empty events to the presenter. The
 * presenter answers through showUsers, onUsersLoaded, onUserAdded, onUserUpdated, onLoadError and
 * showEmptyState. Each of these drops the current user, updates the adapter and sets a numbered
 * view state on the recycler. The flags loaded, initializing, hasError and suppressHint decide
 * when a visibility change starts a load and which state is shown next.
 */
package com.ixmevo.eyesup.screens.contactlist

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.request.RequestOptions
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.FriendsAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.EyesUpGridLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator as ListItemAnimator
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.presenters.NearbyPresenter
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.ContactActivity
import com.ixmevo.eyesup.screens.activities.MainActivity
import com.ixmevo.eyesup.screens.activities.NearbyActivity
import com.ixmevo.eyesup.screens.activities.settings.NearbySettingsActivity
import com.ixmevo.eyesup.screens.views.UserPickerView
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.StringHelper
import com.ixmevo.eyesup.utils.format.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor

/**
 * Passes itself to NearbyPresenter twice, as the fragment and as the UserPickerView, and to
 * FriendsAdapter as the message, friend-action and suggested listener.
 */
class ContactListFragment : BaseFragment(), View.OnClickListener, FriendsAdapter.MessageListener,
    FriendsAdapter.FriendActionListener, FriendsAdapter.SuggestedListener, UserPickerView {
    
    /**
     * Null until onViewCreated, which is why every use goes through a safe call.
     */
    private var adapter: FriendsAdapter? = null
    /**
     * Replaced on every onViewCreated, after the previous instance's event-bus registration is
     * removed.
     */
    private var presenter: NearbyPresenter? = null
    /**
     * Read from the "friend_type" argument in onCreate, defaulting to 0. Branches test 0, 5 and
     * 11, and any other value takes the else paths.
     */
    private var friendType: Int = 0
    /**
     * Mirrors the "nearby_visible" preference. onResume reads it with default true, while
     * reloadNearby reads it with default false.
     */
    private var nearbyVisible: Boolean = false
    /**
     * Set by onLoadError. While it is true, updateListState skips its final state-3 update.
     * updateListState clears it on every path that reaches its end, and onFilterSelected clears it
     * when the chosen list has data.
     */
    private var hasError: Boolean = false
    /**
     * One-shot flag set by setUserVisibleHint after a re-show of the loaded grid tab. It makes the
     * next showEmptyState leave newNearbyTextView alone once, then clears itself.
     */
    private var suppressHint: Boolean = false
    /**
     * SystemClock.elapsedRealtime() of the last switchMode sent from showEmptyState state 5. It
     * throttles repeat requests to one per 500 ms.
     */
    private var lastRequestTime: Long = 0
    /**
     * Becomes true on the first visible load, or in showUsers while visible. setUserVisibleHint
     * tests it to pick a first load over a refresh, and checkLoadMore tests it on the grid.
     */
    private var loaded: Boolean = false
    private val subscriptions = DelayedTaskScheduler()
    /**
     * Empty until loadProfileAvatar copies the current user's gender, so getFilterType's prefix
     * test fails before that.
     */
    private var gender: String = ""

    /**
     * Blocks setUserVisibleHint from loading before onViewCreated has built the presenter and
     * adapter.
     */
    private var initializing: Boolean = true

    /**
     * Asks before unfollowing. Only the positive button sends updateFriendStatus and then patches
     * the user locally: isFollowing takes the passed flag, isFriend becomes false, and the row is
     * redrawn. A null id is sent as "". Any exception while building or showing the dialog is
     * printed and swallowed.
     */
    private fun showUnfollowDialog(user: User, isFriend: Boolean) {
        if (canShowDialogs()) {
            try {
                // Puts the user's first name into the unfollow_message format string.
                val dialogDescription = String.format(
                    getString(R.string.unfollow_message), user.firstName
                )
                val dialog = AlertDialogFragment.newTextInstanceWithLabels(
                    dialogDescription, 2, R.string.unfollow,
                    R.string.cancel_, "", true
                )
                dialog.setCancelable(true)
                dialog.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        // isFriend is false when this dialog comes from onFriendAction, so this
                        // sends the unfollow.
                        presenter?.updateFriendStatus(user._id ?: "", isFriend)
                        user.isFollowing = isFriend
                        user.isFriend = false
                        adapter?.updateUser(user)
                    }

                    override fun onNegativeClick(tag: String) {
                        dialog.dismiss()
                    }
                })
                dialog.show(activity?.supportFragmentManager, "error")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Types 0 and 5 are the two that get the linear layout in setupViews. Every other type is set
     * up as the filtered grid.
     */
    private fun isActiveFriendsTab(): Boolean {
        return friendType == 0
    }

    private fun isSuggestedTab(): Boolean {
        return 5 == friendType
    }

    /**
     * Does nothing when there is no current user. With a photo URL the avatar is loaded
     * circle-cropped without animation. With no URL it falls back to setAvatarUser with the full
     * name. Either way the user's gender is cached for getFilterType.
     */
    private fun loadProfileAvatar() {
        val currentUser = UserFacade.getCurrentUser()
        currentUser?.let {
            val imageUrl = it.profilePhotoUrl
            if (!TextUtils.isEmpty(imageUrl)) {
                val avatarView = view?.findViewById<AvatarView>(R.id.profileImageNearby)
                if (avatarView != null) {
                    avatarView.loadAvatar(
                        glideRequestManager,
                        imageUrl, 0, 0,
                        RequestOptions().centerCrop().circleCrop().dontAnimate(), it.fullName
                    )
                }
            } else {
                val avatarView = view?.findViewById<AvatarView>(R.id.profileImageNearby)
                avatarView?.setAvatarUser(currentUser.fullName)
            }
            gender = it.gender
        }
    }

    /**
     * Picks the Lottie asset, title, description and button text for the empty list, and also
     * forwards the server friends count to the presenter. Type 0 switches texts on friendsCount,
     * type 5 gets only empty strings, type 11 gets the nearby texts, and any other type gets the
     * generic contact texts.
     */
    private fun updateEmptyView() {
        var title: String
        var text: String
        var button: String
        val imageUrl: String
        // Defaults to 0 when there is no current user, which selects the generic type-0 texts.
        var friendsCount = ServerRepository.getCurrentUser()?.friendsCount ?: 0
        presenter?.setFriendsCount(friendsCount)
        title = when (friendType) {
            0 -> if (friendsCount > 0) getString(R.string.empty_active_contact_title) else getString(
                R.string.empty_contact_title
            )
            5 -> ""
            11 -> getString(R.string.empty_nearby_title)
            else -> getString(R.string.empty_contact_title)
        }
        text = when (friendType) {
            0 -> if (friendsCount > 0) getString(R.string.empty_active_contact_description) else getString(
                R.string.empty_contact_description
            )
            5 -> ""
            11 -> getString(R.string.empty_nearby_description)
            else -> getString(R.string.empty_contact_description)
        }
        button = when (friendType) {
            0 -> getString(R.string.empty_contact_button_title)
            5 -> ""
            11 -> getString(R.string.empty_nearby_button_title)
            else -> getString(R.string.empty_contact_button_title)
        }
        imageUrl = when (friendType) {
            5 -> ""
            11 -> "no_people_nearby.json"
            else -> "empty_friends.json"
        }

        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.configureEmptyView(
            imageUrl, title, text, button, R.drawable.shape_round_empty_purple, R.color.text_empty_purple_selector,
            if (friendType == 0) friendsCount <= 0 else friendType != 5, false, true, false
        )
    }

    // Resolves the nearby screen state: 0 without network, 3 for gender, 2 when hidden, else the location check result
    private fun getFilterType(): Int {
        var filterType = 0
        if (presenter?.filterType != null) {
            adapter?.getCountForType(presenter!!.filterType)
        }
        // A fragment that is not added also takes this branch, even without network. Only an added
        // fragment that is offline keeps 0.
        if (!isAdded || NetworkUtils.hasNetworkConnection(EyesUpApplication.instance)) {
            // Checked before visibility, so a gender starting with "3" wins even when nearby is
            // visible.
            if (gender.startsWith("3")) {
                filterType = 3
            } else if (!nearbyVisible) {
                filterType = 2
            } else {
                // Location is refreshed before the permission check whose result becomes the
                // state. reloadNearby calls this method twice, so it refreshes twice there. The !!
                // needs a presenter.
                presenter?.refreshLocation()
                filterType = presenter?.checkLocationPermission()!!
            }
        }
        return filterType
    }

    /**
     * Grid type 11 on API levels above Lollipop shows the Lottie overlay and hides the hint. On
     * Lollipop and below it uses recycler state 1 instead. In both cases the presenter is marked
     * inactive and the recycler hidden. Other types just get state 1 with the current item count.
     */
    override fun startLoading() {
        if (friendType == 11) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                view?.findViewById<RelativeLayout>(R.id.nearbyAnimationView)?.setVisibleIf(true)
                view?.findViewById<LottieAnimationView>(R.id.nearbyLoadingAnimationView)?.playAnimation()
                view?.findViewById<TextView>(R.id.newNearbyTextView)?.setVisibleIf(false)
            } else if (view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact) != null) {
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(1, false, 0)
            }

            presenter?.setInactive(true)
            if (view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact) != null) {
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setVisibleIf(false)
            }
        } else
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(1, false, adapter?.itemCount ?: 0)
    }

    /**
     * Undoes startLoading. For type 11 it cancels the overlay (only above Lollipop), reactivates
     * the presenter and shows the recycler. For every type it clears the refresh spinner,
     * load-more progress and loading-more flag. Most presenter callbacks call this first.
     */
    override fun stopLoading() {

        if (friendType == 11) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                view?.findViewById<LottieAnimationView>(R.id.nearbyLoadingAnimationView)?.cancelAnimation()
                view?.findViewById<RelativeLayout>(R.id.nearbyAnimationView)?.setVisibleIf(false)
            }

            presenter?.setInactive(false)
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setVisibleIf(true)
        }

        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setRefreshing(false)
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateLoadMoreProgress(false)
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setLoadingMore(false)
    }

    override fun loadNextPage() {
        // With no recycler the safe call yields null, and null == false is false, so no page is
        // asked for.
        if (view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.isRefreshing() == false) {
            // The grid tab has its own overlay, so only linear lists show the pull spinner.
            if (friendType != 11)
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setRefreshing(true)
            // The actual fetch is left to presenter.restoreState.
            presenter?.restoreState()
        }
    }

    override fun reloadNearby() {
        // Re-reads visibility before getFilterType uses it, with false as the default.
        nearbyVisible = PreferenceStore.getBoolean(EyesUpApplication.appContext, "nearby_visible", false)
        Log.d("filterUser recon", "3")
        showEmptyState(getFilterType(), false)
        // Only when the result is the list state 5, the filter row is shown again if it is hidden.
        if (getFilterType() == 5 && view?.findViewById<HorizontalScrollView>(R.id.nearbyView) != null) {
            val nearbyView = view?.findViewById<HorizontalScrollView>(R.id.nearbyView)
            if (nearbyView == null || nearbyView.visibility != View.VISIBLE) {
                view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.setVisibleIf(true)
            }
        }
    }

    override fun checkLoadMore() {
        // Nothing happens unless canShowDialogs allows it.
        if (canShowDialogs()) {
            super.checkLoadMore()
            if (friendType == 11) {
                val gridLayoutManager = view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.gridLayoutManager
                val gridViewHasMoreItems = isListScrollable(this@ContactListFragment, gridLayoutManager)
                // Once loaded, only load more when the grid is at its top and shows its last item
                if ((gridViewHasMoreItems || gridLayoutManager?.findLastVisibleItemPosition()!! < view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)!!.count) && loaded) {
                    return
                }
                // Shows the overlay before the presenter's pull load, so stopLoading in a later
                // callback hides it.
                startLoading()
                presenter?.onPullLoad()
            } else {
                val linearViewHasMoreItems = isListScrollable(this@ContactListFragment, view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.linearLayoutManager)
                // On linear tabs a scrollable list is only scrolled back to the top. Otherwise the
                // next page is loaded if the presenter allows it; a null presenter counts as
                // allowing.
                if (linearViewHasMoreItems) {
                    scrollToTop()
                } else if (presenter?.allowAction() ?: true) {
                    loadNextPage()
                }
            }
        }
    }

    override fun showMessage(countOnline: Int) {
        setLevel(countOnline)
    }

    /**
     * Types -1, 0, 1, 2 and 4 restyle the All, Men, Women, Neutral and Friends buttons. Type -2
     * hides the hint. Type 5 swaps the online pair. Type 3 and any other value do nothing.
     */
    override fun updateFilterButton(type: Int, background: Int, color: Int) {
        lateinit var tv: TextView
        when (type) {
            -2 -> {
                view?.findViewById<TextView>(R.id.newNearbyTextView)?.setVisibleIf(false)
                return
            }
            -1 -> {
                tv = view?.findViewById<TextView>(R.id.nearbyFilterAll)!!
                (tv as View).backgroundResource = background
            }
            0 -> {
                tv = view?.findViewById<TextView>(R.id.nearbyFilterMen)!!
                (tv as View).backgroundResource = background
            }
            1 -> {
                tv = view?.findViewById<TextView>(R.id.nearbyFilterWomen)!!
                (tv as View).backgroundResource = background
            }
            2 -> {
                tv = view?.findViewById<TextView>(R.id.nearbyFilterNeutral)!!
                (tv as View).backgroundResource = background
            }
            4 -> {
                tv = view?.findViewById<TextView>(R.id.nearbyFilterFriends)!!
                (tv as View).backgroundResource = background
            }
            5 -> {
                // Exactly one of the two online buttons is visible, chosen by isOnlineOnly.
                view?.findViewById<TextView>(R.id.nearbyFilterOnlineSelect)!!.setVisibleIf(presenter?.isOnlineOnly()!!)
                view?.findViewById<TextView>(R.id.nearbyFilterOnline)!!.setVisibleIf(!presenter?.isOnlineOnly()!!)
                if (presenter?.isOnlineOnly()!!) {
                    view?.findViewById<TextView>(R.id.newNearbyTextView)?.setVisibleIf(false)
                }
                // Leaving online-only mode empties the adapter's lists.
                if (!presenter?.isOnlineOnly()!!) {
                    adapter?.clearLists()
                }
                return
            }
            else -> return
        }

        // Reached only by the five button cases, each of which has assigned the lateinit tv. Any
        // other path returns first, so tv is never read unset.
        tv.textColor = color
    }

    override fun onSuggestedSelected(user: User) {
        // Users without an id are ignored. Request code 508 is the one onActivityResult checks
        // for.
        if (user._id != null) {
            val intent = Intent(context, ContactActivity::class.java)
            intent.putExtra("USERID", user._id)
            startActivityForResult(intent, 508)
        }
    }

    override fun onFriendAction(user: User, isFriendAction: Boolean) {
        // Following is sent at once, while unfollowing goes through the confirmation dialog.
        if (isFriendAction)
            presenter?.updateFriendStatus(user._id ?: "", isFriendAction)
        else
            showUnfollowDialog(user, isFriendAction)
    }

    /**
     * Appends one page on the UI thread. Nothing runs if the fragment has no activity. Type 0
     * keeps only users that are both isOnlineAndFriend and isFriend. Every type drops the current
     * user. A null list adds nothing but still posts the count and sets state 3.
     */
    override fun onUsersLoaded(usersList: List<User>?) {
        activity?.runOnUiThread {
            stopLoading()
            if (usersList != null) {
                if (isActiveFriendsTab())
                    adapter?.appendUsers(usersList.filter { it.isOnlineAndFriend && it.isFriend && it._id != presenter?.currentUserId })
                else if (isSuggestedTab())
                    adapter?.appendUsers(usersList.filter { it._id != presenter?.currentUserId })
                else
                    adapter?.appendUsers(usersList.filter { it._id != presenter?.currentUserId })
            }
            presenter?.postOnlineCount(adapter?.itemCount ?: 0, isActiveFriendsTab())
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(3, false, adapter?.itemCount ?: 0)
        }
    }

    /**
     * Replaces the adapter content rather than appending. Type 0 sorts by name and posts the
     * online count. Type 5 keeps server order. The grid accepts a reply only when its type equals
     * the presenter's current filter, so a late reply for an older filter is dropped. For example,
     * a type-0 reply arriving after a switch to filter 1 changes nothing.
     */
    override fun showUsers(usersList: List<User>?, isFavorite: Boolean, type: Int) {
        stopLoading()
        // Never changed, so the fallback count below is always 0.
        var showEmpty = 0
        if (usersList != null) {
            when {
                isActiveFriendsTab() -> {
                    adapter?.sortByName = true
                    adapter?.setAllUsers(usersList.filter { it.isOnlineAndFriend && it.isFriend && it._id != presenter?.currentUserId })
                    presenter?.postOnlineCount(adapter?.itemCount ?: 0, isActiveFriendsTab())
                }
                isSuggestedTab() -> {
                    adapter?.sortByName = false
                    adapter?.setAllUsers(usersList.filter { it._id != presenter?.currentUserId })
                }
                else -> {
                    Log.d("filterUsers0", "$type ${presenter?.filterType}")
                    if (type == presenter?.filterType) {
                        adapter?.sortByName = false
                        // A first page replaces what every filter held.
                        adapter?.clearLists()
                        adapter?.setUsersForGroup(usersList.filter { it._id != presenter?.currentUserId }, type)
                    }
                }
            }
        }
        // The !! needs the recycler in the layout. The state is set even when a grid reply was
        // dropped.
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)!!.updateViewState(3, isFavorite, adapter?.itemCount ?: showEmpty)
        if (userVisibleHint) {
            loaded = true
        }
    }

    /**
     * The first matching case sets the view. A pending server recheck gives state 1. The
     * infinite-reconnection preference gives the connection issue. An empty adapter in online-only
     * mode gives state 2 with an analytics event. An idle socket on type 0 online-only gives state
     * 2 only if empty. Presenter online-only clears users and gives state 2.
     */
    override fun onLoadError(onlineOnly: Boolean, errorMessage: String) {
        hasError = true
        if (presenter?.filterType != null) {
            adapter?.getCountForType(presenter!!.filterType)
        }
        if (ServerManager.isRecheckRequested) {
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(1, false, adapter?.itemCount ?: 0)
        } else if (PreferenceStore.getBoolean(EyesUpApplication.appContext, "show_reconnection_infinite", false)) {
            showConnectionIssue(true)
        } else if ((adapter?.itemCount ?: 0) == 0 && onlineOnly) {
            EyesUpApplication.analytics?.logEvent("Nearby_Empty_Screen", null)
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(2, false, adapter?.itemCount ?: 0)
        } else if (SocketManager.isIdle() && friendType == 0 && onlineOnly) {
            if ((adapter?.itemCount ?: 0) == 0) {
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(2, false, 0)
            }
        } else if (presenter?.isOnlineOnly()!!) {
            adapter?.clearAllUsers()
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(2, false, 0)
        }
        // Runs after every case, including when none matched.
        stopLoading()
        // Offline, type 0 is emptied and its online count is reposted as 0.
        if (!NetworkUtils.hasNetworkConnection(EyesUpApplication.instance) && isActiveFriendsTab()) {
            adapter?.clearAllUsers()
            presenter?.postOnlineCount(adapter?.itemCount ?: 0, isActiveFriendsTab())
        }
    }

    /**
     * Applies the state from getFilterType or a caller. It tells the presenter about the state and
     * starts the overlay. States 0, 1, 2, 3 and 6 show an illustrated message and disable
     * filtering. State 5 enables filtering and either shows the hint or requests data. Any other
     * value configures nothing. updateListState at the end always runs stopLoading.
     */
    override fun showEmptyState(stateType: Int, isOnline: Boolean) {
        if (suppressHint) {
            suppressHint = false
        } else {
            view?.findViewById<TextView>(R.id.newNearbyTextView)?.setVisibleIf(false)
        }
        presenter?.setEmptyAction(stateType)
        startLoading()
        when (stateType) {
            0 -> {
                view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.setVisibleIf(false)
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.configureCustomizeView(
                    "no_internet.json", getString(R.string.nearby_connection_title), getString(R.string.nearby_connection_description), getString(R.string.nearby_connection_button_title), R.drawable.shape_round_empty_purple, R.color.text_empty_purple_selector, true, false, true)

                presenter?.setFilterEnabled(false)
            }
            1 -> {
                EyesUpApplication.analytics?.logEvent("Nearby_Location_Screen", null)
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)
                    ?.configureCustomizeView(
                        "nearby_location_service.json", getString(R.string.nearby_location_title), getString(R.string.nearby_location_description), getString(R.string.nearby_location_button_title), R.drawable.shape_round_empty_purple, R.color.text_empty_purple_selector, true, false, true
                    )

                // States 1 and 3 leave the filter row's visibility as it was. States 0, 2 and 6
                // hide it.
                presenter?.setFilterEnabled(false)
            }
            2 -> {
                EyesUpApplication.analytics?.logEvent("Nearby_Hidden_Screen", null)
                view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.setVisibleIf(false)
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.configureCustomizeView(
                    "hidden_profile.json", getString(R.string.nearby_hidden_title), getString(R.string.nearby_hidden_description), getString(R.string.nearby_hidden_button_title), R.drawable.shape_round_empty_purple, R.color.text_empty_purple_selector, true, false, true)

                presenter?.setFilterEnabled(false)
            }
            3 -> {
                EyesUpApplication.analytics?.logEvent("Nearby_Gender_Screen", null)
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.configureCustomizeView(
                    "gender.json", getString(R.string.nearby_gender_title), getString(R.string.nearby_gender_description), getString(R.string.nearby_gender_button_title), R.drawable.shape_round_empty_purple, R.color.text_empty_purple_selector, true, false, true)

                presenter?.setFilterEnabled(false)
            }
            5 -> {
                presenter?.setFilterEnabled(true)
                // The list shows its filter row again, which a state-6 screen passed on the way here hides.
                view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.setVisibleIf(true)
                // Used when the loaded grid is re-shown. No request is sent here. The hint appears
                // only outside online-only mode, when the current filter's count and the adapter's
                // count are both non-zero.
                if (isOnline) {
                    val itemCount = adapter?.itemCount ?: 0
                    if (!presenter?.isOnlineOnly()!!) {
                        val countForType = adapter?.getCountForType(presenter!!.filterType)
                        if (countForType != 0 && itemCount != 0) {
                            view?.findViewById<TextView>(R.id.newNearbyTextView)?.setVisibleIf(true)
                        }
                    }
                } else {
                    // On extra-large screens the filter bar is centred horizontally.
                    if (StringHelper.getScreenSizeCategory() == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                        view?.findViewById<LinearLayout>(R.id.filterNearby)!!.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL)
                    }
                    // For example, a previous request at 10,000 ms and a call at 10,300 ms are 300
                    // ms apart, so the overlay is dropped and nothing is requested.
                    if (SystemClock.elapsedRealtime() - lastRequestTime < 500) {
                        stopLoading()
                        return
                    }
                    presenter?.switchMode(friendType, 0)
                    lastRequestTime = SystemClock.elapsedRealtime()
                }
            }
            6 -> {
                EyesUpApplication.analytics?.logEvent("Nearby_Location_Screen", null)
                view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.setVisibleIf(false)
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.configureCustomizeView(
                    "nearby_location_service.json", getString(R.string.nearby_location2_title), getString(R.string.nearby_location2_description), getString(R.string.nearby_location2_button_title), R.drawable.shape_round_empty_purple, R.color.text_empty_purple_selector, true, false, true)

                presenter?.setFilterEnabled(false)
            }
        }
        updateListState()
    }

    /**
     * Runs on the UI thread. On type 0, a user who is not isOnlineAndFriend is passed to
     * onUserAdded instead. On the grid a row is updated only if the filter equals the user's
     * gender parsed as an Int, or the filter is -1, 4 or 5. For example, filter 1 matches gender
     * "1", and a non-numeric gender matches none of the gender filters.
     */
    override fun onUserUpdated(user: User?) {
        activity?.runOnUiThread {
            stopLoading()
            if (isActiveFriendsTab()) {
                if (user != null && !user.isOnlineAndFriend) {
                    onUserAdded(user)
                    return@runOnUiThread
                }
            }
            if (friendType == 11) {
                if (presenter?.filterType == user?.gender?.toIntOrNull() || presenter?.filterType == -1 || presenter?.filterType == 4 || presenter?.filterType == 5) {
                    // Past the type-0 check the user must be non-null, since the !! here and below
                    // needs it.
                    adapter?.updateUser(user!!, true)
                }
                // The grid's view state is refreshed only while filtering is enabled, so a screen
                // from showEmptyState stays up.
                if (presenter?.isFilterEnabled()!!) {
                    view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)
                        ?.updateViewState(3, false, adapter?.itemCount ?: 0)
                }
                return@runOnUiThread
            }
            adapter?.updateUser(user!!)
            presenter?.postOnlineCount(adapter?.itemCount ?: 0, isActiveFriendsTab())
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)
                ?.updateViewState(3, false, adapter?.itemCount ?: 0)
        }
    }

    override fun animateNearbyView(isOnline: Boolean) {
        if (friendType == 11) {
            if (isOnline) {
                view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.expand(12)
            } else {
                view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.collapse(195)
            }
        }
    }

    /**
     * true replaces the list with the slow-connection message (no animation asset) and state 8.
     * false acts only if the recycler is in state 8 or 1. It then shows state 3 if there are
     * items, state 0 of showEmptyState for the grid when not reconnecting forever, and state 2
     * otherwise.
     */
    override fun showConnectionIssue(isConnectionIssue: Boolean) {
        if (isConnectionIssue) {
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.configureCustomizeView(
                "",
                getString(R.string.slow_connection_title),
                getString(R.string.slow_connection_description),
                getString(
                    R.string.nearby_connection_button_title
                ),
                0,
                0,
                false, false, true
            )
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)
                ?.updateViewState(8, false, 0)
        } else if ((view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact) != null) && ((view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.viewState == 8) || (view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.viewState == 1))) {
            if ((view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.adapter?.itemCount ?: 0) > 0) {
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)
                    ?.updateViewState(
                        3,
                        false,
                        adapter?.itemCount ?: 0
                    )

            } else if (!SocketManager.isReconnectingForever() && friendType == 11) {
                showEmptyState(0, false)
            } else {
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)
                    ?.updateViewState(
                        2,
                        false,
                        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.adapter?.itemCount ?: 0
                    )
            }
        }
    }

    /**
     * Records the count before adding so type 0 can tell whether the adapter took the user. For
     * example, 4 before and 4 after leaves the view state as it is. The online count is posted in
     * every case, and a null user only triggers that count and the state update.
     */
    override fun onUserAdded(user: User?) {
        activity?.runOnUiThread {
            stopLoading()
            val userCount = adapter?.itemCount ?: 0
            if (user != null) {
                adapter?.addUser(user)
            }
            presenter?.postOnlineCount(adapter?.itemCount ?: 0, isActiveFriendsTab())
            if (friendType == 0) {
                if (userCount == adapter?.itemCount ?: 0)
                    return@runOnUiThread
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(3, false, adapter?.itemCount ?: 0)
            } else {
                
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(3, false, adapter?.itemCount ?: 0)
            }
        }
    }

    override fun setLoadingMoreEnabled(enabled: Boolean) {
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setLoadingMoreEnable(enabled)
    }

    override fun setRefreshEnabled(enabled: Boolean) {
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setPullToRefreshEnabled(enabled)
    }

    override fun clearUsers() {
        adapter?.clearAllUsers()
    }

    override fun clearViews() {
        adapter?.clearLists()
    }

    override fun setRedirecting(redirecting: Boolean) {
        setUpdating(redirecting)
    }

    /**
     * Resets the paging offsets to the first page. Only the grid tab also re-runs showEmptyState,
     * which for state 5 requests again subject to the 500 ms throttle.
     */
    fun resetAndReload() {
        presenter?.offset = 0
        presenter?.setResumeOffset(0)
        if (friendType == 11) {
            showEmptyState(getFilterType(), false)
        }
    }

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    /**
     * Accepts only types -1 to 4 that differ from the adapter's current filter. With no adapter
     * any such type passes. The adapter switches lists and returns the offset to resume paging at,
     * or 0 without an adapter. Returns true only when the chosen list is empty, and false when the
     * type is rejected or the list has data.
     */
    override fun onFilterSelected(type: Int): Boolean {
        var switched = false
        if (type >= -1 && type <= 4 && (adapter == null || adapter?.currentFilter != type)) {
            val emptyList = if (adapter != null) adapter!!.isListEmpty(type) else false
            presenter?.offset = if (adapter != null) adapter!!.switchListType(type) else 0
            if (!emptyList) {
                hasError = false
            }

            updateListState()
            Log.d("filterUsers", "isFilter " + !emptyList)
            switched = emptyList
        }
        return switched
    }

    /**
     * Grid: if the list can scroll, the filter row is revealed and the list scrolls to the top. If
     * not, the hint is hidden and, when the presenter allows it and there is network, a first-page
     * reload runs. Linear: an unscrollable list loads the next page, and a scrollable one only
     * scrolls to the top.
     */
    fun onRefresh() {
        if (canShowDialogs()) {
            if (friendType == 11) {
                val gridViewHasMoreItems = isListScrollable(this@ContactListFragment, view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.gridLayoutManager)
                    if (gridViewHasMoreItems) {
                        if (view?.findViewById<HorizontalScrollView>(R.id.nearbyView) != null && !view?.findViewById<HorizontalScrollView>(R.id.nearbyView)!!.isVisible()) {
                            view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.show()
                            view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.isClickable = false
                            view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.expand(12)
                        }
                    } else {
                        view?.findViewById<TextView>(R.id.newNearbyTextView)?.setVisibleIf(false)
                        // Returns without the spinner when the presenter refuses or there is no
                        // network.
                        if (!(presenter?.allowAction() ?: true) || !NetworkUtils.hasNetworkConnection(EyesUpApplication.instance)) {
                            return
                        }
                        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setRefreshing(true)
                        startLoading()
                        // A reload of the tab asks for a first page, as resetAndReload does.
                        presenter?.offset = 0
                        presenter?.setResumeOffset(0)
                        showEmptyState(getFilterType(), false)
                        return
                    }
                }else{
                    val linearViewHasMoreItems = isListScrollable(this@ContactListFragment, view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.linearLayoutManager)
                    if (!linearViewHasMoreItems) {
                        if (presenter?.allowAction() ?: true) {
                            loadNextPage()
                        }
                        return
                    }
                }
            scrollToTop()
        }
    }

    /**
     * Posts the scroll to the UI thread. requireActivity throws when the fragment is detached. The
     * grid scrolls by position, while the linear list also resets the offset to 0.
     */
    fun scrollToTop() {
        requireActivity().runOnUiThread { if (friendType == 11) view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.gridLayoutManager?.scrollToPosition(0) else view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.linearLayoutManager?.scrollToPositionWithOffset(0, 0) }
    }

    /**
     * Always starts with stopLoading. In order of precedence: infinite-reconnection preference
     * shows the connection issue. Disabled filtering gives state 6. Hidden mode or an in-flight
     * request with an empty adapter restarts the overlay with state 3 and returns. Otherwise state
     * 3 with the real count is shown unless hasError is set. hasError is cleared on every path.
     */
    fun updateListState() {
        stopLoading()
        Log.d("filterUser recyc","${adapter?.itemCount} $hasError ${presenter?.isHiddenMode()} ${presenter?.requestInFlight}")

        if (PreferenceStore.getBoolean(EyesUpApplication.appContext, "show_reconnection_infinite", false)) {
            showConnectionIssue(true)
        } else if (!presenter?.isFilterEnabled()!!) {
            Log.d("filterUser recyc c",hasError.toString())
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(6, true, 0)
        } else {
            if (presenter?.isHiddenMode()!! || presenter?.requestInFlight!!) {
                // A null adapter skips this case and falls through to the hasError check.
                if (adapter != null && adapter?.itemCount == 0) {
                    startLoading()
                    view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(3, false, 10)
                    hasError = false
                    return
                }
            }
            if (!hasError) {
                Log.d("filterUser recycn2",hasError.toString())
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.updateViewState(3, false, adapter?.itemCount ?: 0)
            }
        }
        hasError = false
    }

    fun registerEventBus() {
        // The guard lets onResume call this repeatedly, because EventBus throws when the same
        // subscriber registers twice. onSocketDisconnected is the @Subscribe method it finds.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun unregisterEventBus() {
        // Called from onStop, so events are received only between onResume and onStop.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Does the same as the type-0 branch of updateEmptyView, keyed on the passed online count
     * instead of the server friends count, and always uses the empty_friends.json asset.
     */
    override fun showEmptyMessage(countOnline: Int) {
        val title: String = when (countOnline > 0) { true -> getString(R.string.empty_active_contact_title) false -> getString(R.string.empty_contact_title) }
        val description: String = when (countOnline > 0) { true -> getString(R.string.empty_active_contact_description) false -> getString(R.string.empty_contact_description) }
        val button: String = getString(R.string.empty_contact_button_title)
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.configureEmptyView(
            "empty_friends.json", title, description, button, R.drawable.shape_round_empty_purple, R.color.text_empty_purple_selector, if (friendType == 0) countOnline <= 0 else friendType != 5, false, true, false
        )

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 508 is the code used by onSuggestedSelected. The returned user replaces its row only on
        // RESULT_OK with a "KEY_SUGGESTED_USER" parcelable.
        if (requestCode == 508 && Activity.RESULT_OK == resultCode) {
            val user: User? = data?.extras?.getParcelable("KEY_SUGGESTED_USER")
            user?.let { adapter?.updateUser(it) }
        }
    }

    /**
     * The parameter named view hides the fragment's view property, so the layout is reached
     * through this.view below. view!! needs a non-null clicked view.
     */
    override fun onClick(view: View?) {
        when (view!!.getId()) {
            R.id.nearbyFilterSettings -> {
                EyesUpApplication.analytics
                    ?.logEvent("Nearby_Main_Tap_Settings", null)
                // Opens settings with openActivityClearingTask, and only while an activity is
                // attached.
                activity?.let { openActivityClearingTask(it, NearbySettingsActivity::class.java) }
            }

            R.id.newNearbyTextView -> {
                // Tapping the hint reveals the filter row, scrolls to the top and re-applies the
                // current state. The hint is hidden last, so it also covers the state-5 path of
                // showEmptyState showing it again.
                startLoading()
                if (this.view?.findViewById<HorizontalScrollView>(R.id.nearbyView) != null && !this.view?.findViewById<HorizontalScrollView>(R.id.nearbyView)!!.isVisible()) {
                    this.view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.show()
                    this.view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.isClickable = false
                    this.view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.expand(12)
                }
                scrollToTop()
                showEmptyState(getFilterType(), false)
                this.view?.findViewById<TextView>(R.id.newNearbyTextView)?.setVisibleIf(false)
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val args = arguments
        if (args != null)
            // Without arguments the type stays 0.
            friendType = args.getInt("friend_type", 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_list, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter's event bus is unregistered here and also before a new presenter replaces
        // it in onViewCreated.
        presenter?.unregisterEventBus()
        subscriptions.shutdown()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the presenter can act on the location permission it checks in
        // getFilterType.
        presenter?.handlePermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * Re-registers the event bus removed in onStop. For the grid tab it hides the overlay,
     * re-reads visibility with default true and reloads the avatar, which also refreshes gender.
     * It then reveals the filter row.
     */
    override fun onResume() {
        super.onResume()
        registerEventBus()
        if (friendType == 11) {
            stopLoading()
            nearbyVisible = PreferenceStore.getBoolean(EyesUpApplication.appContext, "nearby_visible", true)
            loadProfileAvatar()
            if (view?.findViewById<HorizontalScrollView>(R.id.nearbyView) != null && !view?.findViewById<HorizontalScrollView>(R.id.nearbyView)!!.isVisible()) {
                view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.show()
                view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.isClickable = false
                view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.expand(12)
            }

            // Only while visible: a changed distance or hidden visibility resets paging and shows
            // state 5 (visible) or 2 (hidden). The distance flag is then cleared so the reload
            // happens once.
            if (userVisibleHint && (PreferenceStore.getBoolean(EyesUpApplication.appContext, "nearby_distance_changed", false) || !nearbyVisible)) {
                
                presenter?.offset = 0
                presenter?.setResumeOffset(0)
                showEmptyState(if (nearbyVisible) 5 else 2, false)
                PreferenceStore.putBoolean(EyesUpApplication.appContext, "nearby_distance_changed", false)
            }
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the adapter is touched only there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketDisconnected(event: TelemetryFlag) {
        adapter?.onDisconnected()
    }

    override fun onStart() {
        super.onStart()
        // After a low-memory pass the presenter restores its state once, then the flag is cleared.
        if (presenter?.isLowMemory == true) {
            presenter?.restoreState()
        }
        presenter?.isLowMemory = false
    }

    override fun onStop() {
        super.onStop()
        unregisterEventBus()
        // Location updates stop here. Of the code shown, only setupViews requests them again.
        presenter?.stopLocationUpdates()
    }

    /**
     * Builds the presenter and adapter for a fresh view and then lifts the initializing guard.
     * Only type 0 fetches right away; the other types wait for setUserVisibleHint. The
     * connection-issue screen is shown for every type except 5 when infinite reconnection is set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initializing = false
        val lifecycle = lifecycle
        // The view can be recreated while the fragment lives, so the old presenter stops receiving
        // events before it is replaced.
        presenter?.unregisterEventBus()
        presenter = NearbyPresenter(
            this, lifecycle, activity as BaseActivity, this
        )
        // Starts from an empty list, which the presenter callbacks fill.
        adapter = FriendsAdapter(
            requireActivity(), presenter?.currentUserId ?: "", ArrayList(),
            presenter, false, friendType, this, null, false, null, this, glideRequestManager
        )
        this.view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setAdapter(adapter as FriendsAdapter)
        // Only type 5 reacts to suggested-user taps.
        if (isSuggestedTab()) {
            adapter?.suggestedListener = this
        }
        presenter?.changeMode(friendType)
        presenter?.registerEventBus()
        presenter?.offset = 0
        if (friendType == 0) {
            presenter?.switchMode(friendType, 0)
        }
        if (PreferenceStore.getBoolean(EyesUpApplication.appContext, "show_reconnection_infinite", false) && friendType != 5) {
            showConnectionIssue(true)
        }
    }

    /**
     * The first visible call after the view exists loads once. The grid applies its filter state.
     * Other types load the next page and switch mode, first showing the connection issue on type 5
     * when infinite reconnection is set. A later visible call on the loaded grid re-applies the
     * state with isOnline true, which requests nothing, and sets suppressHint for the next call.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && !loaded && !initializing) {
            loaded = true
            if (friendType == 11) {
                showEmptyState(getFilterType(), false)
            } else {
                if (PreferenceStore.getBoolean(EyesUpApplication.appContext, "show_reconnection_infinite", false) && friendType == 5) {
                    startLoading()
                    showConnectionIssue(true)
                }
                loadNextPage()
                presenter?.switchMode(friendType, 0)
            }
        } else if (isVisibleToUser && loaded && friendType == 11) {
            showEmptyState(getFilterType(), true)
            suppressHint = true
        }
    }

    /**
     * The recycler's refresh, pull, vertical-scroll and empty events go to the presenter. Each
     * "as" cast throws if the presenter lacks that interface, and passes null through. Items use
     * the comment item animator.
     */
    override fun setupViews() {
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setRefreshEventListener(presenter as EyesUpRecyclerView.RefreshEventListener?)
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setPullEventListener(presenter as EyesUpRecyclerView.PullEventListener?)
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setOnVerticalScrollListener(presenter as EyesUpRecyclerView.OnVerticalScrollListener?)
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setOnEmptyListener(presenter as EyesUpRecyclerView.OnEmptyListener?)
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setHasFixedSize(true)
        view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.findViewById<RecyclerView>(R.id.eyesUpRecycler)?.itemAnimator = ListItemAnimator()
        
        // Types other than 0 and 5 get a grid of 4 columns on extra-large screens and 3 elsewhere.
        // They also get location updates and the filter buttons, wired to the presenter except
        // Settings and the hint, which this class handles. Their loading animation repeats without
        // end.
        if (!isActiveFriendsTab() && !isSuggestedTab()) {
            if (StringHelper.getScreenSizeCategory() == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)!!.setGridLayoutManager(EyesUpGridLayoutManager(activity, 4))
            } else {
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)!!.setGridLayoutManager(EyesUpGridLayoutManager(activity, 3))
            }
            presenter?.requestLocationUpdates()
            presenter?.unregisterSettingsListener()
            view?.findViewById<TextView>(R.id.nearbyFilterAll)!!.setOnClickListener(presenter)
            view?.findViewById<TextView>(R.id.nearbyFilterWomen)!!.setOnClickListener(presenter)
            view?.findViewById<TextView>(R.id.nearbyFilterMen)!!.setOnClickListener(presenter)
            view?.findViewById<TextView>(R.id.nearbyFilterNeutral)!!.setOnClickListener(presenter)
            view?.findViewById<TextView>(R.id.nearbyFilterFriends)!!.setOnClickListener(presenter)
            view?.findViewById<TextView>(R.id.nearbyFilterOnline)!!.setOnClickListener(presenter)
            view?.findViewById<TextView>(R.id.nearbyFilterOnlineSelect)!!.setOnClickListener(presenter)
            view?.findViewById<TextView>(R.id.nearbyFilterSettings)!!.setOnClickListener(this)
            // Holding Men, Women or All opens the people nearby of that gender on their own screen.
            intArrayOf(R.id.nearbyFilterMen, R.id.nearbyFilterWomen, R.id.nearbyFilterAll).forEachIndexed { gender, id -> view?.findViewById<TextView>(id)?.setOnLongClickListener { NearbyActivity.Companion.start(requireContext(), gender); true } }
            view?.findViewById<TextView>(R.id.newNearbyTextView)!!.setOnClickListener(this)
            view?.findViewById<LottieAnimationView>(R.id.nearbyLoadingAnimationView)?.setAnimation("loading_nearby.json")
            view?.findViewById<LottieAnimationView>(R.id.nearbyLoadingAnimationView)?.loop(true)
            view?.findViewById<LottieAnimationView>(R.id.nearbyLoadingAnimationView)?.repeatCount = -1
        } else {
            // In a MainActivity the activity replaces the presenter as the empty listener set
            // above.
            if (activity is MainActivity) {
                view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)?.setOnEmptyListener(activity as MainActivity)
            }
            view?.findViewById<EyesUpRecyclerView>(R.id.recyclerContact)!!.setLinearLayoutManager(EyesUpLinearLayoutManager(activity))
            view?.findViewById<HorizontalScrollView>(R.id.nearbyView)?.setVisibleIf(false)
        }
        // Runs last so the empty view matches the layout manager chosen above.
        updateEmptyView()
    }

    companion object {
        private val TAG = ContactListFragment::class.java.simpleName

        /**
         * Use this factory so onCreate can read the type from "friend_type". Without it the
         * fragment defaults to type 0.
         */
        fun newInstance(type: Int): ContactListFragment {
            val fragment = ContactListFragment()
            val args = Bundle()
            args.putInt("friend_type", type)
            fragment.setArguments(args)
            return fragment
        }
    }
}
