/*
 * Wraps one Socket.IO namespace socket taken from SocketManager's shared manager, tracking a
 * connection state and keeping event listeners and room join messages in concurrent maps so they
 * can be reattached and re-sent after each connect or reconnect. connect creates the socket
 * lazily, sets CONNECTING, and on the first "connect" runs onConnected, which posts telemetry and
 * namespace-specific events, reattaches listeners and rejoins rooms before the ready callbacks
 * fire. Drops, errors and timeouts set DISCONNECTED and hand control back to SocketManager:
 * "/calls" resets channels, while any other namespace is resubscribed. disconnect is the explicit
 * teardown path.
 */
package com.ixmevo.eyesup.connectivity

import android.text.TextUtils
import com.ixmevo.eyesup.events.RefreshEvent
import com.ixmevo.eyesup.call.signaling.CallStartRequest
import com.ixmevo.eyesup.events.socket.TelemetryEventNamespace
import com.ixmevo.eyesup.events.socket.TelemetryMetricNamespace
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Class that maintains an Event Socket connection to the server and
 * manages all the listeners and operations required for apps to communicate with the server.
 */
class NamespaceSocket internal constructor(val namespace: String, val query: String?) {
    private val retryLimit = 3
    /**
     * Keyed by event name, so each event holds at most one listener here; addListener ignores a
     * second listener for a name already present.
     */
    private val listeners = ConcurrentHashMap<String, Emitter.Listener>()
    /**
     * Keyed by eventId; the stored JSON is what gets emitted as "join" on every (re)connect and as
     * "leave" by leaveRoom.
     */
    private val joinMessages = ConcurrentHashMap<String, JSONObject>()
    /**
     * Holds a callback given while not yet connected; it fires once after the connect succeeds and
     * is then cleared, and a later call replaces an earlier pending one.
     */
    private var connectCallback: ReadyCallback? = null
    private var socket: Socket? = null

    var state: ConnectionState = ConnectionState.DISCONNECTED

    private var attempts: Int = 0

    internal interface ReadyCallback {
        fun onReady()
    }

    internal fun connect(readyCallback: ReadyCallback?) {
        if (readyCallback != null && state != ConnectionState.CONNECTED) connectCallback = readyCallback
        if (state == ConnectionState.DISCONNECTED) {
            if (socket == null) createSocket()
            state = ConnectionState.CONNECTING
            // once fires only for the first connect; later reconnects reach onConnected through
            // onReconnect, and the state check keeps it from running twice.
            socket?.connect()?.once("connect") {
                if (state != ConnectionState.CONNECTED) {
                    onConnected()
                    if (readyCallback != null) {
                        readyCallback.onReady()
                    }
                    val pending = connectCallback
                    connectCallback = null
                    // The identity check stops a double call: connect(a) from DISCONNECTED stores
                    // a as pending, so on connect a.onReady() runs and pending === a is skipped.
                    if (pending != null && pending !== readyCallback) pending.onReady()
                }
            }
            socket?.on("reconnect", onReconnect)
            socket?.on("disconnect", onDisconnect)
            socket?.on("connect_error", onError)
            socket?.on("error", onError)
            socket?.on("connect_timeout", onConnectTimeout)
            socket?.on("reconnect_failed", onReconnectFailed)
            socket?.on("reconnect_error", onReconnectFailed)
        } else if (readyCallback != null && state == ConnectionState.CONNECTED) {
            readyCallback.onReady()
        }
    }

    internal fun addListener(event: String, listener: Emitter.Listener, shouldPersist: Boolean = true) {
        if (!TextUtils.isEmpty(event) && !listeners.containsKey(event)) {
            listeners.put(event, listener)
            // If not connected, or shouldPersist is false, the listener is only recorded;
            // reattachListeners attaches every recorded listener on the next connect.
            if (shouldPersist && state == ConnectionState.CONNECTED && socket?.hasListeners(event) == false) {
                socket?.on(event, listener)
            }
        }
    }

