/*
 * Keeps one socket.io Manager and seven namespace channels (root, posts, friends, conversations,
 * comments, badges, calls), and turns server pushes into ModelCache writes and EventBus posts.
 * connect builds the channels and the Manager. subscribeAllChannels then connects each namespace
 * and, once it is ready, binds listener objects and reports to trackNamespace; six distinct
 * reports set reconnectingForever. subscribeNamespace and the two disconnect overloads tear state
 * down, and idle gates whether connect runs at all. All state lives in this singleton and is
 * shared by every caller, including the comment-room marker pendingItemId and the
 * typingConversationIds list that decides when the message listeners are removed.
 */
package com.ixmevo.eyesup.connectivity

import com.google.gson.Gson
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.call.signaling.CallAcceptRequest
import com.ixmevo.eyesup.call.signaling.CallAnswerPayload
import com.ixmevo.eyesup.call.signaling.CallBusyPayload
import com.ixmevo.eyesup.call.signaling.CallCancelPayload
import com.ixmevo.eyesup.call.signaling.CallDeclinePayload
import com.ixmevo.eyesup.call.signaling.CallHeartbeatPayload
import com.ixmevo.eyesup.call.signaling.CallIceCandidatePayload
import com.ixmevo.eyesup.call.signaling.CallLatencyPayload
import com.ixmevo.eyesup.call.signaling.CallOfferPayload
import com.ixmevo.eyesup.call.signaling.CallQualityPayload
import com.ixmevo.eyesup.call.signaling.CallReconnectRequest
import com.ixmevo.eyesup.call.signaling.CallRingPayload
import com.ixmevo.eyesup.call.signaling.CallSdpPayload
import com.ixmevo.eyesup.call.signaling.CallStatsPayload
import com.ixmevo.eyesup.call.signaling.CallTimeoutPayload
import com.ixmevo.eyesup.call.signaling.CallUpdatePayload
import com.ixmevo.eyesup.call.signaling.UserPayload
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.models.data.Comment
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.CommentParentAddedEvent
import com.ixmevo.eyesup.models.events.CommentParentDeletedEvent
import com.ixmevo.eyesup.models.events.CommentParentUpdatedEvent
import com.ixmevo.eyesup.models.events.CommentReplyAddedEvent
import com.ixmevo.eyesup.models.events.CommentReplyDeletedEvent
import com.ixmevo.eyesup.models.events.CommentReplyUpdatedEvent
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent
import com.ixmevo.eyesup.models.events.ConversationUpdatedEvent
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.events.MessageAddedEvent
import com.ixmevo.eyesup.models.events.MessageDeletedEvent
import com.ixmevo.eyesup.models.events.MessageTypingEvent
import com.ixmevo.eyesup.models.events.MessageUpdatedEvent
import com.ixmevo.eyesup.models.events.PostListAddedEvent
import com.ixmevo.eyesup.models.events.PostListDeleteEvent
import com.ixmevo.eyesup.models.events.PostListUpdatedEvent
import com.ixmevo.eyesup.models.repository.data.NotifsCount
import com.ixmevo.eyesup.models.repository.data.Typing
import com.ixmevo.eyesup.network.ApiConfig
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.network.ServerManager2
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.service.ChatUploadService
import com.ixmevo.eyesup.utils.format.handleCallPayload
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.emitter.Emitter
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import java.net.URI

object SocketManager {
    /**
     * createSocket builds this only while it is null. Full disconnects and resetChannels set it
     * back to null, so the next createSocket builds a new Manager.
     */
    var socket: Manager? = null
        private set
    /**
     * Rebuilt together with socket and cleared together with it.
     */
    private var socketOptions: IO.Options? = null
    /**
     * 0 means no item. The first join records its pos. Only a leave with the same pos, or a
     * non-cancelled disconnect(Boolean), clears it. A join with pos 0 looks the same as unset.
     */
    private var pendingItemId: Int = 0

    /**
     * Holds the ids of conversations joined through joinConversation, each id once. When
     * leaveConversation empties it, the shared message and typing listeners are removed.
     */
    val typingConversationIds = arrayListOf<String>()

    /**
     * Becomes true only when trackNamespace reaches six. connect, subscribeNamespace and
     * disconnect(Boolean) clear it.
     */
    var reconnectingForever = false
        private set
    /**
     * Holds the distinct namespaces that have reported ready since the last connect or the last
     * time six were counted. trackNamespace uses its size to decide when every subscription is up.
     */
    private val pendingNamespaces = arrayListOf<String>()
    /**
     * Holds the distinct namespaces passed to subscribeNamespace, with /calls never recorded. A
     * full disconnect or trackNamespace reaching six empties it.
     */
    private val subscribedNamespaces = arrayListOf<String>()

    /**
     * Passed to every NamespaceSocket and compared with callsChannel.query in reconnect.
     * setCurrentUserToken sets it. When it is null, it is filled from
     * ServerManager.instance.baseUrl before channels are built.
     */
    private var userToken: String? = null

