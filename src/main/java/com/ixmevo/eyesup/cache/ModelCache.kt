/*
 * Keeps the app's model lists (messages, conversations, posts, comments, users, notifications,
 * search suggestions and server data) in an in-memory DataCache keyed by model class, with
 * PreferenceStore holding persisted copies of some of them. Reads take the in-memory list; when it
 * is empty, or a refresh is asked for, they load a persisted list by key and write it into
 * DataCache. If that list holds exactly 500 entries, further pages are pulled through the
 * recursive load*Pages helpers, which post an EventBus event when paging ends. Writes read the
 * cached list, change a mutable copy and hand it back with putItems, so each write builds on the
 * list read at its start. Several methods are @Synchronized on the object and some also hold a
 * one-permit Semaphore; the *WithDelay methods hand the save to a DelayedTaskScheduler that runs
 * it 150 ms later.
 */
package com.ixmevo.eyesup.cache

import android.app.NotificationManager
import android.content.Context
import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.events.PositionEvent
import com.ixmevo.eyesup.events.ToggleEvent
import com.ixmevo.eyesup.models.ServerHealth
import com.ixmevo.eyesup.models.ServerHost
import com.ixmevo.eyesup.models.data.Comment
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.CountryCode
import com.ixmevo.eyesup.models.data.CountryFilter
import com.ixmevo.eyesup.models.data.Device
import com.ixmevo.eyesup.models.data.DiscoverFeed
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.Notification
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.SearchSuggestion
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.MessageUpdatedFronLocal
import com.ixmevo.eyesup.network.UserFieldExclusionStrategy
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.StringHelper
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import org.greenrobot.eventbus.EventBus
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.doAsync

/**
 * As a Kotlin object there is one shared instance. Its own state is only the scheduler, the locks
 * and the Gson below; the model lists live in DataCache and PreferenceStore.
 */
object ModelCache {

    /**
     * Exposes the object as a static field for Java callers; ModelCache.instance and ModelCache
     * are the same object.
     */
    @JvmField
    val instance: ModelCache = this

    /**
     * Runs the PostSaveTask, UserSaveTask, ConversationSaveTask, UserAppendTask and
     * CommentParentsSaveTask jobs scheduled by the *WithDelay methods, each 150 ms after the call.
     */
    private val delayedExecutor = DelayedTaskScheduler()
    /**
     * Monitor used by deleteConversation and deleteMessage around their read-filter-write of the
     * Message and Conversation lists.
     */
    private val lock = Any()
    private val sortedMessagesLock = Semaphore(1)
    private val messageLock = Semaphore(1)
    private val conversationLock = Semaphore(1)
    private val messageLocalIdLock = Semaphore(1)
    private val deletedMessagesLock = Semaphore(1)
    private val messageLoadLock = Semaphore(1)
    private val messageFetchLock = Semaphore(1)
    private val messageByIdLock = Semaphore(1)
    private val searchLock = Semaphore(1)
    private val friendPostLock = Semaphore(1)
    private val discoverPostLock = Semaphore(1)
    private val conversationListLock = Semaphore(1)
    private val serverLock = Semaphore(1)
    private val postDeleteLock = Semaphore(1)
    private val conversationDeleteLock = Semaphore(1)
    /**
     * Built once with UserFieldExclusionStrategy and used only by saveNotification, so
     * notification JSON omits whatever fields that strategy excludes.
     */
    private val notificationGson = GsonBuilder().setExclusionStrategies(UserFieldExclusionStrategy()).create()

    /**
     * Keeps every conversation whose type differs from the argument. Called by saveConversations
     * when clear is set, before the new list is merged in.
     */
    private fun removeConversationsOfType(type: Int) {
        val remaining = DataCache.getItems(Conversation::class.java).filter { it.type != type }
        DataCache.putItems(Conversation::class.java, remaining)
    }

