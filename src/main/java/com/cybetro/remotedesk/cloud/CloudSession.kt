package com.cybetro.remotedesk.cloud

import com.cybetro.remotedesk.webrtc.IceServerSpec
import com.cybetro.remotedesk.webrtc.SignalingChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One handle over a cloud-brokered session, used by both the viewer and the host.
 *
 * The caller only sees [State], [Events] callbacks and a WebRTC [SignalingChannel]; the
 * offer/answer/ice frames are relayed by the server and handed to the engine through
 * [signalingChannel].
 */
class CloudSession internal constructor(
    private val owner: CloudSignaling,
    val role: Role,
    val peerId: String,
    val mode: SessionMode,
    password: String? = null,
) {

    /** which end of the handshake this machine is. */
    enum class Role { VIEWER, HOST }

    /** session lifecycle. terminal is [ENDED]; [Events.onEnded] carries the reason. */
    enum class State {
        /** viewer: the initial state, request sent. */
        REQUESTING,

        /** waiting for the host to decide. */
        WAITING_FOR_HOST,

        /** viewer: the target wants a password (also after a wrong one). */
        PASSWORD_REQUIRED,

        /** viewer: password proof sent, waiting for the answer. */
        VERIFYING,

        /** host: the initial state, waiting for accept or decline. */
        AWAITING_DECISION,

        /** signaling is ready; [Events.onReadyForWebRtc] may have fired. */
        ACTIVE,
        ENDED,
    }

    /** session callbacks. */
    interface Events {
        /**
         * fires every time [state] changes, so a client can react to any state the specific
         * callbacks below do not cover.
         */
        fun onStateChanged(session: CloudSession, state: State) {}

        /**
         * signaling is up; from here offer/answer/ice flow over [signalingChannel].
         */
        fun onReadyForWebRtc(session: CloudSession, iceServers: List<IceServerSpec>) {}

        /**
         * the target wants a password or the previous one was wrong.
         * [retry] is true for the wrong-password re-prompt so the ui can say so.
         */
        fun onPasswordRequired(session: CloudSession, retry: Boolean) {}

        /**
         * the peer's reachability changed; [graceSeconds] is the hold window
         * (null when the server did not say).
         */
        fun onPeerStatus(session: CloudSession, online: Boolean, graceSeconds: Double?) {}

        /**
         * the server re-paired this session after a reconnect.
         */
        fun onResumed(session: CloudSession, peerOnline: Boolean) {}

        /** the session is over. [reason] is a CloudErrors code; [detail] may add context. */
        fun onEnded(session: CloudSession, reason: String, detail: String?) {}
    }

    /** the session id once known. */
    @Volatile var id: String? = null
        internal set

    @Volatile var endReason: String? = null
        internal set
    @Volatile var endDetail: String? = null
        internal set

    /**
     * The viewer starts by sending a request. The host starts with an incoming request that it
     * still has to accept or decline.
     */
    private val _state = MutableStateFlow(
        if (role == Role.VIEWER) State.REQUESTING else State.AWAITING_DECISION,
    )
    val state: StateFlow<State> = _state

    /**
     * Copy-on-write, so a listener added or removed during a callback does not disturb the loop
     * that is running.
     */
    private val events = CopyOnWriteArrayList<Events>()
    /** outgoing frames queued for this session; dropped when the session ends. */
    internal val outbox = ArrayList<JSONObject>()

    private val channel = Channel()
    /** relayed offer/answer/ice, handed to the WebRTC engine. */
    val signalingChannel: SignalingChannel get() = channel

    /** accept the pending incoming request (host). */
    fun accept() {
        owner.post {
            owner.hostAccept(this)
        }
    }

    /** refuse the pending incoming request (host). [reason]: CloudErrors code */
    fun decline(reason: String = "user_declined") {
        owner.post {
            owner.hostDecline(this, reason)
        }
    }

    /** viewer: answer a [State.PASSWORD_REQUIRED]. a wrong one re-prompts with retry=true. */
    fun submitPassword(password: String) {
        owner.post {
            owner.viewerSubmitPassword(this, password)
        }
    }

    /** end the session locally. */
    fun end(reason: String = "user_stop") {
        owner.post {
            owner.endByUser(this, reason)
        }
    }

    fun isEnded(): Boolean = _state.value == State.ENDED

    /** attach a listener. a fresh one gets the current state replayed (ready, password prompt,
     * ended) through the owner's post queue, so it can neither miss a state nor stall on one
     * that already happened. */
    fun addEvents(l: Events) {
        events.add(l)
        // The listener is added before the replay is posted. A transition in between reaches it
        // live, the replay reports the state current at that point, or both.
        owner.post { replay(l) }
    }

    fun removeEvents(l: Events) {
        events.remove(l)
    }

    private fun replay(l: Events) {
        if (_state.value == State.ACTIVE && readyFired) l.onReadyForWebRtc(this, iceServers)
        // A proof already sent means an earlier password was tried, so this prompt counts as a
        // retry.
        if (_state.value == State.PASSWORD_REQUIRED) l.onPasswordRequired(this, proofsSent > 0)
        // endReason stays null if ENDED was reached through setState rather than markEnded. The
        // replay then passes an empty reason.
        if (_state.value == State.ENDED) l.onEnded(this, endReason ?: "", endDetail)
    }

    //engine-side hooks (CloudSignaling internal)

    @Volatile internal var password: String? = password
    @Volatile var peerName: String = ""
        internal set
    @Volatile var viewerName: String = ""
        internal set
    @Volatile var unattendedFallback: Boolean = false
        internal set
    /** peer liveness (default online until told otherwise). */
    @Volatile var peerOnline: Boolean = true
        internal set
    internal var proofsSent = 0
    internal var challenge: JSONObject? = null
    internal var hostAttempts = 0
    @Volatile var iceServers: List<IceServerSpec> = emptyList()
        internal set
    internal var readyFired = false
    @Volatile var activeAtMs: Long = 0
        internal set

    internal fun setState(s: State) {
        // ENDED is terminal, so nothing moves out of it. Setting the current state again fires no
        // callback.
        if (_state.value == s || _state.value == State.ENDED) return
        _state.value = s
        events.forEach { it.onStateChanged(this, s) }
    }

    internal fun fireReady(ice: List<IceServerSpec>) {
        // Fires at most once per session and only while ACTIVE. The ice servers are kept so
        // listeners attached later get the same list on replay.
        if (readyFired || _state.value != State.ACTIVE) return
        readyFired = true
        iceServers = ice
        events.forEach { it.onReadyForWebRtc(this, ice) }
    }

    internal fun firePasswordRequired(retry: Boolean) =
        events.forEach { it.onPasswordRequired(this, retry) }

    internal fun firePeerStatus(online: Boolean, grace: Double?) =
        events.forEach { it.onPeerStatus(this, online, grace) }

    internal fun fireResumed(peerOnline: Boolean) =
        events.forEach { it.onResumed(this, peerOnline) }

    /** transition to ENDED once. returns true if THIS call ended it (late dup calls return
     * false). [notifyChannel] delivers the terminal bye to the WebRTC engine. */
    internal fun markEnded(reason: String, detail: String?, notifyChannel: Boolean): Boolean {
        if (_state.value == State.ENDED) return false
        endReason = reason
        endDetail = detail
        outbox.clear() // no straggler may reference a dead session
        // The state becomes ENDED before any callback runs, so listeners reading state or isEnded
        // already see the end.
        _state.value = State.ENDED
        events.forEach { it.onStateChanged(this, State.ENDED) }
        // The bye reaches the engine before onEnded, so the WebRTC side learns of the end before
        // clients react to it.
        if (notifyChannel) channel.deliverEnd(reason)
        events.forEach { it.onEnded(this, reason, detail) }
        return true
    }

    /** called by [CloudSignaling] when a server `relay` frame carries this session's signaling. */
    internal fun deliverRelay(type: String, payload: Any?) {
        when (payload) {
            is JSONObject -> {
                // A payload without its own type gets the relay frame's type so the engine can
                // dispatch on it. The payload object itself is changed, and an existing type is
                // kept.
                if (!payload.has("type")) payload.put("type", type)
                channel.deliver(payload)
            }
            else -> CloudLog.w(TAG, "$type payload is not an object, dropped")
        }
    }

    /**
     * Locale.ROOT keeps the lowercase role name the same under every default locale.
     */
    override fun toString(): String = "CloudSession(${role.name.lowercase(Locale.ROOT)} ${id ?: "?"} " +
        "peer=$peerId $mode ${_state.value})"

    //signaling channel into the WebRTC engine

    private inner class Channel : SignalingChannel {
        private val lock = Any()
        private val pending = ArrayList<JSONObject>()   // messages that beat the listener
        private var listener: SignalingChannel.Listener? = null
        private var closeReason: String? = null         // set once the session ends
        private var closeDelivered = false

        override fun send(message: JSONObject) {
            // The message is copied through its JSON text before posting. Changes the caller makes
            // to it afterwards do not reach the queued send.
            val copy = JSONObject(message.toString())
            owner.post {
                owner.channelSend(this@CloudSession, copy)
            }
        }

        override fun setListener(listener: SignalingChannel.Listener?) {
            val backlog: List<JSONObject>
            val closeNow: Boolean
            synchronized(lock) {
                this.listener = listener
                // The backlog is taken and cleared under the lock but delivered outside it, so
                // listener callbacks never run while the lock is held.
                backlog = ArrayList(pending)
                pending.clear()
                // A session that ended before any listener was set still reports onClosed, exactly
                // once, to the first non-null listener.
                closeNow = listener != null && closeReason != null && !closeDelivered
                if (closeNow) closeDelivered = true
            }
            // Setting a null listener also discards any frames that were waiting.
            if (listener == null) return
            for (m in backlog) listener.onMessage(m)
            if (closeNow) listener.onClosed(closeReason)
        }

        override fun close() {
            // Closing from the engine ends the whole session, through the owner's queue.
            owner.post { owner.endByUser(this@CloudSession, "closed", true) }
        }

        /** a relayed frame from the server (offer/answer/ice). */
        fun deliver(msg: JSONObject) {
            var l: SignalingChannel.Listener?
            synchronized(lock) {
                // After the end, further relayed frames are dropped.
                if (closeReason != null) return
                l = listener
                // Frames that arrive before any listener is set wait here in arrival order.
                if (l == null) pending.add(msg)
            }
            l?.onMessage(msg)
        }

        /** delivers a terminal bye, then tells the listener once that the channel closed. */
        fun deliverEnd(reason: String) {
            // The bye goes out before closeReason is set, because deliver drops everything once it
            // is set. Swapping these two steps would drop the bye.
            deliver(JSONObject().put("type", "bye").put("reason", reason))
            val l: SignalingChannel.Listener?
            synchronized(lock) {
                if (closeReason != null) return
                closeReason = reason
                l = listener
                // With no listener yet, onClosed waits for setListener. closeDelivered keeps it to
                // a single call.
                if (l != null && !closeDelivered) closeDelivered = true else return
            }
            l?.onClosed(reason)
        }
    }

    private companion object {
        const val TAG = "CloudSession"
    }
}