    /**
     * Loads lazily from UserFacade on first read and caches the result. A null result is retried
     * on the next read, and a non-null one is kept until something assigns a new value.
     */
    var currentUser: User? = null
        get() {
            if (field == null) {
                field = UserFacade.getCurrentUser()
            }
            return field
        }


    /**
     * createChannels recreates this and the five channels below it, and a full disconnect sets
     * them to null. The root channel is connected with an empty ready callback, gets no listeners,
     * and never reports to trackNamespace.
     */
    var rootChannel: NamespaceSocket? = null
        private set
    var postsChannel: NamespaceSocket? = null
        private set
    var friendsChannel: NamespaceSocket? = null
        private set
    var conversationsChannel: NamespaceSocket? = null
        private set
    var commentsChannel: NamespaceSocket? = null
        private set
    var badgesChannel: NamespaceSocket? = null
        private set
    /**
     * Unlike the other channels, this one has a public setter and survives a full disconnect. Only
     * createChannels, when it is null, and resetChannels replace it.
     */
    var callsChannel: NamespaceSocket? = null
    /**
     * connect runs only while this is true and sets it to false. Only the full disconnect(cb,
     * call) sets it back to true. The reconnectingForever branch of disconnect(Boolean) keeps it
     * false.
     */
    var idle = true
        private set
    /**
     * connect resets this to false. Nothing in this object sets it to true.
     */
    var paused = false


    fun isPaused(): Boolean = paused

    /**
     * Active once connect has run, until a disconnect sets idle again.
     */
    fun isActive(): Boolean = !idle

    fun isIdle(): Boolean = idle

    fun isReconnectingForever(): Boolean = reconnectingForever

    /**
     * Invoked as onDone after a full disconnect or after the channel-level disconnect in
     * disconnect(Boolean).
     */
    interface Callback {
        fun onDone()
    }

    /**
     * Builds one OkHttp client from ServerManager's checkClient and installs it as the socket.io
     * default for both WebSocket and HTTP transports. These defaults are process-wide, so every
     * Manager created afterwards uses this client.
     */
    fun addInterceptors() {
        val client = ServerManager.instance.checkClient.build()
        IO.setDefaultOkHttpWebSocketFactory(client)
        IO.setDefaultOkHttpCallFactory(client)
    }

    /**
     * Does nothing while a Manager exists. Callers that need a new connection must null socket
     * first, as resetChannels and the full disconnect do.
     */
    private fun createSocket() {
        if (socket == null) {
            addInterceptors()
            socketOptions = IO.Options()
            socketOptions?.secure = true
            // With automatic reconnection off, reconnecting is left to connect, reconnect and
            // resetChannels.
            socketOptions?.reconnection = false
            socketOptions?.forceNew = true
            socketOptions?.multiplex = false
            socket = Manager(URI(ApiConfig.rootUrl), socketOptions)
        }
    }

    /**
     * Builds new objects for the six non-call namespaces on every call. With isCalling true,
     * callsChannel is left exactly as it is. Otherwise a missing calls channel is created, or an
     * existing one is cleared with clearAll and kept.
     */
    private fun createChannels(isCalling: Boolean) {
        if (userToken == null) {
            userToken = ServerManager.instance.baseUrl
        }
        rootChannel = NamespaceSocket("/", userToken)
        postsChannel = NamespaceSocket("/posts", userToken)
        friendsChannel = NamespaceSocket("/friends", userToken)
        conversationsChannel = NamespaceSocket("/conversations", userToken)
        commentsChannel = NamespaceSocket("/comments", userToken)
        badgesChannel = NamespaceSocket("/badges", userToken)
        if (isCalling) {
            return
        }
        // The return inside the else branch leaves the function before any assignment, so an
        // existing calls channel object is reused rather than replaced.
        callsChannel = if (callsChannel == null) NamespaceSocket("/calls", userToken) else {
            callsChannel!!.clearAll()
            return
        }
    }