    internal fun joinRoom(eventId: String, msg: JSONObject, shouldJustEmit: Boolean = false) {
        if (!TextUtils.isEmpty(eventId)) {
            // The direct path emits under eventId itself, stores nothing and does not check the
            // state.
            if (shouldJustEmit) {
                socket?.emit(eventId, msg)
            } else {
                // The first message stored for an id stays, even if a later call passes a
                // different msg; the emit below still sends the new one.
                if (!joinMessages.containsKey(eventId)) {
                    joinMessages.put(eventId, msg)
                }
                // When not connected, the stored message is sent later by rejoinRooms.
                if (state == ConnectionState.CONNECTED) socket?.emit("join", msg)
            }
        }
    }

    internal fun leaveRoom(eventId: String, shouldJustEmit: Boolean) {
        if (!TextUtils.isEmpty(eventId)) {
            // Leaving needs the stored join message, so unknown ids do nothing; with
            // shouldJustEmit the entry is kept and the room is joined again on the next connect.
            val msg = joinMessages.get(eventId)
            if (msg != null) {
                if (state == ConnectionState.CONNECTED) socket?.emit("leave", msg)
                if (!shouldJustEmit) joinMessages.remove(eventId)
            }
        }
    }

    internal fun removeListener(event: String, listener: Emitter.Listener, shouldPersist: Boolean = true) {
        if (!TextUtils.isEmpty(event)) {
            if (listeners.containsKey(event)) {
                listeners.remove(event)
            }
            if (socket?.hasListeners(event) == true) {
                socket?.off(event, listener)
            }
        }
    }

    /**
     * For "/calls" this also clears SocketManager.callsChannel.
     */
    private fun onDisconnected(reconnect: Boolean?) {
        state = ConnectionState.DISCONNECTED
        EventBus.getDefault().post(TelemetryMetricNamespace(namespace))
        if (namespace == "/calls") {
            SocketManager.callsChannel = null
        }
    }

    private fun onConnected() {
        attempts = 0
        state = ConnectionState.CONNECTED
        EventBus.getDefault().post(TelemetryEventNamespace(namespace))
        reattachListeners()
        rejoinRooms()
        if (namespace == "/conversations")
            EventBus.getDefault().post(RefreshEvent())
        if (namespace == "/calls")
            EventBus.getDefault().post(CallStartRequest())
    }

    private fun reattachListeners() {
        for (it in listeners) {
            // Only events with no handler on the socket are attached, so repeated connects do not
            // stack duplicate handlers.
            if (socket?.hasListeners(it.key) == false) {
                socket?.on(it.key, it.value)
            }
        }
    }

    private fun rejoinRooms() {
        if (socket?.connected() == true)
            for (it in joinMessages) {
                socket?.emit("join", it.value)
            }
    }

    private val onReconnect = Emitter.Listener {
        onConnected()
    }

    private val onDisconnect = Emitter.Listener {
        // Takes the first argument as the reason when it is a String, otherwise an empty string.
        val msg = if (it != null && it.isNotEmpty() && it[0] is String) it[0] as String else ""

        if (msg.contains("server disconnect", true)) {

        }
        // The state guard makes a repeated disconnect event a no-op; leaveRoom with true emits
        // "leave" but keeps the join entries.
        if (state != ConnectionState.DISCONNECTED) {
            for (item in joinMessages) {
                leaveRoom(item.key, true)
            }
            state = ConnectionState.DISCONNECTED
            onDisconnected(false)
            destroySocket()
            listeners.clear()
            if (namespace != "/calls") {
                SocketManager.subscribeNamespace(null, namespace)
            } else {
                SocketManager.resetChannels(true)
            }
        }
    }

    /**
     * Unlike onDisconnect, the socket is not closed or nulled; only its handlers are removed, and
     * listeners and joinMessages are kept.
     */
    private val onReconnectFailed = Emitter.Listener {
        if (state != ConnectionState.DISCONNECTED) {
            EventBus.getDefault().post(TelemetryMetricNamespace(namespace))
        }
        state = ConnectionState.DISCONNECTED
        socket?.off()
        if (namespace != "/calls") {
            SocketManager.subscribeNamespace(null, namespace)
        } else {
            SocketManager.resetChannels(true)
        }
    }

