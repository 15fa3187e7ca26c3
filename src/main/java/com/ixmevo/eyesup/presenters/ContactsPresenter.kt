/*
 * Lists the device's phone contacts page by page, marks those that belong to registered users, and
 * feeds the result to a ContactsView2. Each page is read from the contacts provider on a
 * background thread and turned into User rows in the shared users list. The numbers are then sent
 * to ServerRepository.syncContacts, and each match replaces its row with a server profile before
 * the list goes to the view. The offset, searchStr and searching fields tie pull-to-load paging,
 * search and the lookup together. EventBus socket events pause and later resume loading, so
 * registerBus must run before those events can arrive.
 */
package com.ixmevo.eyesup.presenters

import android.app.Activity
import android.content.Context
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.data.Contact
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.views.ContactsView2
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.format.AppUtilsKt as AppUtils
import android.arch.lifecycle.Lifecycle
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContactsPresenter(private val context: Context, private val view: ContactsView2, private val lifecycle: Lifecycle) :
    EyesUpRecyclerView.PullEventListener,
    EyesUpRecyclerView.OnVerticalScrollListener,
    Callbacks.ResultCallback<User> {

    /**
     * Count of Data rows already read, used as the OFFSET of the next query; it grows by every row
     * returned, including rows that are skipped.
     */
    private var offset = 0
    private var totalCount = 0
    /**
     * Set when the socket reports a disconnect, so the next connect event runs refresh once.
     */
    private var resumeOnConnect = false
    private var cache: PhoneNumberUtil? = null

    private var countryCode: String? = null
    private var phoneNumbers = listOf<String>()
    private var contacts = listOf<Contact>()
    /**
     * The user, its id and its phone are captured once, when the presenter is built.
     */
    private val currentUser = UserFacade.getCurrentUser()
    private val userId = currentUser?._id
    private val userPhone = currentUser?.phone
    /**
     * Rows gathered across all pages so far; the server lookup replaces or removes entries in
     * place, so indexes into it shift.
     */
    private var users = ArrayList<User>()
    private var searchStr = ""
    /**
     * Its phoneFormats decide which contact numbers count as the logged-in user's own and are left
     * out of users.
     */
    private val placeholderUser = ServerRepository.getCurrentUser()
    /**
     * True from the start of a server lookup until its results are shown, and it blocks
     * pull-to-load in the meantime.
     */
    private var searching = false

    fun getOffsetValue() = offset

    fun setOffset(value: Int) {
        offset = value
    }

    /**
     * Picks the SIM country ISO, falls back to the network country ISO, then to the current
     * locale's country, all upper-cased.
     */
    private fun detectCountry(): String {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val sim = manager.simCountryIso?.toUpperCase()
        var iso: String? = if (!TextUtils.isEmpty(sim)) manager.simCountryIso?.toUpperCase() else manager.networkCountryIso?.toUpperCase()

        val defaultLocale = AppUtils.getCurrentLocale(context)

        if (iso == null || iso.isEmpty()) {
            iso = defaultLocale.country
        }

        return iso!!
    }

    /**
     * Receives the user returned by setFollowing and forwards it to the view only while the
     * lifecycle is at least CREATED.
     */
    override fun onResult(user: User) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.updateUser(user)
        }
    }

    override fun onError2(error: String) {

    }

    /**
     * Forwards the blocked flag unchanged as setFollowing's second argument, and the outcome comes
     * back through onResult.
     */
    fun updateFriend(userId: String, blocked: Boolean) {
        ServerRepository.setFollowing(userId, blocked, this)
    }

    fun onToolbarClick(itemId: Int) {
        when (itemId) {
            R.id.toolbarLeftButton -> view.closeScreen()
            R.id.toolbarRightTextButton -> view.openMainScreen()
        }
    }

    /**
     * Clears all paging state and loads the first page for the query; the view's list is not
     * cleared here, which reset does.
     */
    fun search(query: String) {
        offset = 0
        totalCount = 0
        phoneNumbers = listOf()
        contacts = listOf()
        users = ArrayList()
        searchStr = query
        loadContacts(searchStr)
    }

    /**
     * Leaves searchStr untouched, so the next loadContacts keeps filtering by the last query.
     */
    fun reset() {
        view.clearList()
        offset = 0
        totalCount = 0
        phoneNumbers = listOf()
        contacts = listOf()
        initCache()
        users = ArrayList()
    }

    private fun initCache() {
        if (cache == null) cache = PhoneNumberUtil.createInstance(context)
        countryCode = detectCountry()
    }

    override fun onScrolledUp(dy: Int) {

    }

    /**
     * Loads the next page only after a first page has advanced the offset and while no server
     * lookup is running.
     */
    override fun onPullLoad() {
        if (getOffsetValue() > 0 && !searching) loadContacts(searchStr)
    }

    override fun onReachTop() {

    }

    override fun onReachBottom() {

    }

    override fun onScrolledDown(dy: Int) {

    }

    /**
     * Runs one page query on a background thread, builds a User per row that has a phone number,
     * and either shows an empty state or passes the numbers to lookupFriends.
     */
    fun loadContacts(searchStrValue: String) {
        doAsync {
            val list = ArrayList<Contact>()

            val phones = ArrayList<String>()
            val pagesize = 20
            // The query is wrapped for a SQL LIKE match, so "ann" becomes "%ann%" and matches any
            // number or display name that contains it.
            val phoneQuery = if (searchStrValue == "") "" else "%$searchStrValue%"

            val projection = arrayOf(
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Data.HAS_PHONE_NUMBER,
                ContactsContract.Data._ID)
            var sequenceClause = ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND (" + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?)"
            var sequenceClauseArgs = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneQuery, phoneQuery)
            // With no query, only the phone MIME type filter is kept, so every phone row is
            // listed.
            if (searchStrValue == "") {
                sequenceClause = ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ?"
                sequenceClauseArgs = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            }

            // The page size and offset ride in the sort-order string, so with an offset of 40 this
            // reads rows 41 to 60 by name.
            val cursor = context.contentResolver.query(ContactsContract.Data.CONTENT_URI,
                projection,
                sequenceClause,
                sequenceClauseArgs,
                ContactsContract.Data.DISPLAY_NAME + " ASC LIMIT $pagesize OFFSET $offset")

            Log.d(">>>userList", "$phoneQuery ${cursor.count} total: ${totalCount} currentItems: $offset ${cursor.count > 0}")

            if (cursor.count > 0) {
                // A full page of 20 rows keeps loading enabled; a shorter page means the end was
                // reached.
                setOffset(getOffsetValue() + cursor.count)
                view.setLoadingEnabled(cursor.count >= pagesize)

                while (cursor.moveToNext()) {

                    // HAS_PHONE_NUMBER is parsed as an integer, and rows where it is 0 are skipped
                    // but still counted in the offset.
                    if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))) > 0) {
                        // contact data row id
                        val userId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))
                        val contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

                        val contact = Contact()
                        val user = User()
                        contact.name = contactName
                        user.contactNumberId = userId

                        // get contact number
                        val number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                        if (!TextUtils.isEmpty(number)) {
                            contact.number = number
                            user.phone = number
                            phones.add(number)
                            phoneNumbers = phones
                        }

                        list.add(contact)
                        user.contactName = contactName
                        user.hasEyesUp = false

                        // A row already held with the same phone and data row id turns paging off
                        // instead of being added again.
                        val idIndex = users.indexOfFirst { it.phone == user.phone && it.contactNumberId == user.contactNumberId }

                        if (idIndex >= 0) {
                            view.setLoadingEnabled(false)
                        } else {

                            val loggedInIndex = users.indexOfFirst { it.phone == user.phone }

                            // skip numbers that belong to the logged-in user
                            val numberExistsIndex = placeholderUser?.phoneFormats?.indexOfFirst {
                                // The number loses leading non-digits, spaces, leading zeros and
                                // the characters " + |()-", so "(012) 345-678" becomes "12345678"
                                // before it is compared with each of the current user's
                                // phoneFormats.
                                val tempPhone = user.phone?.replace("^\\D+".toRegex(), "")
                                tempPhone?.replace("\\s".toRegex(), "")
                                    ?.replace("^0+|\\s+".toRegex(), "")
                                    ?.removePrefix("0")
                                    ?.replace("[ + |()-]".toRegex(), "") == it
                            }
                            // The row is added only when no format matched; if there is no current
                            // user or it has no phoneFormats, the index is null and the row is
                            // dropped.
                            if (numberExistsIndex != null && numberExistsIndex < 0) users.add(user)
                        }
                    }
                }

                phoneNumbers = phones

                // show the empty state or look up registered users for the found numbers
                if (phoneNumbers.isEmpty() && users.isEmpty()) {
                    view.showEmpty()
                } else {
                    // Numbers containing "**" are not sent to the server lookup.
                    val filteredNumbers = phoneNumbers.filter { !it.contains("**") }
                    lookupFriends(filteredNumbers)
                }

            } else {
                // A page with no rows is handled on the UI thread: with a connection it shows the
                // empty state or no-search-results only when nothing was gathered, and without one
                // it shows the disconnected state.
                uiThread {
                    if(NetworkUtils.hasNetworkConnection(context)) {
                        val search = searchStr
                        if (users.isEmpty() && search == "") {
                            Log.d(">>>HEHE", "empty")
                            view.showEmpty()
                        } else if (users.isEmpty() && search != "") {
                            Log.d(">>>HEHE", "error")
                            view.showNoSearchResults()
                        }
                        view.setLoadingEnabled(false)
                    } else {
                        view.onDisconnected()
                    }
                }
            }

            cursor.close()
        }
    }

    /**
     * Sends the page's numbers to the server and merges the users it returns into the users list
     * before handing the list to the view.
     */
    private fun lookupFriends(contactNumbers: List<String>) {
        val contactUserNumbers = contactNumbers.toMutableList()
        // A single number is sent twice, so the request always carries at least two entries when
        // the page had any.
        if (contactUserNumbers.size == 1) contactUserNumbers.add(contactUserNumbers[0])

        searching = true
        // Only onItemsReplaced carries results; a lookup error shows the disconnected state.
        ServerRepository.syncContacts(contactUserNumbers, object: Callbacks.ListChangeListener<User> {

            override fun onError2(msg: String) {
                view.onDisconnected()
            }

            override fun onItemsAdded(items: List<User>) {

            }

            override fun onItemsReplaced(items: List<User>) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    doAsync {
                        // The logged-in user is dropped from the server results, then each of a
                        // result's phoneFormats is matched against every contact row.
                        val filteredUsers = items.filter { it._id != userId }
                        filteredUsers.forEach { user ->
                            val phoneFormats = user.phoneFormats
                            if (phoneFormats != null) {
                                phoneFormats.forEach { format ->
                                    val indexes = ArrayList<Int>()
                                    // Contact numbers are normalised as in loadContacts, except
                                    // that leading non-digits are not stripped first.
                                    users.forEachIndexed { index, contactUser ->
                                        val tempPhone = contactUser.phone?.replace("\\s".toRegex(), "")
                                            ?.replace("^0+|\\s+".toRegex(), "")
                                            ?.removePrefix("0")
                                            ?.replace("[ + |()-]".toRegex(), "")
                                        if (tempPhone == format) indexes.add(index)
                                    }
                                    if (indexes.isNotEmpty()) {
                                        // highest index first so removals keep the remaining indexes valid
                                        indexes.sortDescending()
                                        indexes.forEach { index ->
                                            if (user.isBlocked || !user.isActive) {
                                                users.removeAt(index)
                                            } else {
                                                user.hasEyesUp = true

                                                val contactName = users[index].contactName
                                                val userPhone = users[index].phone
                                                // The new profile takes the server's fields but
                                                // keeps the contact's own name and the number as
                                                // stored on the device.
                                                val profile = User()

                                                profile._id = user._id
                                                profile.firstName = user.firstName
                                                profile.lastName = user.lastName
                                                profile.profilePhotoUrl = user.profilePhotoUrl
                                                profile.coverPhotoUrl = user.coverPhotoUrl
                                                profile.gender = user.gender
                                                profile.phone = userPhone
                                                profile.isFriend = user.isFriend
                                                profile.isBlocked = user.isBlocked
                                                profile.isBlocker = user.isBlocker
                                                profile.isActive = user.isActive
                                                profile.isVerified = user.isVerified
                                                profile.phoneFormats = user.phoneFormats
                                                profile.hasEyesUp = true
                                                profile.isFollower = user.isFollower
                                                profile.isFollowing = user.isFollowing
                                                profile.contactName = contactName
                                                users[index] = profile
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        uiThread {
                            searching = false
                            // showUsers returns a count, and a count of 0 leads to the empty or
                            // no-results state according to whether a search is active.
                            val countExtra = view.showUsers(users)

                            if(NetworkUtils.hasNetworkConnection(context)) {
                                val search = searchStr
                                if (countExtra == 0 && search == "") {
                                    view.showEmpty()
                                } else if (countExtra == 0 && search != "") {
                                    view.showNoSearchResults()
                                }
                            } else {
                                view.onDisconnected()
                            }
                        }
                    }
                }
            }

        })
    }

    /**
     * Without contacts permission it asks the view to request it; otherwise it clears all state
     * and lets the view start loading.
     */
    fun refresh() {
        if (!MediaUtils.hasContactsPermission(context)) {
            view.requestContacts()
        } else {
            reset()
            view.loadContacts()
        }
    }

    /**
     * Only request code 314 is handled: a grant reloads, a rationale asks again, and a permanent
     * denial shows the access message with the empty state.
     */
    fun handlePermissionResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            314 -> {
                PermissionHelper.INSTANCE.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {

                    override fun onAllGranted() {
                        reset()
                        view.loadContacts()
                    }

                    override fun onShowRationale() {
                        view.requestContacts()
                    }

                    override fun onPermanentlyDenied() {
                        view.showTitle(PermissionHelper.INSTANCE.getContactsAccessMessage())
                        view.showEmpty()
                    }

                })
            }
        }
    }

    /**
     * Guarded so a repeated call does not register the presenter twice with the default bus.
     */
    fun registerBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * On connect the phone number util is dropped, so the next initCache builds a new one, and a
     * refresh runs once if a disconnect was seen first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        view.onConnected()

        cache = null
        if (resumeOnConnect) {
            resumeOnConnect = false
            refresh()
        }
    }

    /**
     * Only events with isEnabled set count as a disconnect and arm the refresh on reconnect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        if (event.isEnabled) {
            view.onDisconnected()
            resumeOnConnect = true
        }
    }

    /**
     * Stores the total number of contacts, then loads a page with the current query; any exception
     * here closes the screen.
     */
    fun countContacts() {
        try {
            var cursor = context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)

            if (cursor == null) {
                cursor = context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)
                totalCount = cursor.count
                cursor.close()
            } else {
                totalCount = cursor.count
                cursor.close()
            }

            loadContacts(searchStr)
        } catch (e: Exception) {
            view.closeScreen()
        }
    }

    /**
     * Updates pushed for other users reach the view while the lifecycle is at least CREATED, and
     * updates about the logged-in user are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val user = event.user
            if (user._id != userId) view.updateUser(user)
        }
    }
}