    /**
     * The root channel is always connected. The other namespaces are connected only when
     * subscribeChannels is true.
     */
    private fun connectChannels(subscribeChannels: Boolean) {
        rootChannel?.connect(object : NamespaceSocket.ReadyCallback {
            override fun onReady() {

            }
        })
        if (subscribeChannels) {
            subscribeAllChannels()
        }
    }
    /**
     * Each ready callback first registers that namespace's listeners and then reports the
     * namespace to trackNamespace. Five namespaces report here and /calls reports from
     * connectCallsChannel, which makes the six that trackNamespace waits for.
     */
    fun subscribeAllChannels() {
        conversationsChannel?.connect(object : NamespaceSocket.ReadyCallback {
            override fun onReady() {
                conversationsChannel?.addListener("conversations", ConversationEventHandler)
                conversationsChannel?.addListener("single", ConversationEventHandler)
                conversationsChannel?.addListener("group", ConversationEventHandler)
                conversationsChannel?.addListener("greeting", ConversationEventHandler)
                trackNamespace("/conversations")
            }
        })
        connectCallsChannel(showError = false)
        badgesChannel?.connect(object : NamespaceSocket.ReadyCallback {
            override fun onReady() {
                badgesChannel?.addListener("notices", NotifsCountHandler)
                trackNamespace("/badges")
            }
        })
        postsChannel?.connect(object : NamespaceSocket.ReadyCallback {
            override fun onReady() {
                postsChannel?.addListener("feed", PostEventHandler)
                trackNamespace("/posts")
            }
        })
        friendsChannel?.connect(object : NamespaceSocket.ReadyCallback {
            override fun onReady() {
                // Friend updates arrive on an event named after the current user's id, or on an
                // empty name if no user is stored.
                friendsChannel?.addListener(UserFacade.getCurrentUser()?._id ?: "", FriendUpdateHandler)
                friendsChannel?.addListener("presence", FriendUpdateHandler)
                trackNamespace("/friends")
            }
        })
        commentsChannel?.connect(object : NamespaceSocket.ReadyCallback {
            override fun onReady() {
                trackNamespace("/comments")
            }
        })
    }
    /**
     * Once the namespace is ready, binds fifteen event names to the call handler objects below and
     * then reports /calls to trackNamespace. It does nothing if callsChannel is null.
     */
    fun connectCallsChannel(showError: Boolean) {
        callsChannel?.connect(object : NamespaceSocket.ReadyCallback {
            override fun onReady() {
                callsChannel?.addListener("calls", CallRingHandler)
                callsChannel?.addListener("callState", CallTimeoutHandler)
                callsChannel?.addListener("leave", CallQualityHandler)
                callsChannel?.addListener("status", CallAnswerHandler)
                callsChannel?.addListener("updateStream", CallIceHandler)
                callsChannel?.addListener("startCall", CallOfferHandler)
                callsChannel?.addListener("latency", CallStatsHandler)
                callsChannel?.addListener("answeredElseWhere", CallBusyHandler)
                callsChannel?.addListener("endCall", CallUpdateHandler)
                callsChannel?.addListener("rejoin", CallReconnectHandler)
                callsChannel?.addListener("dropCall", CallDeclineHandler)
                callsChannel?.addListener("incomingCall", CallLatencyHandler)
                callsChannel?.addListener("offer", CallSdpHandler)
                callsChannel?.addListener("answer", CallCancelHandler)
                callsChannel?.addListener("ice", CallHeartbeatHandler)
                trackNamespace("/calls")
            }
        })
    }