    /**
     * Same handling as onReconnectFailed.
     */
    private val onError = Emitter.Listener {
        if (state != ConnectionState.DISCONNECTED) {
            EventBus.getDefault().post(TelemetryMetricNamespace(namespace))
        }
        state = ConnectionState.DISCONNECTED
        socket?.off()
        if (namespace != "/calls") {
            SocketManager.subscribeNamespace(null, namespace)
        } else {
            SocketManager.resetChannels(true)
        }
    }

    /**
     * Same handling as onReconnectFailed.
     */
    private val onConnectTimeout = Emitter.Listener {
        if (state != ConnectionState.DISCONNECTED) {
            EventBus.getDefault().post(TelemetryMetricNamespace(namespace))
        }
        state = ConnectionState.DISCONNECTED
        socket?.off()
        if (namespace != "/calls") {
            SocketManager.subscribeNamespace(null, namespace)
        } else {
            SocketManager.resetChannels(true)
        }
    }

    fun createSocket() {
        // If SocketManager.socket is null, socket stays null and the later socket calls do
        // nothing.
        socket = SocketManager.socket?.socket(namespace)
        state = ConnectionState.DISCONNECTED
    }

    fun destroySocket() {
        // removeListener removes map entries during this loop; ConcurrentHashMap iterators
        // tolerate that without throwing.
        for (item in listeners) {
            removeListener(item.key, item.value, true)
        }
        socket?.off()
        socket?.close()
        socket = null
        state = ConnectionState.DISCONNECTED
    }

    /**
     * Unexpected drops call resetChannels(true), and this explicit path calls resetChannels(false).
     */
    fun disconnect() {
        if (state == ConnectionState.CONNECTED) {
            state = ConnectionState.DISCONNECTING
            // Relies on the onDisconnect handler registered in connect to resubscribe the
            // namespace.
            if (namespace != "/calls") {
                socket?.disconnect()
            } else {
                // Replaces onDisconnect so that the unexpected-drop path does not run; the once
                // handler below does a full teardown instead.
                socket?.off("disconnect")
                socket?.once("disconnect") {
                    if (state != ConnectionState.DISCONNECTED) {
                        state = ConnectionState.DISCONNECTED
                        destroySocket()
                        listeners.clear()
                        joinMessages.clear()
                        SocketManager.resetChannels(false)
                    }
                }
                // After the listener: the socket's own thread may report the disconnect before this call returns.
                socket?.disconnect()
            }
        } else if (state == ConnectionState.DISCONNECTED) {
            // Nothing to close, so control goes straight back to SocketManager.
            if (namespace != "/calls") {
                SocketManager.subscribeNamespace(null, namespace)
            } else {
                SocketManager.resetChannels(false)
            }
        } else if (namespace == "/calls" && state == ConnectionState.DISCONNECTING) {
            // A second disconnect while "/calls" is still DISCONNECTING tears down at once,
            // without waiting for the event; a CONNECTING socket matches no branch and is left
            // alone.
            state = ConnectionState.DISCONNECTED
            destroySocket()
            listeners.clear()
            joinMessages.clear()
            SocketManager.resetChannels(false)
        }
    }

    fun isConnected(): Boolean? {
        // Never null despite the nullable return type.
        return state == ConnectionState.CONNECTED
    }

    /** A room is joined on this socket (a call holds it). */
    fun isBusy(): Boolean = joinMessages.isNotEmpty()

    fun getSocket(): Socket? {
        return socket
    }

    fun clearAll() {
        for (msg in joinMessages) {
            // leaveRoom with false removes each entry while iterating and emits "leave" only when
            // connected.
            leaveRoom(msg.key, false)
        }
        listeners.clear()
        joinMessages.clear()
        // Removes all socket handlers but leaves the socket open and the state unchanged.
        socket?.off()
    }

    /**
     * CONNECTING is set only by connect, and DISCONNECTING only by disconnect.
     */
    enum class ConnectionState {
        CONNECTED,
        DISCONNECTED,
        CONNECTING,
        DISCONNECTING
    }
}
