/*
 * Adapts one RecyclerView list of User rows, whose layout, buttons and click actions depend on
 * listType, to the follow, call, chat, block, mention and nearby screens. getItemViewType returns
 * a layout resource per row, onCreateViewHolder inflates it into a matching holder, and
 * onBindViewHolder fills the shared fields before a per-holder bind method wires the rest to one
 * shared click listener. allUsers holds the full set, and displayedUsers holds what is bound and
 * is the list UserFilter searches and replaces. For listType 11, displayedUsers is instead pointed
 * at one of five sub lists chosen by switchListType. The update methods keep these lists in step
 * and notify only the rows that are shown.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.content.res.Configuration
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.labels.TimerConfig
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.screens.activities.CallActivity
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.StringHelper
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.openContactProfile
import com.ixmevo.eyesup.utils.format.openChatWithUser

/**
 * The constructor's contacts list becomes allUsers as the same object, so later in-place changes
 * to allUsers are seen by the caller's list. userId is the owner of the list being shown, and it
 * is compared against the logged-in user to decide whether row menus appear.
 */
class FriendsAdapter(val context: Context,
                     private val userId: String,
                     contacts: MutableList<User>,
                     private val callListener: CallActivity.CallListener?,
                     private val showContactLayout: Boolean = false,
                     val listType: Int = 1,
                     val friendActionListener: FriendActionListener? = null,
                     private val unblockListener: UnblockListener? = null,
                     private val showRemoveAction: Boolean = false,
                     private val menuListener: MenuListener? = null,
                     private val errorListener: MessageListener? = null,
                     private val glideRequestManager: RequestManager) : ClickDebounceAdapter<FriendsAdapter.BaseViewHolder>(), Filterable {

    /**
     * Read once at construction, so a later change of the current user does not reach an adapter
     * that already exists. Menus only appear when this equals userId, meaning the viewer is
     * looking at their own list.
     */
    private val loggedInUserId: String? = ServerRepository.getCurrentUser()?._id
    /**
     * Shared by every row: one follow or unfollow anywhere blocks all further follow actions until
     * followSpamTimer finishes.
     */
    private var followCooldown = false
    // Sub lists of the nearby list (listType 11), selected by the filters -1, 1, 0, 2 and 4
    private var allList: MutableList<User> = ArrayList()
    private var suggestedList: MutableList<User> = ArrayList()
    private var followingList: MutableList<User> = ArrayList()
    private var followersList: MutableList<User> = ArrayList()
    private var friendsList: MutableList<User> = ArrayList()
    // Copy of the initial contacts
    private var originalUsers: MutableList<User> = ArrayList()
    /**
     * The full set of users known to the adapter, which the text filter searches and
     * containsUserId checks, whatever is currently displayed.
     */
    var allUsers: MutableList<User> = contacts
        private set
    /**
     * The list the RecyclerView reads. After switchListType it is the same object as one of the
     * sub lists, so changing that sub list changes the rows, and its indexes are row positions.
     */
    var displayedUsers: MutableList<User> = ArrayList()
    /**
     * Starts at -1 to match allList. updateUserInList and removeUserFromList compare against it to
     * decide whether a change needs a row notification.
     */
    var currentFilter = -1
        private set

    var mentionListener: MentionListener? = null
    private val userFilter = UserFilter()

    /**
     * When true, presence icons are hidden on contact and nearby rows whatever the user's online
     * state.
     */
    var hidePresence: Boolean = false
    /**
     * When true, inserts and filter results go through a sort by fullName instead of a single-row
     * insert notification.
     */
    var sortByName: Boolean = false
    /**
     * Told the size of displayedUsers after each filter result is published.
     */
    var countListener: CountListener? = null
    var suggestedListener: SuggestedListener? = null

    private val smallPadding = context.resources.getDimensionPixelSize(R.dimen.dp_4)
    private val mediumPadding = context.resources.getDimensionPixelSize(R.dimen.dp_10)
    private val largePadding = context.resources.getDimensionPixelSize(R.dimen.dp_18)
    private val noPadding = context.resources.getDimensionPixelSize(R.dimen.dp_0)
    private val followingColor = ContextCompat.getColor(context, R.color.purple_following)
    private val primaryColor = ContextCompat.getColor(context, R.color.colorPrimary)
    private val avatarSizeMedium = context.resources.getDimensionPixelSize(R.dimen.avatar_size_medium)

    private val avatarSizeBig = context.resources.getDimensionPixelSize(R.dimen.avatar_size_big)

    init {
        // The displayed list starts as a separate copy, so filtering can replace it without
        // touching allUsers.
        displayedUsers = ArrayList(allUsers)
        this.originalUsers.addAll(allUsers)
        notifyDataSetChanged()
    }

    /**
     * Every clickable row view gets its bound User as its tag, and the view id selects the action.
     * When isClickAllowed() refuses a click, every view except followText drops it; followText is
     * limited by followCooldown instead.
     */
    private val clickListener = View.OnClickListener { v ->
        if (!isClickAllowed() && v?.id != R.id.followText) {
            return@OnClickListener
        }

        // The cast requires every view that uses this listener to have had its tag set to a User
        // during binding, which each bind method does before attaching the listener.
        val user = v.tag as User
        when (v.id) {
            // Row taps on unavailable users do nothing. For example, listType 5 passes the user to
            // suggestedListener, 10 to mentionListener, and any other type opens the profile.
            R.id.rowFriend -> if (user.isAvailable) {
                when (listType) {
                    5 -> suggestedListener?.onSuggestedSelected(user)
                    10 -> mentionListener?.onMentionSelected(user)
                    else -> openContactProfile(context, user._id)
                }
            }
            R.id.chatBtn -> {
                var mFirebaseAnalytics = EyesUpApplication.analytics
                mFirebaseAnalytics?.logEvent("Friends_Tap_Message", null)
                openChatWithUser(context, user._id ?: "", user.isFriend, user.fullName, user.firstName)
            }
            // Follow is blocked when there is no network connection, and also while the shared
            // cooldown is running, in which case an error message is shown instead.
            R.id.followText -> {
                if (!NetworkUtils.hasNetworkConnection(context)) {
                    errorListener?.showMessage(R.string.post_failed)
                    return@OnClickListener
                }
                if (!followCooldown) {
                    // The row state is updated before the callback reports the follow: following
                    // becomes true, and the user counts as a friend only if they already follow
                    // back. For example, isFollower null gives isFriend false.
                    user.isFollowing = true
                    user.isFriend = user.isFollower ?: false
                    friendActionListener?.onFriendAction(user, true)
                    followCooldown = true
                    followSpamTimer.start()
                } else {
                    errorListener?.showMessage(R.string.follow_error)
                }
            }
            R.id.videoBtn -> {
                var mFirebaseAnalytics = EyesUpApplication.analytics
                mFirebaseAnalytics?.logEvent("Friends_Tap_Video_Call", null)
                callListener?.onUserChanged(user)
            }
            R.id.voiceCallBtn -> {
                var mFirebaseAnalytics = EyesUpApplication.analytics
                mFirebaseAnalytics?.logEvent("Friends_Tap_Phone", null)
                callListener?.onUserLoaded(user)
            }
            R.id.unblockButton -> unblockListener?.onUnblock(user)
            R.id.rowMenu -> menuListener?.onMenuClick(user)
            // Taps on a status label (friends or following) report follow=false through the same
            // callback. Unlike a follow, they change no local flags here, so the row only changes
            // once the user is updated again.
            R.id.friendshipStatusText, R.id.followingText, R.id.friendsText -> if (!NetworkUtils.hasNetworkConnection(context)) {
                errorListener?.showMessage(R.string.post_failed)
            } else {
                if (!followCooldown) {
                    friendActionListener?.onFriendAction(user, false)
                    followCooldown = true
                    followSpamTimer.start()
                } else {
                    errorListener?.showMessage(R.string.follow_error)
                }
            }
        }
    }
    /**
     * Its only job is to clear followCooldown when it finishes, and each tick does nothing.
     * clickListener is created earlier but only reads this timer when a click happens, after
     * construction is complete.
     */
    private val followSpamTimer = object : CountDownTimer(TimerConfig.MID_TIMER_SPAM_FOLLOW, TimerConfig.TIMER_INTEVAL) {

        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            followCooldown = false
        }
    }

    override fun getItemCount(): Int = displayedUsers.size
    /**
     * The value returned is a layout resource id, which onCreateViewHolder inflates directly. For
     * example, listType 1 with a friend and showContactLayout false gives row_contact_list and a
     * ContactViewHolder, while a non-friend gives row_follower_list.
     */
    override fun getItemViewType(position: Int): Int {
        val user = displayedUsers[position]
        return when (listType) {
            5 -> R.layout.row_suggested_list
            6 -> R.layout.row_following_list
            7 -> R.layout.row_blocked_list
            11 -> R.layout.item_nearby
            10 -> R.layout.row_mention_list
            // Types 0 and 1 mix layouts per row, while every other type uses one layout for the
            // whole list.
            0, 1 -> if (user.isFriend) {
                if (showContactLayout) R.layout.row_contact_list_default else R.layout.row_contact_list
            } else {
                R.layout.row_follower_list
            }
            2, 3, 4, 8, 9 -> R.layout.row_follower_list
            else -> R.layout.row_contact_list
        }
    }

    override fun getFilter(): Filter {
        return userFilter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Only the layout ids that getItemViewType returns reach this point. Both contact layouts
        // fall to the else branch and share ContactViewHolder.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.row_blocked_list -> BlockedViewHolder(view)
            R.layout.row_suggested_list -> SuggestedViewHolder(view)
            R.layout.row_following_list -> FollowingViewHolder(view)
            R.layout.row_mention_list -> MentionViewHolder(view)
            R.layout.row_follower_list -> FollowerViewHolder(view)
            R.layout.item_nearby -> {
                // The cast assumes the RecyclerView uses a GridLayoutManager when listType is 11.
                // The cell width is set from the parent's measured width: for example, a 1080 px
                // parent gives 360 px cells, or 270 px on extra-large screens.
                val mlp = view.layoutParams as GridLayoutManager.LayoutParams
                if (StringHelper.getScreenSizeCategory() == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    mlp.width = parent.measuredWidth / 4
                } else {
                    mlp.width = parent.measuredWidth / 3
                }
                view.layoutParams = mlp

                NearbyViewHolder(view)
            }
            else -> ContactViewHolder(view)
        }
    }

    /**
     * Binding runs in two passes. The first fills the avatar, name and id text that every holder
     * shares, and the second calls the bind method for the holder's own controls.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val user = displayedUsers[position]
        // Blocked rows load the avatar only for active users and otherwise clear it, so a recycled
        // view never keeps another user's picture. Their row container gets no tag or listener, so
        // tapping the row does nothing.
        if (holder is BlockedViewHolder) {
            if (user.isActive) {
                ViewUtils.loadAvatar(
                    glideRequestManager,
                    holder.avatar,
                    user.fullName,
                    user.profilePhotoUrl,
                    avatarSizeBig,
                    avatarSizeBig
                )
            } else {
                ViewUtils.clearAvatar(glideRequestManager, holder.avatar)
            }
            holder.nameText.text = user.fullName
            holder.idText.text = user.displayUserName
            holder.idText.show()
        } else if (holder is NearbyViewHolder) {
            ViewUtils.loadAvatar(
                glideRequestManager,
                holder.avatar,
                user.fullName,
                user.profilePhotoUrl,
                avatarSizeBig,
                avatarSizeBig)

            holder.rowContainer.tag = user
            holder.rowContainer.setOnClickListener(clickListener)
            // Nearby cells show only the first name, with a verified badge drawn to the right of
            // the id text; it is cleared explicitly for other users because views are recycled.
            holder.nameText.text = user.firstName
            holder.idText.text = user.displayUserName

            if (user.isVerified) {
                holder.idText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.verified_shape, 0)
            } else {
                holder.idText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        } else {
            // Every other holder gets its name, avatar and id text from the shared helper, and its
            // row container becomes clickable for the rowFriend action.
            ViewUtils.bindUser(glideRequestManager,
                user,
                holder.nameText,
                holder.avatar,
                avatarSizeMedium,
                avatarSizeMedium,
                true,
                holder.idText)

            holder.rowContainer.tag = user
            holder.rowContainer.setOnClickListener(clickListener)
        }
        // Each holder class is a separate subclass of BaseViewHolder, so exactly one branch
        // applies.
        when (holder) {
            is BlockedViewHolder -> bindBlockedRow(user, holder)
            is NearbyViewHolder -> bindNearbyRow(user, holder)
            is FollowerViewHolder -> bindFollowerRow(user, holder)
            is SuggestedViewHolder -> bindSuggestedRow(user, holder)
            is MentionViewHolder -> bindMentionRow(user, holder)
            is ContactViewHolder -> bindContactRow(user, holder)
            is FollowingViewHolder -> bindFollowingRow(user, holder)
        }
    }

    private fun bindBlockedRow(user: User, holder: BlockedViewHolder) {
        // Set tags
        holder.unblockButton.tag = user

        // Set listeners
        holder.unblockButton.setOnClickListener(clickListener)
    }

    /**
     * Visibility is set on every path because views are recycled. For an unavailable user, the
     * menu is hidden when there is no menu listener, the list is not the viewer's own, or listType
     * is 9, and follow and status are always hidden.
     */
    private fun bindFollowerRow(user: User, holder: FollowerViewHolder) {
        if (!user.isAvailable) {
            if (menuListener == null || loggedInUserId != userId || listType == 9) {
                holder.menuImageView.hide()
            }

            holder.followText.hide()
            holder.statusText.hide()
        } else {
            // Rows for the list owner or for the viewer never get follow, status or menu controls.
            if (userId == user._id || user._id == loggedInUserId) {
                holder.followText.hide()
                holder.statusText.hide()
                holder.menuImageView.hide()
            } else {
                // Three states: a following friend shows a primary-coloured friends label with
                // large end padding, following only shows a following label with medium padding,
                // and anything else shows the follow button.
                if (user.isFriend && user.isFollowing) {
                    holder.statusText.show()
                    holder.followText.hide()
                    holder.menuImageView.makeInvisible()

                    holder.statusText.text = context.getString(R.string.friends_cap)
                    holder.statusText.setTextColor(primaryColor)
                    holder.statusText.setPadding(noPadding, smallPadding, largePadding, smallPadding)
                } else if (!user.isFriend && user.isFollowing) {
                    holder.statusText.show()
                    holder.followText.hide()
                    holder.menuImageView.makeInvisible()

                    holder.statusText.text = context.getString(R.string.following_cap)
                    holder.statusText.setTextColor(followingColor)
                    holder.statusText.setPadding(noPadding, smallPadding, mediumPadding, smallPadding)
                } else {
                    holder.statusText.hide()
                    holder.followText.show()
                }
            }

            // This always sets the menu to shown or hidden, so it overrides the makeInvisible
            // calls above. It shows only for non-friends in the viewer's own list, and only when
            // removal is enabled and a menu listener is present.
            if (showRemoveAction && userId != user._id && !user.isFriend && menuListener != null && loggedInUserId == userId) {
                holder.menuImageView.show()
            } else {
                holder.menuImageView.hide()
            }
            holder.followText.tag = user
            holder.followText.setOnClickListener(clickListener)
            holder.statusText.setOnClickListener(clickListener)
            holder.statusText.tag = user
        }

        holder.menuImageView.tag = user
        holder.menuImageView.setOnClickListener(clickListener)
    }

    /**
     * The menu button is shown only when the viewer owns the list and a menu listener exists.
     */
    private fun bindFollowingRow(user: User, holder: FollowingViewHolder) {
        if (menuListener != null && loggedInUserId == userId) {
            holder.menuButton.show()
        } else {
            holder.menuButton.hide()
        }
        holder.menuButton.tag = user
        holder.menuButton.setOnClickListener(clickListener)
    }

    /**
     * The presence dot needs the user to be both online and a friend.
     */
    private fun bindContactRow(user: User, holder: ContactViewHolder) {
        if (hidePresence) {
            holder.presenceImage.hide()
        } else {
            holder.presenceImage.setVisibleIf(user.isOnlineAndFriend)
        }

        // Available users get chat, voice and video buttons and no menu. Unavailable users lose
        // the call buttons and may get a menu instead, which is shown only on the viewer's own
        // list.
        if (user.isAvailable) {
            holder.chatButton.show()
            holder.voiceButton.show()
            holder.videoButton.show()

            holder.chatButton.tag = user
            holder.chatButton.setOnClickListener(clickListener)
            holder.voiceButton.tag = user
            holder.voiceButton.setOnClickListener(clickListener)
            holder.videoButton.tag = user
            holder.videoButton.setOnClickListener(clickListener)
            holder.menuImage.hide()
        } else {
            if (menuListener != null && loggedInUserId == userId) {
                holder.menuImage.show()
                holder.menuImage.tag = user
                holder.menuImage.setOnClickListener(clickListener)
            } else {
                holder.menuImage.hide()
            }
            holder.chatButton.hide()
            holder.voiceButton.hide()
            holder.videoButton.hide()
        }
    }

    // Mention rows need no extra binding
    private fun bindMentionRow(user: User, holder: MentionViewHolder) {}

    /**
     * The presence dot is also hidden while the device has no network connection.
     */
    private fun bindNearbyRow(user: User, holder: NearbyViewHolder) {
        if (!hidePresence && NetworkUtils.hasNetworkConnection(context)) {
            holder.presenceImageView.setVisibleIf(user.isOnline)
        } else {
            holder.presenceImageView.hide()
        }

        // The same three follow states as the follower rows, each shown as its own view:
        // friendsText, followingText or the follow button.
        if (user.isFriend && user.isFollowing) {
            holder.followButton.hide()
            holder.friendsText.show()
            holder.followingText.hide()
        } else if (!user.isFriend && user.isFollowing) {
            holder.friendsText.hide()
            holder.followButton.hide()
            holder.followingText.show()
        } else {
            holder.friendsText.hide()
            holder.followingText.hide()
            holder.followButton.show()
        }

        // The text is cleared first because showDistance leaves it untouched for a null or empty
        // distance, and a recycled cell would otherwise keep the old value.
        holder.distanceText.text = ""
        holder.distanceText.showDistance(user.distance)

        // Set tags
        holder.followButton.tag = user
        holder.followButton.setOnClickListener(clickListener)
        holder.followingText.tag = user
        holder.followingText.setOnClickListener(clickListener)
        holder.friendsText.tag = user
        holder.friendsText.setOnClickListener(clickListener)
    }

    /**
     * For an unavailable user, follow, status and mutual text are hidden. The mutual line below is
     * decided again on its own, so a non-empty mutualName still shows it.
     */
    private fun bindSuggestedRow(user: User, holder: SuggestedViewHolder) {
        if (!user.isAvailable) {
            holder.followLabel.hide()
            holder.friendsLabel.hide()
            holder.mutualText.hide()
        } else {
            if (userId == user._id || user._id == loggedInUserId) {
                holder.followLabel.hide()
                holder.friendsLabel.hide()
            } else {
                if (user.isFriend && user.isFollowing) {
                    holder.followLabel.hide()
                    holder.friendsLabel.text = context.getString(R.string.friends_cap)
                    holder.friendsLabel.setTextColor(primaryColor)
                    holder.friendsLabel.setPadding(noPadding, smallPadding, largePadding, smallPadding)
                    holder.friendsLabel.show()
                } else if (!user.isFriend && user.isFollowing) {
                    holder.friendsLabel.show()
                    holder.followLabel.hide()
                    holder.friendsLabel.text = context.getString(R.string.following_cap)
                    holder.friendsLabel.setTextColor(followingColor)
                    holder.friendsLabel.setPadding(noPadding, smallPadding, mediumPadding, smallPadding)
                } else {
                    holder.friendsLabel.hide()
                    holder.followLabel.show()
                }
            }
        }
        // The mutual follower name fills the followed_by string. For example, a mutualName of
        // "Sam" puts "Sam" into that template.
        if (!user.mutualName.isNullOrEmpty()) {
            holder.mutualText.show()
            holder.mutualText.text = context.getString(R.string.followed_by, user.mutualName)
        } else {
            holder.mutualText.hide()
        }
        // Set tags
        holder.followLabel.tag = user
        holder.followingLabel.tag = user
        holder.friendsCap.tag = user

        // Set listeners
        holder.followLabel.setOnClickListener(clickListener)
        holder.followingLabel.setOnClickListener(clickListener)
        holder.friendsCap.setOnClickListener(clickListener)
    }

    /**
     * Both lists are replaced by new sorted copies, so any earlier aliasing between displayedUsers
     * and a sub list ends here. compareValues orders fullName strings by character code, so "Zoe"
     * sorts before "adam".
     */
    private fun sortUsers() {
        displayedUsers = displayedUsers.sortedWith(Comparator { p0, p1 -> compareValues(p0.fullName, p1.fullName) }).toMutableList()
        allUsers = allUsers.sortedWith(Comparator { p0, p1 -> compareValues(p0.fullName, p1.fullName) }).toMutableList()
        notifyDataSetChanged()
    }

    /**
     * This does something only for listType 6 and the online friends (0), which drops a friend who
     * is no longer online. Lookup uses User equality, and an existing entry is replaced in place.
     */
    fun addUser(user: User) {
        // The index is taken before the early removal, and it is only used in the branch for types
        // 6 and 0.
        val index = displayedUsers.indexOf(user)
        try {
            // For the online-friends list, an update about a user who is offline or not a friend
            // removes them instead of adding them.
            if (listType == 0 && !user.isOnlineAndFriend) return removeUser(user)
            if (listType == 6 || listType == 0) {
                // Adding a new user
                if (index >= 0) {
                    displayedUsers[index] = user
                    notifyItemChanged(index)
                } else {
                    displayedUsers.add(user)
                    if (sortByName) {
                        sortUsers()
                    } else {
                        notifyItemInserted(displayedUsers.size - 1)
                    }
                }
                // allUsers is kept in step with the same replace-or-append rule, so later
                // filtering still finds the user.
                val indexAllNow = allUsers.indexOf(user)
                if (indexAllNow >= 0) {
                    allUsers[indexAllNow] = user
                } else {
                    allUsers.add(user)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The list is changed whether or not it is shown. A row removal is only notified when
     * filterType is the current filter, because only then is the list the one being displayed.
     */
    fun removeUserFromList(user: User, filter: MutableList<User>, filterType: Int) {
        val index = filter.indexOf(user)
        if (index >= 0) {
            filter.removeAt(index)
            if (filterType == currentFilter) {
                notifyItemRemoved(index)
            }
        }
    }

    /**
     * Updates an existing entry in a nearby sub list, or appends a new one. A new user is only
     * appended to the list being shown and when removeOnly is false; hidden lists only get
     * in-place updates.
     */
    fun updateUserInList(user: User, filter: MutableList<User>, filterType: Int, removeOnly: Boolean) {
        val index = filter.indexOf(user)
        if (index >= 0) {
            // The incoming user takes the distance already stored, so an update without distance
            // data does not blank the cell.
            user.distance = filter[index].distance
            filter[index] = user
            if (filterType == currentFilter) {
                notifyItemChanged(index)
            }
        } else if (!removeOnly && filterType == currentFilter) {
            // For example, if currentFilter is 0 and followingList holds 3 users, the new one goes
            // in at index 3 and row 3 is notified. When sorting, the list is sorted in place, so
            // it stays the displayed object.
            filter.add(user)
            if (sortByName) {
                filter.sortWith(Comparator { p0, p1 -> compareValues(p0.fullName, p1.fullName) })
                notifyDataSetChanged()
            } else {
                notifyItemInserted(filter.size - 1)
            }
        }
    }

    /**
     * Applies an update about a user according to listType. removeOnly true means change or drop
     * existing entries but never add a user who is absent.
     */
    fun updateUser(user: User, removeOnly: Boolean = false) {
        val indexDisplayed = displayedUsers.indexOf(user)
        val indexAll = allUsers.indexOf(user)
        try {
            when (listType) {
                // On the following list (6), any update removes the user from both lists and
                // returns.
                6 -> {
                    if (indexDisplayed >= 0) {
                        displayedUsers.removeAt(indexDisplayed)
                        notifyItemRemoved(indexDisplayed)
                    }
                    if (indexAll >= 0) {
                        allUsers.removeAt(indexAll)
                    }
                    return
                }
                // Suggested rows (5) are only replaced, never added. The existing mutualName is
                // copied onto the incoming user so the followed-by line survives the update.
                5 -> {
                    if (indexDisplayed >= 0) {
                        user.mutualName = displayedUsers[indexDisplayed].mutualName
                        displayedUsers[indexDisplayed] = user
                        notifyItemChanged(indexDisplayed)
                    }
                    return
                }
            }
            // All other types first update or append the user in allUsers, so the filter sees the
            // newest data.
            if (indexAll >= 0) {
                allUsers[indexAll] = user
            } else if (!removeOnly) {
                allUsers.add(user)
            }

            // Nearby: the user is updated in every sub list. The friends list keeps only friends,
            // so a user who stops being a friend is removed from it.
            if (listType == 11) {
                updateUserInList(user, allList, -1, removeOnly)
                updateUserInList(user, suggestedList, 1, removeOnly)
                updateUserInList(user, followingList, 0, removeOnly)
                updateUserInList(user, followersList, 2, removeOnly)

                // The -1, 1, 0 and 2 calls above only add to whichever list is current, while
                // friendship decides membership of list 4.
                if (user.isFriend) {
                    updateUserInList(user, friendsList, 4, removeOnly)
                } else {
                    removeUserFromList(user, friendsList, 4)
                }
            } else {
                if (indexDisplayed >= 0) {
                    displayedUsers[indexDisplayed] = user
                    notifyItemChanged(indexDisplayed)
                } else if (!removeOnly) {
                    displayedUsers.add(user)
                    if (sortByName) {
                        sortUsers()
                    } else {
                        notifyItemInserted(displayedUsers.size - 1)
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Both main lists are emptied first. A null filter or a type outside -1, 0, 1, 2 and 4 returns
     * with them empty and without any notification.
     */
    fun setUsersForGroup(users: List<User>, filter: Int?) {
        displayedUsers = ArrayList()
        allUsers = ArrayList()
        // The chosen sub list is replaced by a fresh list, while the other four keep their
        // contents.
        val type = filter ?: return
        var list: MutableList<User>? = null
        when (type) {
            -1 -> {
                list = ArrayList()
                allList = list
            }
            1 -> {
                list = ArrayList()
                suggestedList = list
            }
            0 -> {
                list = ArrayList()
                followingList = list
            }
            2 -> {
                list = ArrayList()
                followersList = list
            }
            4 -> {
                list = ArrayList()
                friendsList = list
            }
        }
        // Because allUsers and the new list are both empty here, every user in the input passes
        // the filter in addNewUsers, and then the new list becomes the displayed one.
        val safeList = list ?: return
        addNewUsers(users, safeList, type)
    }

    /**
     * Users already in the list or already in allUsers are skipped. The per-user contains checks
     * in the loop also stop a user repeated in the input from being added twice.
     */
    fun addNewUsers(users: List<User>, list: MutableList<User>, filter: Int) {
        val filteredUsers = users.filter { !list.contains(it) && !allUsers.contains(it) }
        for (user in filteredUsers) {
            if (!list.contains(user)) {
                list.add(user)
            }
            if (!allUsers.contains(user)) {
                allUsers.add(user)
            }
        }
        notifyDataSetChanged()
        // switchListType then points displayedUsers at this list and sets currentFilter.
        switchListType(filter)
    }

    /**
     * Replaces both lists with the input. When reload is false the lists change without any
     * notification, so the caller must refresh the RecyclerView before it reads them.
     */
    fun setUsers(reload: Boolean, users: List<User>) {
        displayedUsers = ArrayList()
        allUsers = ArrayList()
        val filteredUsers = users.filter { !displayedUsers.contains(it) && !allUsers.contains(it) }
        if (sortByName) {
            displayedUsers.addAll(filteredUsers.sortedWith(Comparator { p0, p1 -> compareValues(p0.fullName, p1.fullName) }))
            allUsers.addAll(filteredUsers.sortedWith(Comparator { p0, p1 -> compareValues(p0.fullName, p1.fullName) }))
            // The sorted branch adds the filtered input whole; the other branch skips repeats one
            // by one.
            if (!reload) return
        } else {
            for (user in filteredUsers) {
                if (!displayedUsers.contains(user)) {
                    displayedUsers.add(user)
                }
                if (!allUsers.contains(user)) {
                    allUsers.add(user)
                }
            }
            if (!reload) return
        }

        notifyDataSetChanged()
    }

    /**
     * An empty id returns false rather than comparing it against users' ids.
     */
    fun containsUserId(userId: String): Boolean {
        if (userId.isEmpty()) {
            return false
        }
        return allUsers.any { it._id == userId }
    }

    /**
     * On listType 11 the user is removed from every sub list, and only the current one notifies a
     * row removal. Other types remove the row from displayedUsers. allUsers loses the user in
     * either case.
     */
    fun removeUser(user: User) {
        if (listType == 11) {
            removeUserFromList(user, allList, -1)
            removeUserFromList(user, suggestedList, 1)
            removeUserFromList(user, followingList, 0)
            removeUserFromList(user, followersList, 2)
            removeUserFromList(user, friendsList, 4)
        } else {
            val index = displayedUsers.indexOf(user)
            if (index >= 0) {
                displayedUsers.removeAt(index)
                notifyItemRemoved(index)
            }
        }

        val indexAll = allUsers.indexOf(user)
        if (indexAll >= 0) {
            allUsers.removeAt(indexAll)
        }
    }

    /**
     * Starts both lists empty and then appends, so the result is the input without duplicates,
     * followed by one full refresh.
     */
    fun setAllUsers(users: List<User>) {
        displayedUsers = ArrayList()
        allUsers = ArrayList()
        appendUsers(users)
    }

    fun appendUsers(users: List<User>) {
        val filteredUsers = users.filter { !displayedUsers.contains(it) && !allUsers.contains(it) }
        // Only each new batch is sorted before it is appended. For example, appending [Amy, Cal]
        // to [Bob, Dan] gives [Bob, Dan, Amy, Cal].
        if (sortByName) {
            displayedUsers.addAll(filteredUsers.sortedWith(Comparator { p0, p1 -> compareValues(p0.fullName, p1.fullName) }))
            allUsers.addAll(filteredUsers.sortedWith(Comparator { p0, p1 -> compareValues(p0.fullName, p1.fullName) }))
        } else {
            for (user in filteredUsers) {
                if (!displayedUsers.contains(user)) {
                    displayedUsers.add(user)
                }
                if (!allUsers.contains(user)) {
                    allUsers.add(user)
                }
            }
        }

        notifyDataSetChanged()
    }

    /**
     * For a known filter, displayedUsers becomes the sub list object itself and not a copy. An
     * unknown value such as 3 leaves displayedUsers as it was but still becomes currentFilter. The
     * return value is the number of rows now shown.
     */
    fun switchListType(filter: Int): Int {
        when (filter) {
            -1 -> displayedUsers = allList
            0 -> displayedUsers = followingList
            1 -> displayedUsers = suggestedList
            2 -> displayedUsers = followersList
            4 -> displayedUsers = friendsList
        }
        currentFilter = filter
        notifyDataSetChanged()
        return displayedUsers.size
    }

    /**
     * A filter value outside the five known types is never reported as empty.
     */
    fun isListEmpty(type: Int): Boolean = when (type) {
        -1 -> allList.size < 1
        0 -> followingList.size < 1
        1 -> suggestedList.size < 1
        2 -> followersList.size < 1
        4 -> friendsList.size < 1
        else -> false
    }

    fun getCountForType(type: Int): Int {
        return when (type) {
            -1 -> allList.size
            0 -> followingList.size
            1 -> suggestedList.size
            2 -> followersList.size
            4 -> friendsList.size
            else -> 0
        }
    }

    /**
     * Clears every sub list and the displayed rows but keeps allUsers, and sends no notification,
     * so the caller must refresh.
     */
    fun clearLists() {
        allList = ArrayList()
        suggestedList = ArrayList()
        followingList = ArrayList()
        followersList = ArrayList()
        friendsList = ArrayList()
        displayedUsers = ArrayList()
    }

    /**
     * Sends no notification, so the caller must refresh before the RecyclerView reads the
     * now-empty list.
     */
    fun clearAllUsers() {
        displayedUsers = ArrayList()
        allUsers = ArrayList()
    }

    /**
     * The socket went away: rows are bound again so presence follows the connection state.
     */
    fun onDisconnected() {
        notifyDataSetChanged()
    }

    interface UnblockListener {
        fun onUnblock(user: User?)
    }

    /**
     * follow is true from the follow button and false from a friends or following status label.
     */
    interface FriendActionListener {
        fun onFriendAction(user: User, follow: Boolean)
    }

    interface CountListener {
        /**
         * Callback for when the count of displayed users is changed.
         * @param count Updated count
         */
        fun onCountChanged(count: Int)
    }

    interface MenuListener {
        fun onMenuClick(user: User?)
    }

    interface MentionListener {
        fun onMentionSelected(user: User)
    }

    interface SuggestedListener {
        fun onSuggestedSelected(user: User)
    }

    interface MessageListener {
        fun showMessage(stringResId: Int)
    }

    /**
     * Android Filter runs performFiltering off the main thread and publishResults on it, so
     * displayedUsers only changes on the main thread.
     */
    private inner class UserFilter : Filter() {
        override fun convertResultToString(resultValue: Any): String {
            return resultValue as String
        }

        /**
         * Returns the users in allUsers whose fullName or username contains any word of the query,
         * ignoring case. For example, the query "ann smi" matches "Joanne Doe" through "ann"
         * alone.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            var values: MutableList<User>

            if (constraint != null && constraint.isNotEmpty()) {
                values = ArrayList()
                // Option to search for first and last name as separate terms
                val words = constraint.toString().trim().toLowerCase().split(' ')
                // Each user is added at most once, since the overlap flag is checked once after
                // all the words.
                for (user: User in allUsers) {
                    var overlap = false
                    for (word in words) {
                        // A user with a null username can still match through fullName.
                        if (!overlap && (user.fullName.toLowerCase().contains(word) || user.username?.toLowerCase()?.contains(word) == true)) {
                            overlap = true
                        }
                    }
                    if (overlap) {
                        values.add(user)
                    }
                }
            } else {
                // With no query the result is a copy of allUsers, so displayedUsers then holds
                // its own list object.
                values = ArrayList(allUsers)
            }

            results.values = values
            results.count = values.size
            return results
        }

        /**
         * The result list becomes displayedUsers. Sorting also re-sorts allUsers, and the listener
         * is told the new row count in both cases.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            displayedUsers = results.values as MutableList<User>
            if (sortByName) {
                sortUsers()
            } else {
                notifyDataSetChanged()
            }
            countListener?.onCountChanged(displayedUsers.size)
        }
    }

    /**
     * Every row layout must contain contactAvatar, nameText, a LinearLayout rowFriend and idText.
     * The properties are non-null, so a layout lacking any of them fails when the holder is built.
     */
    open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: AvatarView = view.findViewById(R.id.contactAvatar)
        val nameText: TextView = view.findViewById(R.id.nameText)
        val rowContainer: LinearLayout = view.findViewById(R.id.rowFriend)
        val idText: TextView = view.findViewById(R.id.idText)
    }

    class BlockedViewHolder(view: View) : BaseViewHolder(view) {
        val unblockButton: ImageButton = view.findViewById(R.id.unblockButton)
    }

    class NearbyViewHolder(view: View) : BaseViewHolder(view) {
        val followButton: TextView = view.findViewById(R.id.followText)
        val followingText: TextView = view.findViewById(R.id.followingText)
        val friendsText: TextView = view.findViewById(R.id.friendsText)
        val distanceText: TextView = view.findViewById(R.id.nearbyDistanceText)
        val presenceImageView: ImageView = view.findViewById(R.id.presenceImage)
    }

    class SuggestedViewHolder(view: View) : BaseViewHolder(view) {
        val followLabel: TextView = view.findViewById(R.id.followText)
        val mutualText: TextView = view.findViewById(R.id.mutualText)
        val friendsLabel: TextView = view.findViewById(R.id.friendsText)
        val followingLabel: TextView = view.findViewById(R.id.followingText)
        /**
         * friendsCap and friendsLabel both look up friendsText, so they are the same view, and
         * tags or listeners set through either act on that one view.
         */
        val friendsCap: TextView = view.findViewById(R.id.friendsText)
    }

    class FollowingViewHolder(view: View) : BaseViewHolder(view) {
        val menuButton: ImageView = view.findViewById(R.id.rowMenu)
    }

    class MentionViewHolder(view: View) : BaseViewHolder(view)

    class FollowerViewHolder(view: View) : BaseViewHolder(view) {
        val followText: TextView = view.findViewById(R.id.followText)
        val statusText: TextView = view.findViewById(R.id.friendshipStatusText)
        val menuImageView: ImageView = view.findViewById(R.id.rowMenu)
    }

    class ContactViewHolder(view: View) : BaseViewHolder(view) {
        val presenceImage: ImageView = view.findViewById(R.id.presenceImage)
        val videoButton: ImageButton = view.findViewById(R.id.videoBtn)
        val chatButton: ImageButton = view.findViewById(R.id.chatBtn)
        val voiceButton: ImageButton = view.findViewById(R.id.voiceCallBtn)
        val menuImage: ImageView = view.findViewById(R.id.rowMenu)
    }
}

/** Shows a user's distance as the Nearby grid does (NearbyActivity's cells too). */
fun TextView.showDistance(distance: String?) {
    // The distance is a number of kilometres as a string. Null or empty input leaves the text
    // unchanged, and any non-numeric value makes toFloat throw.
    if (distance != null) {
        if (distance.isNotEmpty() && distance.toFloat() < 1) {
            // Below one kilometre, round up to the next 100 m
            var meters = (100 * Math.ceil(distance.toDouble() * 1000 / 100)).toInt()
            // A distance of zero would otherwise read "0m", so it is shown as 100 m. For example,
            // "0.234" gives 2.34 hundreds, which rounds up to 3 and shows "300m".
            if (meters == 0) {
                meters = 100
            }
            // Values just under a kilometre round up to 1000; for example, "0.95" gives 9.5, which
            // rounds up to 10, so it shows "1km" instead of "1000m".
            if (meters == 1000) {
                text = "1km"
            } else {
                text = meters.toString() + "m"
            }
        } else if (distance.isNotEmpty()) {
            // One kilometre and above is rounded to whole kilometres: "2.5" shows "3km" and "1.49"
            // shows "1km".
            text = Math.round(distance.toFloat()).toString() + "km"
        }
    }
}