    /**
     * Used when no EventBus subscriber takes CallRingPayload. The nested "o" object goes straight
     * to handleCallPayload, a payload without "o" is ignored, and JSON errors are only printed.
     */
    private fun handlePayload(p: CallRingPayload) {
        try {
            if (p.args.has("o")) {
                handleCallPayload(p.args.getJSONObject("o"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Nulls the Manager and the six non-call channels without destroying them, sets idle, and
     * empties typingConversationIds and subscribedNamespaces. callsChannel, pendingNamespaces,
     * pendingItemId and reconnectingForever are left untouched.
     */
    fun disconnect(cb: Callback?, call: String) {
        typingConversationIds.clear()
        socket = null
        socketOptions = null
        rootChannel = null
        postsChannel = null
        friendsChannel = null
        conversationsChannel = null
        commentsChannel = null
        badgesChannel = null
        idle = true
        // The callback runs before subscribedNamespaces is cleared, so it observes the other
        // resets but not that one.
        cb?.onDone()
        subscribedNamespaces.clear()
    }

    /**
     * Records nameSpace and then decides between three outcomes: a full teardown when every
     * non-call namespace is down, a full disconnect once six distinct namespaces are recorded, or
     * nothing. force only controls whether a server recheck is scheduled.
     */
    fun subscribeNamespace(callback: Callback? = null, nameSpace: String, force: Boolean = true) {
        reconnectingForever = false
        // /calls is never counted, so reaching six needs six other distinct names.
        if (!subscribedNamespaces.contains(nameSpace) && nameSpace != "/calls") {
            subscribedNamespaces.add(nameSpace)
        }
        // A null channel makes its state null, which is not DISCONNECTED. After a full disconnect
        // has nulled them, the all-down branch below can therefore never match.
        val allChannels = listOf(
            rootChannel,
            conversationsChannel,
            friendsChannel,
            postsChannel,
            commentsChannel,
            badgesChannel
        )


        // Every namespace is down: tear all of them down and reset
        if (allChannels.all {it?.state == NamespaceSocket.ConnectionState.DISCONNECTED}) {
            conversationsChannel?.destroySocket()
            friendsChannel?.destroySocket()
            postsChannel?.destroySocket()
            commentsChannel?.destroySocket()
            rootChannel?.destroySocket()
            badgesChannel?.destroySocket()
            // The flag is just subscribedNamespaces.size != 6. For example, with four names
            // recorded, TelemetryFlag(true) is posted.
            var stopCounter = false
            if (subscribedNamespaces.size == 6) {
                stopCounter = false
            } else {
                stopCounter = true
            }
            disconnect(callback, "increment")
            // A recheck is scheduled only while the app is in the foreground, ServerManager is not
            // already CHECKING, and force is true.
            if (EyesUpApplication.inForeground && ServerManager.instance.state != ServerManager2.CheckState.CHECKING && force) {
                ServerManager.instance.scheduleRecheck("rechecklast4")
            }
            EventBus.getDefault().post(TelemetryFlag(stopCounter))
            return

        }
        // Some namespace is still up: fewer than six recorded names means waiting for more calls.
        // Exactly six forces a full disconnect, and the recheck here skips the CHECKING test.
        if (subscribedNamespaces.size != 6) {
            return
        } else {
            disconnect(callback, "max")
            if (EyesUpApplication.inForeground && force) {
                ServerManager.instance.scheduleRecheck("rechecklast5")
            }
            EventBus.getDefault().post(TelemetryFlag())
        }
    }

    /**
     * Runs only when idle and logged in. It resets pendingNamespaces and the idle,
     * reconnectingForever and paused flags before choosing a path.
     */
    fun connect(reason: String? = null, callback: Boolean = false) {
        if (idle && ServerManager.instance.isLoggedIn(EyesUpApplication.appContext)) {
            pendingNamespaces.clear()
            idle = false
            reconnectingForever = false
            paused = false
            // With a calls channel present and callback false, only the calls channel is
            // disconnected. No channels are rebuilt, yet idle is already false, so a later connect
            // returns early until a full disconnect runs.
            if (callsChannel == null || callback) {
                createChannels(callback)
                createSocket()
                connectChannels(true)
            } else {
                callsChannel!!.disconnect()
            }
        }
    }

    /**
     * Reads "op" and the nested "o" post. An insert ("i") is cached with delay and broadcast as
     * added. An update ("u") is broadcast as deleted or updated according to isDeleted and is not
     * written to ModelCache here. Other ops are ignored.
     */
    internal object PostEventHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            try {
                val in_data = data[0] as JSONObject
                val op = in_data.getString("op")
                if (in_data.has("o")) {
                    val postFound = Post::class.java
                    val postInput = ServerRepository.gson.fromJson<Post>(
                        in_data.get("o").toString(),
                        postFound
                    )

                    // A missing "op" throws JSONException before this point. Only JSONException is
                    // caught here.
                    when (op) {
                        "i" -> {
                            ModelCache.savePostWithDelay(postInput, true)
                            EventBus.getDefault().post(PostListAddedEvent(postInput))
                        }

                        "u" -> {
                            if (postInput.isDeleted == true) {
                                EventBus.getDefault().post(PostListDeleteEvent(postInput))
                            } else {
                                EventBus.getDefault().post(PostListUpdatedEvent(postInput))
                            }
                        }
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Skips empty or non-JSONObject input. Every parsed user is cached with delay, and the events
     * that follow depend on who the user is and on isFriend.
     */
    internal object FriendUpdateHandler : Emitter.Listener {

        override fun call(vararg data: Any) {
            try {
                if (data.isEmpty() || !(data[0] is JSONObject)) return

                val in_data = data[0] as JSONObject

                // getString throws JSONException when "op" is missing, which ends the call before
                // any parsing or caching.
                val op = in_data.getString("op")
                if (in_data.has("o")) {
                    val friendFound = User::class.java
                    val friendInput =
                        ServerRepository.gson.fromJson(in_data.get("o").toString(), friendFound)
                    ModelCache.saveUserWithDelay(friendInput)

                    // An update about the signed-in user is cached but not posted as
                    // FriendUpdateEvent.
                    if (ServerRepository.getCurrentUser()?._id != friendInput._id) {
                        EventBus.getDefault().post(FriendUpdateEvent(friendInput))
                    }

                    // This check is separate from the one above, so a non-friend who is not the
                    // current user produces both FriendUpdateEvent and UserPayload.
                    if (!friendInput.isFriend) {
                        EventBus.getDefault().post(UserPayload(friendInput))
                    }
                    return

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Expects "op" and "o" on every message. JSONObject.get throws JSONException when "o" is
     * missing, which the catch below prints. Inserts and non-deleted updates are cached with
     * delay. Deleted updates are broadcast and removed.
     */
    internal object ConversationEventHandler : Emitter.Listener {

        override fun call(vararg data: Any) {
            try {
                val in_data = data[0] as JSONObject

                val op = in_data.getString("op")

                val conversationFound = Conversation::class.java
                // Unlike PostEventHandler, there is no has("o") check before parsing.
                val conversationInput = ServerRepository.gson.fromJson(in_data.get("o").toString(), conversationFound)
                when (op) {
                    "i" -> {
                        ModelCache.saveConversationWithDelay(conversationInput)
                        EventBus.getDefault().post(ConversationUpdatedEvent(conversationInput, true))
                    }
                    "u" -> {
                        if (conversationInput.isDeleted == true) {
                            EventBus.getDefault().post(ConversationDeletedEvent(conversationInput))

                            // While ChatUploadService reports an upload in progress, the deleted
                            // conversation is queued in its deletedConversations list rather than
                            // removed from ModelCache. The deleted event has already been posted
                            // either way.
                            if (ChatUploadService.isUploading) {
                                ChatUploadService.deletedConversations.add(conversationInput)
                            } else {
                                ModelCache.deleteConversation(conversationInput._id ?: "")
                            }
                        } else {
                            ModelCache.saveConversationWithDelay(conversationInput)
                            EventBus.getDefault().post(ConversationUpdatedEvent(conversationInput, false))
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
    /**
     * Caches a message from another sender directly. For a message from the current user, it
     * reconciles with the local copy found by localId and may promote older undelivered messages.
     * Every message is then broadcast by op.
     */
    internal object MessageEventHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            try {
                if (data.isEmpty()) return

                val in_data = data[0] as JSONObject
                val op = in_data.getString("op")

                val messageFound = Message::class.java
                val messageInput = ServerRepository.gson.fromJson(in_data.get("o").toString(), messageFound)

                // A missing sender id becomes an empty string, and that is passed to
                // isCurrentUser.
                if (!ServerRepository.isCurrentUser(messageInput.sender?._id ?: "")) {
                    // Message from another user
                    ModelCache.saveMessage(messageInput)
                } else {
                    // Message sent by the current user
                    val existingMessage = ServerRepository.getMessage(localId = messageInput.localId)
                    if (existingMessage != null) {
                        // mergeMessage combines the cached local copy with the server copy. Only
                        // the merged localCreatedAt is copied onto messageInput, so the events
                        // below carry the local creation time.
                        messageInput.localCreatedAt = ServerRepository.mergeMessage(
                            existingMessage,
                            messageInput
                        ).localCreatedAt
                    } else {
                        ModelCache.saveMessage(messageInput)
                    }

                    // A delivered own message marks every cached message in its conversation with
                    // deliveryStatus 0 as 1. For example, cached statuses 0, 0, 1 yield two
                    // updated messages, one mergeMessages call and two MessageUpdatedEvents. An
                    // empty match list skips the merge.
                    if (messageInput.deliveryStatus == 1) {
                        val updatedMessages = ModelCache.getSortedConversationMessages(messageInput.conversationId ?: "")
                            .filter { m -> m.deliveryStatus == 0 }
                            .map { m -> m.deliveryStatus = 1; m }
                            .also { if (it.isNotEmpty()) ModelCache.mergeMessages(it) }

                        for (updatedMessage in updatedMessages) {
                            EventBus.getDefault().post(MessageUpdatedEvent(updatedMessage))
                        }
                    }
                }

                // This runs for messages from every sender, after any caching above. Ops other
                // than "i" and "u" post nothing.
                when (op) {
                    "i" -> EventBus.getDefault().post(MessageAddedEvent(messageInput))
                    "u" -> {
                        if(messageInput.isDeleted){
                            EventBus.getDefault().post(MessageDeletedEvent(messageInput))
                        }else{
                            EventBus.getDefault().post(MessageUpdatedEvent(messageInput))
                        }
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
    /**
     * Parses the whole payload, not a nested "o", as Typing and posts it. It writes nothing to
     * ModelCache.
     */
    internal object TypingEventHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            try {
                if (data.isEmpty()) return

                val in_data = data[0] as JSONObject
                val conversation = ServerRepository.gson.fromJson(in_data.toString(), Typing::class.java)

                EventBus.getDefault().post(MessageTypingEvent(conversation))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * This and the call handlers below share one shape: skip empty or non-JSONObject input, then
     * wrap the raw object in a payload type and post it on the default EventBus.
     */
    internal object CallCancelHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallCancelPayload(data[0] as JSONObject))
        }
    }

    internal object CallBusyHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallBusyPayload(data[0] as JSONObject))
        }
    }

    internal object CallTimeoutHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallTimeoutPayload(data[0] as JSONObject))
        }
    }

    /**
     * Before posting, checks whether any EventBus subscriber exists for CallRingPayload. If none
     * does, the payload is handled inline through handlePayload so the ring is not dropped.
     */
    internal object CallRingHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            if (EventBus.getDefault().hasSubscriberForEvent(CallRingPayload::class.java)) {
                EventBus.getDefault().post(CallRingPayload(data[0] as JSONObject))
            } else {
                handlePayload(CallRingPayload(data[0] as JSONObject))
            }
        }
    }

    internal object CallDeclineHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallDeclinePayload(data[0] as JSONObject))
        }
    }

    internal object CallUpdateHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallUpdatePayload(data[0] as JSONObject))
        }
    }

    internal object CallHeartbeatHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallHeartbeatPayload(data[0] as JSONObject))
        }
    }

    internal object CallLatencyHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallLatencyPayload(data[0] as JSONObject))
        }
    }

    internal object CallStatsHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallStatsPayload(data[0] as JSONObject))
        }
    }

    internal object CallQualityHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallQualityPayload(data[0] as JSONObject))
        }
    }

    internal object CallSdpHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallSdpPayload(data[0] as JSONObject))
        }
    }

    /**
     * Uses the JSONObject only as a presence check. The posted CallReconnectRequest carries no
     * data.
     */
    internal object CallReconnectHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallReconnectRequest())
        }
    }

    internal object CallOfferHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallOfferPayload(data[0] as JSONObject))
        }
    }

    internal object CallAnswerHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallAnswerPayload(data[0] as JSONObject))
        }
    }

    internal object CallIceHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            if (data.isEmpty() || !(data[0] is JSONObject)) {
                return
            }
            EventBus.getDefault().post(CallIceCandidatePayload(data[0] as JSONObject))
        }
    }

    /**
     * Unlike the other model handlers, this one parses with a new Gson instead of
     * ServerRepository.gson. Inserts and non-deleted updates go to saveCommentParent. Deleted
     * updates remove the entry by _id, or by an empty id if it has none.
     */
    internal object CommentParentEventHandler : Emitter.Listener {

        override fun call(vararg data: Any) {
            try {
                // Non-JSONObject input is skipped silently. Empty data has no index check, and
                // only JSONException is caught.
                if (data[0] is JSONObject) {
                    val in_data = data[0] as JSONObject
                    val op = in_data.getString("op")

                val commentFound = CommentParent::class.java
                // Gson returns null for a JSON null "o", and the null check below then skips the
                // event.
                val commentInput = Gson().fromJson<CommentParent>(in_data.get("o").toString(), commentFound)
                    if (commentInput != null) {
                        when (op) {
                            "i" -> {
                                ModelCache.saveCommentParent(commentInput)

                                EventBus.getDefault().post(CommentParentAddedEvent(commentInput))
                            }
                            "u" -> if (commentInput.isDeleted == true) {
                                ModelCache.deleteCommentParent(commentInput._id ?: "")
                                EventBus.getDefault().post(CommentParentDeletedEvent(commentInput))
                            } else {
                                ModelCache.saveCommentParent(commentInput)

                                EventBus.getDefault().post(CommentParentUpdatedEvent(commentInput))
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
    /**
     * Mirrors CommentParentEventHandler for reply comments: parsed with a new Gson, null results
     * skipped, inserts and updates cached with saveComment, and deletions removed by _id.
     */
    internal object CommentReplyEventHandler : Emitter.Listener {

        override fun call(vararg data: Any) {
            try {
                if (data[0] is JSONObject) {
                    val in_data = data[0] as JSONObject
                    val op = in_data.getString("op")

                    val commentFound = Comment::class.java
                    val commentInput = Gson().fromJson<Comment>(in_data.get("o").toString(), commentFound)
                    if (commentInput != null) {
                        when (op) {
                            "i" -> {
                                ModelCache.saveComment(commentInput)
                                EventBus.getDefault().post(CommentReplyAddedEvent(commentInput))
                            }
                            "u" -> if (commentInput.isDeleted == true) {
                                ModelCache.deleteComment(commentInput._id ?: "")
                                EventBus.getDefault().post(CommentReplyDeletedEvent(commentInput))
                            } else {
                                ModelCache.saveComment(commentInput)
                                // After saving, a true result from b ends the call without d.
                                // CallRingHandler instead checks for subscribers to its event type.
                                if (EventBus.getDefault().isRegistered(CommentReplyUpdatedEvent(commentInput))) return
                                EventBus.getDefault().post(CommentReplyUpdatedEvent(commentInput))

                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Reads the nested "o" as NotifsCount and copies its id and four unread counts into
     * PreferenceStore, with a missing count stored as 0 and a missing id as an empty string.
     */
    internal object NotifsCountHandler : Emitter.Listener {
        override fun call(vararg data: Any) {
            try {
                if (data.isEmpty() || data[0] == null) return
                val in_data = data[0] as? JSONObject
                if (in_data?.has("o")!!) {
                    val notifsCount = ServerRepository.gson.fromJson(in_data?.get("o").toString(), NotifsCount::class.java)
                    // The id goes through the encrypted setter. The counts use plain putInt.
                    PreferenceStore.putEncryptedString(EyesUpApplication.appContext, "notif_id",notifsCount._id ?: "")
                    PreferenceStore.putInt(EyesUpApplication.appContext, "notif_greetings", notifsCount.unreadGreetingsConversationsCount ?: 0)
                    PreferenceStore.putInt(EyesUpApplication.appContext, "notif_notification", notifsCount.unreadNotificationsCount ?: 0)
                    PreferenceStore.putInt(EyesUpApplication.appContext, "notif_group", notifsCount.unreadGroupConversationsCount ?: 0)
                    PreferenceStore.putInt(EyesUpApplication.appContext, "notif_single", notifsCount.unreadSingleConversationsCount ?: 0)
                    // The preferences are written before the post, so subscribers that read them
                    // see the new counts. The NotifsCount object itself is the event.
                    EventBus.getDefault().post(notifsCount)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Sends a call event on the /calls namespace, whether or not a room was joined.
     */
    fun emit(msgId: String, msg: JSONObject) {
        try {
            // Any exception from joinRoom is printed and swallowed. Nothing is sent when
            // callsChannel is null.
            callsChannel?.joinRoom(msgId, msg, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Sends {conversationId, isTyping} under the "typing" name through joinRoom with the same true
     * flag that emit uses. It does nothing when the conversations channel is null.
     */
    fun sendTyping(conversationId: String, isTyping: Boolean) {
        val data = JSONObject()
        data.put("conversationId", conversationId)
        data.put("isTyping", isTyping)
        conversationsChannel?.joinRoom("typing", data, true)
    }

    /**
     * Duplicates are ignored, so the count is the number of distinct namespaces reported. The
     * sixth distinct name clears both namespace lists, sets reconnectingForever, schedules
     * ServerManager's delayed event, and stores false under "show_reconnection_infinite".
     */
    fun trackNamespace(nameSpace: String) {
        if (!pendingNamespaces.contains(nameSpace)) {
            pendingNamespaces.add(nameSpace)
        }
        // All six namespaces have reported ready
        if (pendingNamespaces.size == 6) {
            // After this reset, a later report such as a room join on /comments starts a new count
            // at one.
            pendingNamespaces.clear()
            subscribedNamespaces.clear()
            reconnectingForever = true
            ServerManager.instance.scheduleDelayedEvent()
            PreferenceStore.putBoolean(EyesUpApplication.appContext, "show_reconnection_infinite", false)
        }
    }

    /**
     * Waits for the conversations namespace, then adds the shared message and typing listeners
     * with the third flag set, joins the room, and records the id once.
     */
    fun joinConversation(conversationId: String) {
        conversationsChannel?.connect(object : NamespaceSocket.ReadyCallback {
            override fun onReady() {
                // With no current user, Kotlin string concatenation makes the event name
                // "message-null".
                conversationsChannel?.addListener("message-" + currentUser?._id, MessageEventHandler, true)
                conversationsChannel?.addListener("typing", TypingEventHandler, true)

                val data = JSONObject()
                data.put("conversationId", conversationId)
                conversationsChannel?.joinRoom(conversationId, data)

                if (!typingConversationIds.contains(conversationId)) {
                    typingConversationIds.add(conversationId)
                }
            }
        })
    }
    /**
     * Leaves the room even if the id was never recorded. The shared listeners are removed only
     * once no joined conversation remains.
     */
    fun leaveConversation(conversationId: String) {
        conversationsChannel?.leaveRoom(conversationId, false)
        if (typingConversationIds.contains(conversationId)) {
            typingConversationIds.remove(conversationId)
        }
        // For example, joining A and B and then leaving A keeps the listeners, and leaving B
        // removes them.
        if (typingConversationIds.isEmpty()) {
            conversationsChannel?.removeListener("message-" + currentUser?._id, MessageEventHandler)
            conversationsChannel?.removeListener("typing", TypingEventHandler)
        }
    }
    /**
     * The first join while pendingItemId is 0 records pos, and later joins keep that first value.
     * For example, joins at 3 and then 5 leave pendingItemId at 3.
     */
    fun joinPostRoom(postId: String, pos: Int) {
        if (pendingItemId == 0) {
            pendingItemId = pos
        }
        commentsChannel?.connect(object : NamespaceSocket.ReadyCallback {
            override fun onReady() {
                commentsChannel?.addListener("post-" + currentUser?._id,
                        CommentParentEventHandler)
                val data = JSONObject()
                data.put("postId", postId)
                commentsChannel?.joinRoom(postId, data)
                // The /comments report is ignored while it is already counted.
                trackNamespace("/comments")
            }
        })
    }
    /**
     * Clears pendingItemId only for the same pos that set it. No set of joined posts is kept here,
     * so the post listener is removed on every leave.
     */
    fun leavePostRoom(postId: String, pos: Int) {
        if (pendingItemId == pos) {
            pendingItemId = 0
        }
        commentsChannel?.leaveRoom(postId, false)
        commentsChannel?.removeListener("post-" + currentUser?._id,
                CommentParentEventHandler)
    }

    /**
     * Works like joinPostRoom but joins a comment room and binds CommentReplyEventHandler. It
     * shares pendingItemId with post rooms.
     */
    fun commentJoin(commentId: String, pos: Int) {
        if (pendingItemId == 0) {
            pendingItemId = pos
        }

        commentsChannel?.connect(object : NamespaceSocket.ReadyCallback {
            override fun onReady() {
                commentsChannel?.addListener("comment-" + currentUser?._id,
                        CommentReplyEventHandler)
                val data = JSONObject()
                data.put("commentId", commentId)
                commentsChannel?.joinRoom(commentId, data)
                trackNamespace("/comments")
            }
        })
    }
    /**
     * Removes the reply listener on every leave, whatever other comment rooms remain joined.
     */
    fun leaveCommentRoom(commentId: String, pos: Int) {
        if (pendingItemId == pos) {
            pendingItemId = 0
        }
        commentsChannel?.leaveRoom(commentId, false)
        commentsChannel?.removeListener("comment-" + SocketManager.currentUser?._id,
                CommentReplyEventHandler)
    }
    /**
     * Returns true only when the calls channel is connected, was built with the current token, and
     * the manager is not idle. The other branches start a connect or a disconnect and return
     * false.
     */
    fun reconnect(isCalling: Boolean? = false, reason: String? = null): Boolean {
        if (userToken == null) {
            userToken = ServerManager.instance.baseUrl
        }
        // A missing or disconnected calls channel triggers connect only while idle. When not idle,
        // the checks below run, and because the channel is not CONNECTED the result is false.
        if (callsChannel == null || callsChannel!!.state == NamespaceSocket.ConnectionState.DISCONNECTED) {
            if (idle) {
                connect()
                return false
            }
        }

        // A connected calls channel whose query differs from the current token is disconnected so
        // that it can be rebuilt with the new token.
        if (callsChannel?.state == NamespaceSocket.ConnectionState.CONNECTED) {
            if (callsChannel?.query != userToken) {
                disconnect(false, null, false)
                return false
            }
        }

        // Being idle with a connected calls channel goes through disconnect(false), which while
        // idle runs a full disconnect.
        if (callsChannel?.state == NamespaceSocket.ConnectionState.CONNECTED && idle) {
            disconnect(false, null, false)
            return false
        }

        // For example, with idle false and the calls channel CONNECTED under the current token,
        // this returns true.
        return callsChannel?.state == NamespaceSocket.ConnectionState.CONNECTED
    }

    /**
     * This takes effect only for channels built afterwards, and reconnect compares it with the
     * calls channel's query.
     */
    fun setCurrentUserToken(token: String?) {
        userToken = token
    }

    /**
     * Picks one of three paths. When idle, it runs a full disconnect. When reconnectingForever is
     * set, it disconnects the six channels but keeps their objects. Otherwise it destroys their
     * sockets and then runs a full disconnect.
     */
    fun disconnect(cancelled: Boolean, cb: Callback? = null, callDisconnect: Boolean = false) {
        // The calls channel is dropped only when the caller asks for it and all six namespaces had
        // reported ready.
        if (callDisconnect && reconnectingForever) {
            callsChannel?.disconnect()

        }
        if (idle) {
            disconnect(cb, "disconnect")
            return
        }
        // This path keeps idle false, so connect stays a no-op until a full disconnect runs.
        if (reconnectingForever) {
            reconnectingForever = false
            idle = false
            rootChannel?.disconnect()
            commentsChannel?.disconnect()
            conversationsChannel?.disconnect()
            postsChannel?.disconnect()
            badgesChannel?.disconnect()
            friendsChannel?.disconnect()

            // A cancelled disconnect keeps the comment-room marker. Any other disconnect clears
            // it.
            if (!cancelled) {
                pendingItemId = 0
            }
            cb?.onDone()
        } else if (!reconnectingForever && !idle) {
            // The else-if condition always holds here, because both idle and reconnectingForever
            // were ruled out above.
            listOf(rootChannel, commentsChannel, conversationsChannel, postsChannel, badgesChannel, friendsChannel).forEach { it?.destroySocket() }
            disconnect(cb, "disconnect Else")
        }
    }

    /**
     * Always destroys and drops the calls channel and the Manager and posts CallAcceptRequest.
     * Unless killEverything is set, it then rebuilds all channels and a new Manager and
     * resubscribes, without changing idle.
     */
    fun resetChannels(killEverything: Boolean) {
        callsChannel?.destroySocket()
        callsChannel = null
        socket = null
        socketOptions = null
        // The post happens after the calls channel is gone, whichever way killEverything is set.
        EventBus.getDefault().post(CallAcceptRequest())

        // Because callsChannel is now null, createChannels(false) builds a new calls channel
        // instead of clearing the old one.
        if (!killEverything) {
            createChannels(false)
            createSocket()
            connectChannels(true)
        }
    }

}