    /**
     * Appends one persisted conversation page to the cache and recurses while pages are full. From
     * the default cursor the first key read is "conversation_data!1". A page of exactly 500
     * entries leads to the next key; a shorter page ends paging and posts PositionEvent(0). Pages
     * are appended without de-duplication. An exception is printed and swallowed, which stops
     * paging without posting the event.
     */
    private fun loadConversationPages(cursor: String = "conversation_data") {
        try {
            // Page keys are "<key>!1", "<key>!2", ...; the trailing digit is incremented
            val pageCount = if (cursor.contains("!")) {
                // Example: "conversation_data!1" gives takeLast(1) = "1", so page is 2. The prefix
                // "conversation_data!" then yields "conversation_data!2".
                val page = Integer.parseInt(cursor.takeLast(1)) + 1
                val pre = cursor.take(cursor.length - 1)
                pre + page
            } else {
                "$cursor!1"
            }
            val conversations = PreferenceStore.getList(EyesUpApplication.appContext, Conversation::class.java, pageCount)
            val current = DataCache.getItems(Conversation::class.java)
            val contentList = current.toMutableList()
            contentList.addAll(conversations)

            DataCache.putItems(Conversation::class.java, contentList)
            // Only a page of exactly 500 continues; a page of any other size ends the chain here.
            if (conversations.size == 500) {
                loadConversationPages(pageCount)
            } else if (conversations.size < 500) {
                // Signal that loading has finished
                EventBus.getDefault().post(PositionEvent(0))
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }


    /**
     * Same paging scheme as loadConversationPages, with no default cursor. Callers pass a
     * conversation id, so the keys are "<conversationId>!1", "<conversationId>!2", and so on.
     * Finishing with a short page posts MessageUpdatedFronLocal(true).
     */
    private fun loadMessagePages(cursor: String) {
        try {
            val pageCount = if (cursor.contains("!")) {
                val page = Integer.parseInt(cursor.takeLast(1)) + 1
                val pre = cursor.take(cursor.length - 1)
                pre + page
            } else {
                "$cursor!1"
            }
            val messages = PreferenceStore.getList(EyesUpApplication.appContext, Message::class.java, pageCount)
            val current = DataCache.getItems(Message::class.java)
            val contentList = current.toMutableList()
            // Keeps the first message for each localId within this page only. Example: a page of
            // [A(l1), B(l1), C(l2)] adds [A, C]. Entries already in the cache are not checked, so
            // a cached message with localId l1 stays next to A.
            val uniqueId = HashSet<Any>()
            val uniqueList = ArrayList<Message>()
            for (yourCustomObject in messages) {
                if (uniqueId.add(yourCustomObject.localId)) {
                    uniqueList.add(yourCustomObject)
                }
            }
            contentList.addAll(uniqueList)

            DataCache.putItems(Message::class.java, contentList)
            // Uses the page size before de-duplication, so a full page with repeated localIds
            // still leads to the next page.
            if (messages.size == 500) {
                loadMessagePages(pageCount)
            } else if (messages.size < 500) {
                // Signal that loading has finished
                EventBus.getDefault().post(MessageUpdatedFronLocal(true))
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    /**
     * Same paging scheme for notifications, starting at "notification_data!1" and posting
     * ToggleEvent(true) when a short page ends it. Reached from getNotifications.
     */
    private fun loadNotificationPages(cursor: String = "notification_data") {
        try {
            val pageCount = if (cursor.contains("!")) {
                val page = Integer.parseInt(cursor.takeLast(1)) + 1
                val pre = cursor.take(cursor.length - 1)
                pre + page
            } else {
                "$cursor!1"
            }
            val notifications = PreferenceStore.getList(EyesUpApplication.appContext, Notification::class.java, pageCount)
            val current = DataCache.getItems(Notification::class.java)
            val contentList = current.toMutableList()
            contentList.addAll(notifications)
            DataCache.putItems(Notification::class.java, contentList)

            if (notifications.size == 500) {
                loadNotificationPages(pageCount)
            } else if (notifications.size < 500) {
                // Signal that loading has finished
                EventBus.getDefault().post(ToggleEvent(true))
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    /**
     * Reads the encrypted "current_device" JSON written by saveDevice and saveCurrentUser and
     * parses it with Gson. Callers must handle a null result, as saveCurrentUser does by skipping
     * its update.
     */
    fun getCurrentDevice(): Device? {
        val gson = GsonBuilder().serializeNulls().create()
        val stringStored = PreferenceStore.getDecryptedString(EyesUpApplication.appContext, "current_device", "")
        return gson.fromJson(stringStored, Device::class.java)
    }

    /**
     * Looks only in memory; there is no PreferenceStore fallback, and the first user with that _id
     * wins.
     */
    fun getUserById(id: String): User? {
        return DataCache.getItems(User::class.java).firstOrNull { it._id == id }
    }




    /**
     * Starts the loader with GlobalScope.async, which uses the default dispatcher and no lifecycle
     * scope. The caller receives the list by awaiting the Deferred.
     */
    fun fetchConversationNotificationsAsync(convoId: String, userId: Int): Deferred<List<Notification>> {
            return GlobalScope.async { CollectionNotificationsLoader(convoId, userId)() }
    }

    /**
     * The loader receives creator before userId, which is a different order from this method's
     * parameters.
     */
    fun fetchGroupNotificationsAsync(groupId: String, userId: Int, creator: String): Deferred<List<Notification>> {
          return GlobalScope.async { GroupNotificationsLoader(groupId, creator, userId)() }
    }



    /**
     * Holds both the object monitor and messageLoadLock. On refresh or an empty cache it reads the
     * list stored under the conversation id and writes it to the Message cache when that list is
     * not empty. A list of exactly 500 triggers loadMessagePages synchronously while the lock is
     * held. Only messages with this conversationId are returned, in their list order. acquire()
     * can throw InterruptedException to the caller.
     */
    @Synchronized
    @Throws(InterruptedException::class)
    fun getConversationMessages(conversationId: String, refreshData: Boolean = false): List<Message> {
        val contentList = ArrayList<Message>()
        try {
            messageLoadLock.acquire()
            var currentMessages = Collections.synchronizedList(DataCache.getItems(Message::class.java))
            if (refreshData || currentMessages.isEmpty() || currentMessages.isEmpty()) {
                currentMessages = PreferenceStore.getList(EyesUpApplication.appContext, Message::class.java, conversationId)
                // An empty persisted list leaves DataCache untouched, so the filter below then
                // runs over that empty list.
                if (currentMessages.isNotEmpty()) {
                    DataCache.putItems(Message::class.java, currentMessages)
                }
                if (currentMessages.size == 500) {
                    loadMessagePages(conversationId)
                }
            }
            currentMessages.forEach {
                if (it.conversationId == conversationId) contentList.add(it)
            }
        } finally {
            messageLoadLock.release()
        }
        return contentList
    }

    /**
     * Upserts by endpoint. A known endpoint has its old entry removed and the new one appended, so
     * updated entries move to the end. distinctBy then keeps the first entry for each endpoint.
     */
    fun saveServerHealth(serverHealth: ServerHealth) {
        val list = DataCache.getItems(ServerHealth::class.java).toMutableList()
        val found = list.firstOrNull { it.endpoint == serverHealth.endpoint }
        if (found == null) {
            list.add(serverHealth)
            DataCache.putItems(ServerHealth::class.java, list)
        } else {
            list.removeAt(list.indexOf(found))
            list.add(serverHealth)
            val distinct = list.distinctBy {
                it.endpoint
            }
            DataCache.putItems(ServerHealth::class.java, distinct)
        }
    }

    /**
     * Null is ignored. A new _id is added through addItem, while a known _id is replaced at the
     * same index, so list order is kept.
     */
    fun saveComment(p: Comment?) {
        p?.let {
            val list = DataCache.getItems(Comment::class.java).toMutableList()
            val found = list.firstOrNull { it._id == p._id }
            if (found == null) {
                DataCache.addItem(Comment::class.java, p)
            } else {
                val index = list.indexOf(found)
                list[index] = p
                DataCache.putItems(Comment::class.java, list)
            }
        }

    }

    /**
     * Same upsert by _id as saveComment, applied to the CommentParent list.
     */
    fun saveCommentParent(p: CommentParent?) {
        p?.let {
            val list = DataCache.getItems(CommentParent::class.java).toMutableList()
            val found = list.firstOrNull { it._id == p._id }
            if (found == null) {
                DataCache.addItem(CommentParent::class.java, p)
            } else {
                val foundIndex = list.indexOf(found)
                list[foundIndex] = p
                DataCache.putItems(CommentParent::class.java, list)
            }
        }
    }

    /**
     * Same upsert by _id for conversations. clearUnread relies on this to write back a
     * conversation it changed.
     */
    fun saveConversation(p: Conversation?) {
        p?.let {
            val list = DataCache.getItems(Conversation::class.java).toMutableList()
            val found = list.firstOrNull { it._id == p._id }
            if (found == null) {
                DataCache.addItem(Conversation::class.java, p)
            } else {
                val index = list.indexOf(found)
                list[index] = p
                DataCache.putItems(Conversation::class.java, list)
            }
        }
    }

    /**
     * serializeNulls writes null fields into the JSON as well. The result is stored encrypted
     * under "current_device", the key getCurrentDevice reads.
     */
    fun saveDevice(p: Device) {
        val gson = GsonBuilder().serializeNulls().create()
        val encryptedString = gson.toJson(p)
        PreferenceStore.putEncryptedString(EyesUpApplication.appContext, "current_device", encryptedString)
    }

    /**
     * Matches by localId. A new message is appended. A known one is removed and re-added at the
     * end, then the list is cut to one entry per _id, keeping the earliest.
     */
    @Synchronized
    fun saveMessage(p: Message?) {
        p?.let {
            val list = DataCache.getItems(Message::class.java).toMutableList()
            val found = list.firstOrNull { it.localId == p.localId }
            if (found == null) {
                list.add(p)
                DataCache.putItems(Message::class.java, list)
            } else {
                list.removeAt(list.indexOf(found))
                list.add(p)
                val distinct = list.distinctBy {
                    it._id
                }
                DataCache.putItems(Message::class.java, distinct)

            }
        }
    }

    /**
     * Appends without any duplicate check, so calling it twice with the same notification stores
     * it twice.
     */
    fun addNotification(notif: Notification) {
        val i = DataCache.getItems(Notification::class.java).toMutableList()
        i.add(notif)
        DataCache.putItems(Notification::class.java, i)
    }

    /**
     * Same in-place upsert by _id as saveComment, for posts.
     */
    fun savePost(p: Post?) {
        p?.let {
            val list = DataCache.getItems(Post::class.java).toMutableList()
            val found = list.firstOrNull { it._id == p._id }
            if (found == null) {
                DataCache.addItem(Post::class.java, p)
            } else {
                val index = list.indexOf(found)
                list[index] = p
                DataCache.putItems(Post::class.java, list)
            }
        }
    }

    /**
     * With delay set, PostSaveTask runs 150 ms later; without it the post is saved at once through
     * savePost.
     */
    fun savePostWithDelay(v: Post?, delay: Boolean) {
        if (delay) {
            delayedExecutor.schedule(Void::class.java, PostSaveTask(v), 150L, TimeUnit.MILLISECONDS)
        } else savePost(v)
    }

    /**
     * Guarded by both the monitor and searchLock. A new suggestion goes through addItem, while a
     * known _id is moved to index 0. The whole list is then persisted under "searches_data", the
     * key getSearchSuggestions falls back to.
     */
    @Synchronized
    fun saveSearchSuggestion(v: SearchSuggestion) {
        try {
            searchLock.acquire()
            val list = DataCache.getItems(SearchSuggestion::class.java).toMutableList()
            val searchData = list.firstOrNull { it._id == v._id }
            if (searchData == null) {
                DataCache.addItem(SearchSuggestion::class.java, v)
            } else {
                list.removeAt(list.indexOf(searchData))
                list.add(0, v)
                DataCache.putItems(SearchSuggestion::class.java, list)

            }
            val items = DataCache.getItems(SearchSuggestion::class.java)
            PreferenceStore.saveListReporting(EyesUpApplication.appContext, SearchSuggestion::class.java, items, "searches_data")
        } finally {
            searchLock.release()
        }
    }

    /**
     * Without a stored device nothing is written. This path uses a plain Gson(), so unlike
     * saveDevice it leaves null fields out of the JSON.
     */
    fun saveCurrentUser(userRes: User) {

        val device = getCurrentDevice()
        device?.let {
            device.user = userRes
            val gson = Gson()
            val encryptedString = gson.toJson(device)
            PreferenceStore.putEncryptedString(EyesUpApplication.appContext, "current_device", encryptedString)
        }
    }

    /**
     * Defaults to the delayed path. A null refreshData throws NullPointerException at the !!
     * check.
     */
    fun saveUserWithDelay(user: User?, refreshData: Boolean? = true) {
        if (refreshData!!) {
            delayedExecutor.schedule(Void::class.java, UserSaveTask(user), 150L, TimeUnit.MILLISECONDS)
        } else {
            saveUser(user)
        }
    }

    /**
     * Anko doAsync runs the block on a background executor, and `this` inside it is the async
     * context passed to PendingMessagesSync. Results reach the caller through the listener, not a
     * return value.
     */
    fun fetchMessagesAsync(s: String, listener: Callbacks.ListChangeListener<Message>, id: String?) {
        this.doAsync { PendingMessagesSync(id, s, listener)(this) }
    }

    /**
     * Compares shortName with the callingCode argument. When nothing matches, the callback is
     * never called, so callers must not wait for it.
     */
    fun findCountryCode(callingCode: String, callBack: Callbacks.ResultCallback<CountryCode>) {
        val searchCountry = DataCache.getItems(CountryCode::class.java)
        val country = searchCountry.firstOrNull { it.shortName == callingCode }
        country?.let {
            callBack.onResult(country)
        }
    }

    /**
     * The matches are removed from a copy of the cached list, which putItems then writes back.
     * idList is compared with localId, not _id.
     */
    @Synchronized
    fun removeDeletedMessages(conversationId: String, idList: ArrayList<String>) {
        try {
            deletedMessagesLock.acquire()
            val messagesList = DataCache.getItems(Message::class.java).toMutableList()
            val iterator = messagesList.iterator()
            while (iterator.hasNext()) {
                val message = iterator.next()
                // Both conditions must hold; a listed localId that belongs to another conversation
                // is kept.
                if (message.conversationId == conversationId && idList.contains(message.localId)) {
                    iterator.remove()
                }
            }
            DataCache.putItems(Message::class.java, messagesList)
        } finally {
            deletedMessagesLock.release()
        }
    }

    /**
     * An empty list is a no-op. Merging keeps the first entry per localId, so a cached message
     * wins over an incoming one. Example: cached M(l1) and incoming M'(l1) leave M in place.
     */
    fun addMessages(conversations: List<Message>) {
        if (conversations.size > 0) {
            val i = DataCache.getItems(Message::class.java).toMutableList()
            i.addAll(conversations)
            DataCache.putItems(Message::class.java, i.distinctBy { it.localId })
        }
    }

    /**
     * Holds conversationListLock throughout. With clear set, only conversations of this type are
     * removed first, so an empty input then just clears that type. distinctBy on _id keeps the
     * cached copy over an incoming one with the same id. Exceptions are printed and the lock is
     * still released.
     */
    fun saveConversations(conversations: List<Conversation>, type: Int, clear: Boolean) {
        try {
            conversationListLock.acquire()
            if (clear) {
                removeConversationsOfType(type)
            }
            if (conversations.isNotEmpty()) {
                val current = DataCache.getItems(Conversation::class.java)
                val contentList = current.toMutableList()
                contentList.addAll(conversations)
                DataCache.putItems(Conversation::class.java, contentList.distinctBy { it._id })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conversationListLock.release()
        }
    }

    /**
     * With clear set, this conversation's messages with deliveryStatus 0 are dropped and its
     * persisted key is cleared. Incoming messages are then merged, keeping the first entry per
     * localId. A null list does only the clear step.
     */
    @Synchronized
    fun replaceConversationMessages(messages: List<Message>?, conversationId: String, clear: Boolean) {
        if (clear) {
            val allMessages = DataCache.getItems(Message::class.java)
            // Example for conversation "c": (c, status 0) is removed, while (c, status 1) and (d,
            // status 0) are kept.
            val filtered = allMessages.filter {
                !(it.conversationId == conversationId && it.deliveryStatus == 0)
            }

            DataCache.putItems(Message::class.java, filtered)
            PreferenceStore.clearPreference(EyesUpApplication.appContext, conversationId)

        }
        messages?.let {
            val list = DataCache.getItems(Message::class.java)
            val messagesList = list.toMutableList()
            messagesList.addAll(messages)
            val distinctList = messagesList.distinctBy { it.localId }
            DataCache.putItems(Message::class.java, distinctList)
            // Persists the merged list of all cached messages under this conversation's key, not
            // only this conversation's messages. Readers such as getConversationMessages filter by
            // conversationId after loading.
            PreferenceStore.saveList(EyesUpApplication.appContext, Message::class.java, messagesList.distinctBy { it.localId }, conversationId)
        }
    }

    /**
     * With refresh the feed list is replaced; otherwise pFeeds is appended without de-duplication.
     */
    fun saveDiscoverFeeds(pFeeds: List<DiscoverFeed>, refresh: Boolean) {
        if (refresh) DataCache.putItems(DiscoverFeed::class.java, pFeeds)
        else {
            val current = DataCache.getItems(DiscoverFeed::class.java)
            val contentList = current.toMutableList()
            contentList.addAll(pFeeds)
            DataCache.putItems(DiscoverFeed::class.java, contentList)
        }

    }

    /**
     * Looks only in memory; returns null when the cache has not been filled yet.
     */
    fun getConversationById(convoId: String): Conversation? {
        return DataCache.getItems(Conversation::class.java).firstOrNull { it._id == convoId }
    }

    @Synchronized
    fun loadConversationMessages(conversationId: String, refresh: Boolean = false): List<Message> {
        val contentList = ArrayList<Message>()
        try {
            messageFetchLock.acquire()
            var currentMessages = Collections.synchronizedList(DataCache.getItems(Message::class.java))
            if (refresh || currentMessages.isEmpty() || currentMessages.isEmpty()) {
                currentMessages = PreferenceStore.getList(EyesUpApplication.appContext, Message::class.java, conversationId)
                if (currentMessages.isNotEmpty()) {
                    DataCache.putItems(Message::class.java, currentMessages)
                }
                if (currentMessages.size == 500) {
                    loadMessagePages(conversationId)
                }
            }
            currentMessages.forEach {
                if (it.conversationId == conversationId) contentList.add(it)
            }
        } finally {
            messageFetchLock.release()
        }
        return contentList
    }

    fun clearCache() {
        DataCache.clearItems()
    }

    /**
     * There is no immediate path; the save always runs through ConversationSaveTask 150 ms later.
     */
    fun saveConversationWithDelay(p: Conversation?) {
        delayedExecutor.schedule(Void::class.java, ConversationSaveTask(p), 150L, TimeUnit.MILLISECONDS)
    }

    /**
     * Matches by _id. A new message is added to the end of the list, and a message already cached
     * is moved to index 0.
     */
    fun prependMessage(p: Message?) {
        p?.let {
            val list = DataCache.getItems(Message::class.java).toMutableList()
            val found = list.firstOrNull { it._id == p._id }
            if (found == null) {
                list.add(p)
            } else {
                list.removeAt(list.indexOf(found))
                list.add(0, found)
            }
            DataCache.putItems(Message::class.java, list)
        }
    }

    /**
     * Writes through DataCache.putJson instead of the putItems list used by the other notification
     * methods.
     */
    fun saveNotification(notif: Notification) {
            val json = notificationGson.toJson(notif)
            DataCache.putJson(Notification::class.java, json.toString())
    }

    /**
     * Null is ignored. Any entry with the same _id is removed and the user is appended, so updated
     * users move to the end.
     */
    fun saveUser(p: User?) {
        p?.let {
            val list = DataCache.getItems(User::class.java).toMutableList()
            val found = list.firstOrNull { it._id == p._id }
            found?.let {
                list.removeAt(list.indexOf(it))
            }
            list.add(p)
            DataCache.putItems(User::class.java, list)
        }
    }

    /**
     * Merges into memory only, keeping the cached entry for each localId; nothing is written to
     * PreferenceStore, unlike replaceConversationMessages.
     */
    @Synchronized
    fun mergeMessages(messages: List<Message>?) {
        messages?.let {
            val list = DataCache.getItems(Message::class.java)
            val messagesList = list.toMutableList()
            messagesList.addAll(messages)
            val distinctList = messagesList.distinctBy { it.localId }
            DataCache.putItems(Message::class.java, distinctList)
        }

    }

    /**
     * With refresh, all cached notifications are removed before appending; otherwise notifs is
     * appended without a duplicate check.
     */
    fun replaceNotifications(notifs: List<Notification>, refresh: Boolean) {
        if (refresh) DataCache.removeItems(Notification::class.java)
        val p = DataCache.getItems(Notification::class.java).toMutableList()
        p.addAll(notifs)
        DataCache.putItems(Notification::class.java, p)
    }

    /**
     * Falls back to the first persisted page when memory is empty, but does not write it into
     * DataCache or load further pages. The == false test excludes true, and it also excludes null
     * if the field allows it.
     */
    @Synchronized
    fun getActiveConversation(convoId: String): Conversation? {
        val p = DataCache.getItems(Conversation::class.java)
        var list = if (p.isEmpty()) {
            PreferenceStore.getList(EyesUpApplication.appContext, Conversation::class.java, "conversation_data")
        } else p
        return list.firstOrNull { it._id == convoId && it.isDeleted == false }
    }

    /**
     * On refresh or an empty cache it reloads the persisted list, caches it with one entry per
     * localId and pages on a raw size of 500. It then returns this conversation's messages ordered
     * by MessageTimeComparator. Any exception is printed, sent to Crashlytics, and yields an empty
     * list.
     */
    @Synchronized
    fun getSortedMessages(conversationId: String, refresh: Boolean = false): List<Message> {
        try {
            messageLock.acquire()
            var currentMessages = Collections.synchronizedList(DataCache.getItems(Message::class.java))
            if (refresh || currentMessages.isEmpty() || currentMessages.isEmpty()) {
                currentMessages = PreferenceStore.getList(EyesUpApplication.appContext, Message::class.java, conversationId)
                val distinctList = currentMessages.distinctBy { it.localId }
                if (distinctList.isNotEmpty()) {
                    DataCache.putItems(Message::class.java, distinctList)
                }
                if (currentMessages.size == 500) {
                    loadMessagePages(conversationId)
                }
            }
            val result = currentMessages.filter { it.conversationId == conversationId }
            return result.sortedWith(MessageTimeComparator())
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
            return emptyList()
        } finally {
            messageLock.release()
        }
    }

    /**
     * Only clearConversations also removes persisted data ("conversation_data"); posts, messages
     * and users are evicted from memory only.
     */
    fun clearUserData() {
        clearPosts()
        clearConversations()
        clearMessages()
        clearUsers()
    }

    /**
     * UserAppendTask receives the whole list and runs 150 ms later.
     */
    fun saveUsersWithDelay(users: List<User>) {
        delayedExecutor.schedule(Void::class.java, UserAppendTask(users), 150L, TimeUnit.MILLISECONDS)
    }

    /**
     * A conversation with a null otherUser never matches. Like getActiveConversation, the
     * persisted fallback is not written back to the cache.
     */
    @Synchronized
    fun getConversationByOtherUser(userId: String): Conversation? {
        val p = DataCache.getItems(Conversation::class.java)
        var list = if (p.isEmpty()) {
            PreferenceStore.getList(EyesUpApplication.appContext, Conversation::class.java, "conversation_data")
        } else p
        return list.firstOrNull { it.type == 0 && it.isDeleted == false && it.otherUser?._id == userId }
    }


    /**
     * On an empty cache it loads "conversation_data" and caches it. A full page of 500 then runs
     * loadConversationPages synchronously while conversationLock is held. The local list still
     * holds only the first page, so later pages show up on the next call. The rest goes through
     * StringHelper.filterConversationsWithMessages and then the validity, not-passed and
     * not-deleted checks.
     */
    @Synchronized
    fun getValidConversations(): List<Conversation> {
        try {
            conversationLock.acquire()
            var list = DataCache.getItems(Conversation::class.java)
            if (list.isEmpty()) {
                list = PreferenceStore.getList(EyesUpApplication.appContext, Conversation::class.java, "conversation_data")
                DataCache.putItems(Conversation::class.java, list)
                if (list.size == 500) {
                    loadConversationPages()
                }
            }
            val filter = StringHelper.filterConversationsWithMessages(list)
            return filter.filter {
                // With no current user an empty id is passed to the checks. The lookup runs once
                // per conversation.
                val userId = ServerRepository.getCurrentUser()?._id ?: ""
                it.isConversationValid(userId) && it.conversationNotPassed(userId) && it.isDeleted == false
            }
        } finally {
            conversationLock.release()
        }

    }

    /**
     * Reads the list stored under participantId every time, caches it with one entry per localId,
     * and returns the participant's messages ordered by MessageSortComparator. It shares
     * messageLock with getSortedMessages, so the two never overlap. Exceptions are logged and give
     * an empty list.
     */
    @Synchronized
    fun getParticipantMessages(participantId: String, refreshData: Boolean): List<Message> {
        try {
            try {
                messageLock.acquire()
                val messages = PreferenceStore.getList(EyesUpApplication.appContext, Message::class.java, participantId)
                val distinctList = messages.distinctBy { it.localId }
                if (distinctList.isNotEmpty()) {
                    DataCache.putItems(Message::class.java, distinctList)
                }
                return messages.filter {
                    it.participantId == participantId
                }.sortedWith(MessageSortComparator())
            } catch (e: Exception) {
                e.printStackTrace()
                Crashlytics.logException(e)
                return emptyList()
            }
        } finally {
            messageLock.release()
        }
    }

    /**
     * Appends without de-duplication; use savePost to replace by _id.
     */
    fun savePosts(pPosts: List<Post>) {
        val p = DataCache.getItems(Post::class.java).toMutableList()
        p.addAll(pPosts)
        DataCache.putItems(Post::class.java, p)
    }

    fun clearMessages() {
        DataCache.evictItems(Message::class.java)
    }

    /**
     * The argument is matched against the conversation _id and against each message's
     * conversationId. Order: filter conversations, filter messages, cancel the two system
     * notifications tagged with the argument and with the argument plus "2", then clear its
     * persisted key. If any step throws, the exception is printed, and the cache edits already
     * made stay.
     */
    fun deleteConversation(userId: String) {
        try {
            conversationDeleteLock.acquire()
            synchronized(lock) {
                val convos = DataCache.getItems(Conversation::class.java)
                val result = convos.filter {
                    it._id != userId
                }
                DataCache.putItems(Conversation::class.java, result)
                val allMessages = DataCache.getItems(Message::class.java)
                val filtered = allMessages.filter {
                    it.conversationId != userId
                }
                DataCache.putItems(Message::class.java, filtered)

                val manager = EyesUpApplication.instance?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(userId, 101)
                manager.cancel(userId + "2", 102)
                PreferenceStore.clearPreference(EyesUpApplication.appContext, userId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conversationDeleteLock.release()
        }
    }

    /**
     * CommentParentsSaveTask receives the list, which may be null, and runs 150 ms later.
     */
    fun saveCommentParentsWithDelay(pParents: List<CommentParent>?) {
        delayedExecutor.schedule(Void::class.java, CommentParentsSaveTask(pParents), 150L, TimeUnit.MILLISECONDS)
    }

    fun clearConversations() {
        DataCache.evictItems(Conversation::class.java)
        PreferenceStore.clearPreference(EyesUpApplication.appContext, "conversation_data")
    }

    /**
     * Null is ignored; comments are appended without a duplicate check.
     */
    fun saveComments(pComments: List<Comment>?) {
        pComments?.let {
            val convos = DataCache.getItems(Comment::class.java).toMutableList()
            convos.addAll(pComments)
            DataCache.putItems(Comment::class.java, convos)
        }

    }

    /**
     * Removes by _id under both the object monitor and lock. Any exception is swallowed without
     * logging.
     */
    @Synchronized
    fun deleteMessage(msgId: String) {
        try {
            synchronized(lock) {
                val allMessages = DataCache.getItems(Message::class.java)
                val filtered = allMessages.filter {
                    it._id != msgId
                }
                DataCache.putItems(Message::class.java, filtered)
            }
        } catch (e: Exception) {

        }

    }


    /**
     * Reads memory only, with no persisted fallback. If MessageOrderComparator throws while
     * sorting, the filtered messages are returned in cache order.
     */
    @Synchronized
    fun getSortedConversationMessages(conversationId: String): List<Message> {
        try {
            sortedMessagesLock.acquire()
            val messages = Collections.synchronizedList(DataCache.getItems(Message::class.java))
            var list = messages.filter {
                it.conversationId == conversationId
            }
            return try {
                list.sortedWith(MessageOrderComparator())
            } catch (e: Exception) {
                list
            }
        } finally {
            sortedMessagesLock.release()
        }
    }

    fun clearUsers() {
        DataCache.evictItems(User::class.java)
    }

    /**
     * Replaces the whole list; findCountryCode and getCountryCodes read it.
     */
    fun saveCountryCodes(pCodes: List<CountryCode>) {
        DataCache.putItems(CountryCode::class.java, pCodes)
    }

    fun clearPosts() {
        DataCache.evictItems(Post::class.java)
    }

    fun saveCountryFilters(pFilters: List<CountryFilter>) {
        DataCache.putItems(CountryFilter::class.java, pFilters)
    }

    /**
     * Matches server _id; use getMessageByLocalId for messages identified by localId.
     */
    @Synchronized
    fun getMessageById(msgId: String): Message? {
        try {
            messageByIdLock.acquire()
            val messages = DataCache.getItems(Message::class.java)
            val message = messages.firstOrNull {
                it._id == msgId
            }
            return message
        } finally {
            messageByIdLock.release()
        }
    }

    @Synchronized
    fun getMessageByLocalId(localId: String): Message? {
        try {
            messageLocalIdLock.acquire()
            return DataCache.getItems(Message::class.java).firstOrNull {
                it.localId == localId
            }
        } finally {
            messageLocalIdLock.release()
        }
    }

    /**
     * FollowingFriendsTask gets a holder preset to an empty list and runs synchronously on the
     * caller's thread. The result is whatever the task stored in the holder.
     */
    fun getUsers(): List<User> {
        val received = Ref.ObjectRef<List<User>>()
        received.element = emptyList()
        FollowingFriendsTask(received).run()
        return received.element
    }

    /**
     * clearServerData also drops the cached ServerHealth list; its persisted copy stays, so
     * getServerHealths reloads it. Hosts are then replaced in memory and in "server_host_data".
     */
    fun saveServerHosts(pHosts: List<ServerHost>) {
        clearServerData()
        PreferenceStore.removePreference(EyesUpApplication.appContext, "server_host_data")
        DataCache.putItems(ServerHost::class.java, pHosts)
        PreferenceStore.saveListReporting(EyesUpApplication.appContext, ServerHost::class.java, pHosts, "server_host_data")
    }

    /**
     * Removes each post with showInDiscover "true" that is not deleted, even when it is also shown
     * in friends. Other posts stay. Unlike pruneFriendPosts, exceptions propagate.
     */
    @Throws(InterruptedException::class)
    fun pruneDiscoverPosts() {
        try {
            discoverPostLock.acquire()
            DataCache.getItems(Post::class.java).filter {
                !(it.showInDiscover == "true" && it.isDeleted == false)
            }.let {
                DataCache.putItems(Post::class.java, it)
            }
        } finally {
            discoverPostLock.release()
        }
    }

    fun deleteCommentParent(p_id: String) {
        DataCache.getItems(CommentParent::class.java).filter {
            it._id != p_id
        }.let {
            DataCache.putItems(CommentParent::class.java, it)
        }
    }

    /**
     * Uses DataCache's separate servers store, read by getCachedServerHosts rather than
     * getServerHosts. Nothing is persisted here.
     */
    fun replaceServerHosts(pHosts: List<ServerHost>) {
        DataCache.removeServers(ServerHost::class.java)
        DataCache.putServers(ServerHost::class.java, pHosts)
    }

    /**
     * Mirror of pruneDiscoverPosts for showInFriends. Here exceptions are sent to Crashlytics
     * instead of thrown.
     */
    fun pruneFriendPosts() {
        try {
            friendPostLock.acquire()
            DataCache.getItems(Post::class.java).toMutableList().filter {
                !(it.showInFriends == "true" && it.isDeleted == false)
            }.let {
                DataCache.putItems(Post::class.java, it)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        } finally {
            friendPostLock.release()
        }
    }

    /**
     * Only parents of this post whose status is 1 are removed.
     */
    fun deleteCommentParentsForPost(p_postId: String) {
        DataCache.getItems(CommentParent::class.java).filter {
            !(it.postId == p_postId && it.status == 1)
        }.let {
            DataCache.putItems(CommentParent::class.java, it)
        }
    }

    /**
     * Replaces healths both in PreferenceStore and in memory, so getServerHealths returns the new
     * list.
     */
    fun replaceServerHealths(pHealths: List<ServerHealth>) {
        PreferenceStore.removePreference(EyesUpApplication.appContext, "server_health_data")
        DataCache.removeItems(ServerHealth::class.java)
        DataCache.putItems(ServerHealth::class.java, pHealths)
        PreferenceStore.saveListReporting(EyesUpApplication.appContext, ServerHealth::class.java, pHealths, "server_health_data")
    }


    fun getCommentParentById(parentId: String): CommentParent? {
        return DataCache.getItems(CommentParent::class.java).firstOrNull { it._id == parentId }
    }

    fun getDiscoverPosts(): List<Post> {
        return DataCache.getItems(Post::class.java).filter {
            it.showInDiscover == "true" && it.isDeleted == false
        }
    }


    fun getPostById(postId: String): Post? {
        return DataCache.getItems(Post::class.java).firstOrNull {
            it._id == postId
        }
    }

    fun getFriendPosts(): List<Post> {
            return DataCache.getItems(Post::class.java).filter {
                it.showInFriends == "true" && it.isDeleted == false
            }
    }

    fun getDiscoverFeeds(): List<DiscoverFeed> {
        return DataCache.getItems(DiscoverFeed::class.java)
    }

    fun deleteComment(comment_id: String) {
        DataCache.getItems(Comment::class.java).filter {
            it._id != comment_id
        }.let {
            DataCache.putItems(Comment::class.java, it)

        }
    }

    /**
     * Removes comments whose commentId matches and whose status is 1; other statuses are kept.
     */
    fun removeCommentsByCommentId(p_id: String) {
        DataCache.getItems(Comment::class.java).filter {
            !(it.commentId == p_id && it.status == 1)
        }.let {
            DataCache.putItems(Comment::class.java, it)
        }
    }

    /**
     * Falls back to "notification_data" and caches it. A full page of 500 runs
     * loadNotificationPages, though the returned list still covers only the first page. Entries of
     * type 12 are filtered out; entries with a null type are kept.
     */
    @Synchronized
    fun getNotifications(): List<Notification> {

            var currentNotifications = DataCache.getItems(Notification::class.java)
            if (currentNotifications.isEmpty()) {
                currentNotifications = PreferenceStore.getList(EyesUpApplication.appContext, Notification::class.java, "notification_data")
                DataCache.putItems(Notification::class.java, currentNotifications)
                if (currentNotifications.size == 500) {
                    loadNotificationPages()
                }
            }
            return currentNotifications.filter { it.type == null || it.type!=12}
    }

    fun findPostById(postId: String): Post? {
        return DataCache.getItems(Post::class.java).firstOrNull { it._id == postId }
    }


    fun clearNotifications() {
        DataCache.evictItems(Notification::class.java)
        PreferenceStore.clearPreference(EyesUpApplication.appContext, "notification_data")
    }

    /**
     * Falls back to "searches_data" when memory is empty. The first entry for each _id is kept,
     * then the list is ordered by SearchSuggestionCreatedAtComparator, so the front insertion in
     * saveSearchSuggestion does not decide the order returned.
     */
    @Synchronized
    fun getSearchSuggestions(): List<SearchSuggestion> {
            var p = DataCache.getItems(SearchSuggestion::class.java)
            if (p.isEmpty()) {
                p = PreferenceStore.getList(EyesUpApplication.appContext, SearchSuggestion::class.java, "searches_data")
                DataCache.putItems(SearchSuggestion::class.java, p)
            }
            return p.distinctBy { it._id }.sortedWith(SearchSuggestionCreatedAtComparator())
    }

    fun deletePost(post_id: String) {
        try {
            postDeleteLock.acquire()
            DataCache.getItems(Post::class.java).filter { it._id != post_id }.let {
                DataCache.putItems(Post::class.java, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            postDeleteLock.release()
        }
    }

    /**
     * Matches type 0 suggestions whose user has this _id; a null user never matches.
     */
    fun getSearchSuggestionForUser(pId: String): SearchSuggestion? {
        return DataCache.getItems(SearchSuggestion::class.java).firstOrNull { it.type == 0 && it.user?._id == pId }
    }


    fun clearSearchSuggestions() {
        DataCache.evictItems(SearchSuggestion::class.java)
        PreferenceStore.clearPreference(EyesUpApplication.appContext, "searches_data")
    }

    fun getCountryCodes(): List<CountryCode> {
        return DataCache.getItems(CountryCode::class.java)
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so OwnerPostsTask is skipped and an empty list
     * is returned. Otherwise the task runs synchronously and fills the holder.
     */
    fun searchPosts(nameQuery: String?): List<Post> {
        val posts = Ref.ObjectRef<List<Post>>()
        posts.element = emptyList()
        if (!TextUtils.isEmpty(nameQuery)) {
            OwnerPostsTask(posts, nameQuery).run()
        }
        return posts.element
    }

    fun getCountryFilters(): List<CountryFilter> {
        return DataCache.getItems(CountryFilter::class.java)
    }


    fun searchPostsOrEmpty(nameQuery: String?): List<Post> {
        return if (!TextUtils.isEmpty(nameQuery)) searchPosts(nameQuery) else emptyList()
    }

    /**
     * Clears memory only. The persisted host and health keys stay, so getServerHosts and
     * getServerHealths reload from them on their next call.
     */
    fun clearServerData() {
        try {
            serverLock.acquire()
            DataCache.removeItems(ServerHealth::class.java)
            DataCache.removeItems(ServerHost::class.java)
        } finally {
            serverLock.release()
        }
    }


    /**
     * Removes only entries with this _id and type 4 or 13. Example: id "n1" with type 4 is
     * removed, while "n1" with type 5 is kept.
     */
    fun removeNotificationsById(p_id: String?) {
        DataCache.getItems(Notification::class.java).filter {
            val doesContainType = ((it.type == 4 || it.type == 13 || it.type == 4) && it._id == p_id)
            !doesContainType
        }.let {
            DataCache.putItems(Notification::class.java, it)
        }
    }


    fun fetchNotificationsAsync(convoId: String): Deferred<List<Notification>> {
            return GlobalScope.async { SpecialNotificationsLoader(convoId)() }
    }

    /**
     * When nothing is persisted either, an empty list is cached, and the next call reads
     * PreferenceStore again.
     */
    fun getServerHealths(): List<ServerHealth> {
        var items = DataCache.getItems(ServerHealth::class.java)
        if (items.isEmpty()) {
            items = PreferenceStore.getList(EyesUpApplication.appContext, ServerHealth::class.java, "server_health_data")
            DataCache.putItems(ServerHealth::class.java, items)
        }
        return items
    }


    fun getServerHosts(): List<ServerHost> {
        var items = DataCache.getItems(ServerHost::class.java)
        if (items.isEmpty()) {
            items = PreferenceStore.getList(EyesUpApplication.appContext, ServerHost::class.java, "server_host_data")
            DataCache.putItems(ServerHost::class.java, items)
        }
        return items
    }

    /**
     * Reads DataCache's servers store, filled by replaceServerHosts. It falls back to the same
     * "server_host_data" key that saveServerHosts writes.
     */
    fun getCachedServerHosts(): List<ServerHost> {
        var items = DataCache.getServers(ServerHost::class.java)
        if (items.isEmpty()) {
            items = PreferenceStore.getList(EyesUpApplication.appContext, ServerHost::class.java, "server_host_data")
            DataCache.putServers(ServerHost::class.java, items)
        }
        return items
    }

    /**
     * Marks the cached conversation read for the current user once the chat is open. An unknown id
     * changes nothing.
     */
    fun clearUnread(conversationId: String?) {
        // A null id or an unknown conversation returns here. Changes are then made on the cached
        // instance, and saveConversation writes it back in place by _id.
        val conversation = getConversationById(conversationId ?: return) ?: return
        conversation.hasRead = true
        val userId = ServerRepository.getCurrentUser()?._id
        conversation.readStatus?.filter { it.participant == userId }?.forEach { it.hasRead = true }
        saveConversation(conversation)
    }

}
