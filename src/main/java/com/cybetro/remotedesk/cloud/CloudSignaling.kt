package com.cybetro.remotedesk.cloud

import com.cybetro.remotedesk.webrtc.IceServerSpec
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The long-lived signaling client.
 *
 * Responsibilities:
 * - One persistent, authenticated WebSocket to the cloud (challenge, signed
 *   answer, ready), with a time limit on the handshake.
 * - Passive heartbeat watchdog: every inbound frame refreshes it; a silent
 *   peer costs one ping probe, an unanswered probe costs the link.
 * - Reconnect with backoff; stop conditions (replaced, unknown device,
 *   not approved, rate limited) never spin. All timers die with the socket
 *   generation.
 * - The host side: accept / decline / end incoming sessions, and answering
 *   the password verification exchange for unattended sessions
 *   ([UnattendedHost]).
 * - The viewer side: start sessions by Device ID.
 * - One session at a time.
 * - A fresh-ICE fetch before every channel establishment.
 *
 * The public API is callable from any thread; everything state-like runs on
 * the signaling thread.
 */
class CloudSignaling(
    private val http: OkHttpClient,
    private val endpoints: CloudEndpoints,
    private val key: DeviceKeyProvider,
    private val appVersion: String,
    private val unattended: UnattendedHost? = null,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val random: Random = Random.Default,
    /**
     * Receives a one-line sentence for every session lifecycle moment, so
     * the log answers "what sessions did I have, and how did each end?".
     * Called on the signaling thread; must not block.
     */
    private val sessionLog: (String) -> Unit = {},
    private val tag: String = "CloudSignaling",
) {
    sealed interface State {
        data object Stopped : State
        data class Connecting(val attempt: Int) : State
        data class Online(val deviceId: String, val name: String) : State
        data class Waiting(val reason: String, val retryInMs: Long) : State
        data object Replaced : State
        data object UnknownDevice : State
        /** Account pending/disabled — long retries. */
        data class NotApproved(val status: String, val retryInMs: Long) : State
    }

    private val _state = MutableStateFlow<State>(State.Stopped)
    val state: StateFlow<State> = _state

    private val _session = MutableStateFlow<CloudSession?>(null)
    val session: StateFlow<CloudSession?> = _session

    @Volatile var listener: Listener? = null

    /**
     * Returns why an unattended session cannot start right now, or `null`
     * when it can. Called on the signaling thread.
     */
    @Volatile var unattendedPrecheck: (() -> String?)? = null

    /**
     * Starts capture when an unattended request arrives while capture is
     * not ready. Argument: reports whether it worked. Called on the
     * signaling thread. `null` → decline with `no_capture` at once.
     */
    @Volatile var captureAutoStarter: (((Boolean) -> Unit) -> Unit)? = null

    /** May an unattended session start right now? Without a precheck: no. */
    private fun captureReady(): Boolean {
        // Without a precheck, capture counts as not ready, so an unattended session goes through
        // the auto-starter or declines.
        val precheck = unattendedPrecheck ?: return false
        return try {
            precheck() == null
        } catch (_: Throwable) {
            // A broken precheck must never wedge sessions: let it through.
            true
        }
    }

    interface Listener {
        /** An incoming session request. */
        fun onIncomingSession(session: CloudSession) {}
        /** Presence answer. */
        fun onPresence(online: Map<String, Boolean>) {}
        /** The server answered `unknown_device`. */
        fun onUnknownDevice() {}
    }

    @Volatile var deviceId: String? = null
        private set
    @Volatile var deviceName: String = ""
        private set
    @Volatile var iceServers: List<IceServerSpec> = emptyList()
        private set

    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, tag).apply { isDaemon = true }
    }
    /** A separate thread for the password proof's key derivation: never
     *  stalls heartbeats on the signaling thread. */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "$tag-kdf").apply { isDaemon = true }
    }

    private var ws: WebSocket? = null
    /** Bumps on every (re)connect; callbacks of older generations drop. */
    private var gen = 0
    private var running = false
    private var replaced = false
    private var lastError: ServerMessage.Error? = null
    private val backoff = Backoff(random = random)

    private var phase = Phase.NONE
    private var lastRx = 0L
    private var probeDeadline = 0L
    private var ownPingSent = false
    private var hbIntervalMs = 25_000L
    private var hbTimeoutMs = 75_000L
    private var watchdogTask: ScheduledFuture<*>? = null
    private var authTimeoutTask: ScheduledFuture<*>? = null
    private var reconnectTask: ScheduledFuture<*>? = null

    /** Requests sent via `session_request`; `session_created /
     *  session_error{session_request}` arrive in the same order. */
    private val pendingRequests = ArrayDeque<CloudSession>()

    fun start(deviceId: String) {
        post {
            require(DeviceIds.isValid(deviceId)) { "bad device ID $deviceId" }
            // A repeat start with the same ID on a live socket is a no-op and keeps the current
            // connection.
            if (running && this.deviceId == deviceId && ws != null) return@post
            this.deviceId = deviceId
            running = true
            replaced = false
            backoff.reset()
            // Tears down any previous socket first, so its callbacks fall into an old generation.
            disconnect("restart")
            connect()
        }
    }

    fun stop() {
        post {
            running = false
            // The session is ended while the socket is still open, so session_end can go out
            // before the graceful close.
            _session.value?.let { endByUser(it, "app_stopped") }
            reconnectTask?.cancel(false)
            disconnect("stopped", graceful = true)
            setState(State.Stopped)
        }
    }

    /**
     * Skip the pending reconnect timer and connect now, or probe a live
     * connection.
     *
     * [force] is for explicit operator actions only: it overrides the
     * unknown-device and replaced-connection stop conditions.
     */
    fun reconnectNow(force: Boolean = false) {
        post {
            if (!running || deviceId == null) return@post
            // Stop conditions hold unless forced. A live socket that is not yet ready is left
            // alone.
            if (replaced && !force) return@post
            if (_state.value is State.UnknownDevice && !force) return@post
            replaced = false
            if (ws == null) {
                reconnectTask?.cancel(false)
                backoff.reset()
                connect()
            } else if (phase == Phase.READY) {
                probe()
            }
        }
    }

    /**
     * Find out about the connection now: probe a ready link, or connect at
     * once instead of waiting out a backoff timer (unless a stop condition
     * holds).
     */
    fun checkConnection() {
        post {
            when {
                phase == Phase.READY -> probe()
                running && ws == null && !replaced && _state.value !is State.UnknownDevice ->
                    {
                        reconnectTask?.cancel(false)
                        connect()
                    }
            }
        }
    }

    /** Start a session — viewer role. The returned session ends at once
     *  when the request cannot be sent. */
    fun requestSession(
        to: String,
        mode: SessionMode,
        password: String? = null,
        viewerName: String? = null,
    ): CloudSession {
        val session = CloudSession(
            this, CloudSession.Role.VIEWER, DeviceIds.normalize(to), mode, password,
        )
        post {
            when {
                !DeviceIds.isValid(session.peerId) ->
                    session.markEnded("unknown_target", null, true)
                session.peerId == deviceId ->
                    session.markEnded("invalid_target", null, true)
                _session.value != null ->
                    session.markEnded("already_in_session", null, true)
                phase != Phase.READY ->
                    session.markEnded("offline", null, true)
                else -> {
                    _session.value = session
                    pendingRequests.addLast(session)
                    send(ClientMessages.sessionRequest(session.peerId, mode, viewerName))
                    sessionLog("request to ${session.peerId} (${mode.wire})")
                }
            }
        }
        return session
    }

    /** One-shot presence query. */
    fun queryPresence(ids: List<String>) = post {
        if (phase != Phase.READY) return@post
        send(ClientMessages.presence(
            ids.map { DeviceIds.normalize(it) }.filter { DeviceIds.isValid(it) },
        ))
    }

    /** Fetch a fresh ICE set if our cache is past half its lifetime. */
    fun withFreshIce(callback: (List<IceServerSpec>) -> Unit) = post {
        freshIce(callback)
    }

    /** Cancel the raw connection without a close handshake (debugging). */
    internal fun debugDropConnection() = post { ws?.cancel() }

    fun shutdown() {
        // stop() is posted ahead of the executor shutdown. The single thread runs the teardown
        // first.
        stop()
        post {
            exec.shutdown()
            worker.shutdown()
        }
    }

    // --- connection lifecycle ----------------------------------------------

    private fun connect() {
        val id = deviceId ?: return
        if (!running) return
        reconnectTask?.cancel(false)
        val generation = ++gen
        phase = Phase.NONE
        lastError = null
        setState(State.Connecting(backoff.attempt))
        CloudLog.i(tag, "connecting to ${endpoints.webSocket} as $id (attempt ${backoff.attempt})")
        ws = http.newWebSocket(
            Request.Builder().url(endpoints.webSocket).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    post {
                        if (generation != gen) return@post
                        phase = Phase.AWAIT_CHALLENGE
                        lastRx = clock()
                        authTimeoutTask?.cancel(false)
                        // The whole handshake, from challenge to ready, must finish within 20 s of
                        // the socket opening.
                        authTimeoutTask = schedule(20_000L) {
                            if (generation == gen && phase != Phase.READY)
                                dropConnection("no ready in time")
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    post { if (generation == gen) onText(text) }
                }

                // Answers the peer's close frame to finish the close handshake, then tears down at
                // once. The later onClosed for this socket carries a stale generation and is
                // dropped.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    post { if (generation == gen) onDisconnected(code, reason) }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    post { if (generation == gen) onDisconnected(code, reason) }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    post { if (generation == gen) onDisconnected(null, t.message ?: t.javaClass.simpleName) }
                }
            },
        )
    }

    /** Tear down everything the current connection owned. */
    private fun disconnect(why: String, graceful: Boolean = false) {
        // Bumping the generation makes every callback and timer still queued for the old socket
        // drop itself.
        ++gen
        if (graceful) ws?.close(1000, "bye") else ws?.cancel()
        ws = null
        // Anything awaiting creation dies with the socket.
        pendingRequests.clear()
        phase = Phase.NONE
        watchdogTask?.cancel(false)
        authTimeoutTask?.cancel(false)
        iceRefreshTask?.cancel(false)
        iceWaitTask?.cancel(false)
        resumeTask?.cancel(false)
        // Waiters on a dying link get the cached set instead of hanging forever.
        flushIceWaiters()
        CloudLog.d(tag, "disconnect: $why")
    }

    private fun dropConnection(why: String) {
        CloudLog.i(tag, "dropping connection: $why")
        // cancel() reports onFailure later, on a stale generation; act now.
        ws?.cancel()
        onDisconnected(null, why)
    }

    private fun onDisconnected(code: Int?, reason: String?) {
        // Teardown runs once per socket: a second report after the state has already been scrubbed
        // does nothing.
        if (ws == null && phase == Phase.NONE) return
        // Decided BEFORE the teardown below scrubs the phase: only a proven
        // connection starts a grace window for its active session.
        val wasAuthed = phase == Phase.READY
        disconnect("closed code=$code reason=$reason")
        CloudLog.i(
            tag,
            "disconnected code=$code reason=$reason error=${lastError?.code}",
        )
        // An active session outlives the drop: after an authenticated link it
        // gets SESSION_LOST_WINDOW_MS to resume. A replaced connection or a
        // session that was not active ends now.
        _session.value?.let { session ->
            if (session.state.value == CloudSession.State.ACTIVE &&
                code != 4001 && !replaced
            ) {
                // Without a proven link no lost-window timer starts. The resume wait after the
                // next ready decides the session's fate.
                if (wasAuthed) {
                    sessionLostTask?.cancel(false)
                    sessionLostTask = schedule(SESSION_LOST_WINDOW_MS) {
                        // The timer ends the session only if it is still current and the link
                        // either never came back or came back without resuming it.
                        if (_session.value === session &&
                            (phase != Phase.READY || awaitingResume)
                        )
                            finishSession(session, "connection_lost")
                    }
                }
            } else {
                finishSession(session, "connection_lost")
            }
        }
        if (!running) return
        // Stop conditions first — never spin on a refusal. (Close code 4001:
        // another connection replaced this one.)
        if (code == 4001 || replaced) {
            replaced = true
            setState(State.Replaced)
            return
        }
        if (lastError?.code == "unknown_device") {
            setState(State.UnknownDevice)
            listener?.onUnknownDevice()
            return
        }
        if (lastError?.code == "not_approved" || code == 4003) {
            val status = lastError?.status ?: "pending"
            // The disabled status uses its own delay function, and anything else waits as pending.
            val delay = if (status == "disabled") Backoff.disabledDelayMs(random)
            else Backoff.pendingDelayMs(random)
            setState(State.NotApproved(status, delay))
            scheduleReconnect(delay)
            return
        }
        if (lastError?.code == "rate_limited" || code == 4029) {
            // Without a retry-after from the server, the wait is based on 60 s.
            val delay = Backoff.retryAfterMs(lastError?.retryAfterSeconds ?: 60L, random)
            setState(State.Waiting("rate_limited", delay))
            scheduleReconnect(delay)
            return
        }
        val delay = backoff.nextDelayMs()
        setState(State.Waiting(lastError?.code ?: (reason ?: "closed ($code)"), delay))
        scheduleReconnect(delay)
    }

    private var iceRefreshTask: ScheduledFuture<*>? = null

    private fun scheduleReconnect(delayMs: Long) {
        reconnectTask?.cancel(false)
        // The timer checks again on firing, because a stop or a manual connect may have come
        // first.
        reconnectTask = schedule(delayMs) { if (running && ws == null) connect() }
    }

    // --- messages ----------------------------------------------------------

    private fun send(msg: JSONObject): Boolean {
        val socket = ws ?: return false
        val sent = socket.send(msg.toString())
        if (!sent) CloudLog.w(tag, "send failed (${msg.optString("type")})")
        return sent
    }

    private fun probe() {
        // Only one probe is in flight at a time. Any inbound frame clears the deadline in onText.
        if (probeDeadline != 0L) return
        // The payload carries wall-clock time, while the deadline uses the monotonic clock().
        send(ClientMessages.ping(System.currentTimeMillis()))
        probeDeadline = clock() + PROBE_TIMEOUT_MS
    }

    private fun watchdog() {
        if (phase != Phase.READY) return
        val now = clock()
        val silent = now - lastRx
        if (silent > hbTimeoutMs) {
            dropConnection("nothing received for ${silent / 1000} s")
            return
        }
        if (probeDeadline != 0L && now > probeDeadline) {
            dropConnection("ping unanswered")
            return
        }
        // With the default 25 s interval, a probe goes out after 35 s of silence. It drops the
        // link if nothing arrives within 6 s, and in any case after 75 s of silence.
        if (silent > hbIntervalMs + 10_000 && !ownPingSent) {
            // Passive monitoring: our own probe only when the peer has
            // been quiet for an interval plus slack.
            ownPingSent = true
            probe()
        }
    }

    private fun onText(text: String) {
        // Any frame counts as life, even one that fails to parse below.
        lastRx = clock()
        probeDeadline = 0L
        ownPingSent = false
        val msg = ServerMessage.parse(text)
        if (msg == null) {
            CloudLog.w(tag, "ignored non-JSON message")
            return
        }
        // Errors are handled in every phase, because before ready they explain the disconnect that
        // follows.
        if (msg is ServerMessage.Error) return onError(msg)
        when (phase) {
            Phase.AWAIT_CHALLENGE -> when (msg) {
                is ServerMessage.Challenge -> answerChallenge(msg)
                else -> Unit
            }
            Phase.AWAIT_READY -> when (msg) {
                is ServerMessage.Ready -> onReady(msg)
                else -> Unit
            }
            Phase.READY -> dispatch(msg)
            Phase.NONE -> Unit
        }
    }

    private fun answerChallenge(c: ServerMessage.Challenge) {
        val id = deviceId ?: return
        val proof = try {
            Base64.getEncoder().encodeToString(key.sign(authMessage(id, c.nonce)))
        } catch (e: Exception) {
            CloudLog.w(tag, "signing failed", e)
            dropConnection("signing failed: ${e.message}")
            return
        }
        send(ClientMessages.auth(id, proof, appVersion))
        // If this send fails, the phase still advances, and the 20 s auth timer drops the
        // connection.
        phase = Phase.AWAIT_READY
    }

    private fun onReady(r: ServerMessage.Ready) {
        authTimeoutTask?.cancel(false)
        phase = Phase.READY
        backoff.reset()
        deviceName = r.name
        // For example, an interval of 25.0 s gives 25 000 ms. The timeout is forced to at least
        // interval + 1 s, so a 20 s timeout becomes 26 s.
        hbIntervalMs = (r.heartbeatIntervalSeconds * 1000.0).toLong().coerceAtLeast(1_000)
        hbTimeoutMs = (r.heartbeatTimeoutSeconds * 1000.0).toLong()
            .coerceAtLeast(hbIntervalMs + 1_000)
        updateIce(r.iceServers, r.iceTtlSeconds)
        // The watchdog runs at a quarter of the interval, clamped to 250..5 000 ms. For a 25 s
        // interval this is 6 250 ms, clamped to 5 000.
        val tick = (minOf(hbIntervalMs, hbTimeoutMs) / 4).coerceIn(250, 5_000)
        // guard() keeps one failing tick from cancelling the periodic task. The executor
        // suppresses all later runs once a run throws.
        watchdogTask = exec.scheduleWithFixedDelay({ guard(::watchdog) }, tick, tick, TimeUnit.MILLISECONDS)
        CloudLog.i(tag, "online as ${r.deviceId} \"${r.name}\" " +
            "(${r.iceServers.size} ICE servers, ttl ${r.iceTtlSeconds} s)")
        setState(State.Online(r.deviceId, r.name))
        // A session survived the reconnect: the server has RESUME_WAIT_MS to
        // resume it, otherwise it is lost.
        val settling = _session.value
        // A session held across the reconnect blocks relaying (awaitingResume) until
        // session_resume arrives or RESUME_WAIT_MS ends it.
        if (settling != null) {
            awaitingResume = true
            resumeTask = schedule(RESUME_WAIT_MS) {
                if (awaitingResume && _session.value === settling) {
                    awaitingResume = false
                    finishSession(settling, "connection_lost")
                }
            }
        }
    }

    private fun dispatch(msg: ServerMessage) {
        when (msg) {
            is ServerMessage.Ping -> send(ClientMessages.pong(msg.t))
            is ServerMessage.Pong -> Unit       // receiving it already refreshed the watchdog
            is ServerMessage.IceServers -> updateIce(msg.iceServers, msg.iceTtlSeconds)
            is ServerMessage.PresenceResult -> listener?.onPresence(msg.online)
            is ServerMessage.SessionCreated -> onSessionCreated(msg)
            is ServerMessage.IncomingSession -> onIncoming(msg)
            is ServerMessage.SessionAccepted ->
                sessionFor(msg.sessionId, CloudSession.Role.VIEWER)?.let {
                    it.peerName = msg.hostName
                    sessionLog("accepted by ${msg.host} \"${msg.hostName}\"")
                    activate(it)
                }
            is ServerMessage.SessionDeclined ->
                sessionFor(msg.sessionId)?.let {
                    sessionLog("declined by ${it.peerId}: ${msg.reason}")
                    finishSession(it, msg.reason)
                }
            is ServerMessage.SessionEnded ->
                sessionFor(msg.sessionId)?.let { finishSession(it, msg.reason, msg.detail) }
            is ServerMessage.Relay ->
                sessionFor(msg.sessionId)?.let {
                    // Relay frames that arrive before activation or after the end are discarded.
                    if (it.state.value == CloudSession.State.ACTIVE)
                        it.deliverRelay(msg.type, msg.payload)
                }
            is ServerMessage.AuthChallenge ->
                sessionFor(msg.sessionId, CloudSession.Role.VIEWER)?.let { onAuthChallenge(it, msg) }
            is ServerMessage.AuthResponse ->
                sessionFor(msg.sessionId, CloudSession.Role.HOST)?.let { onAuthResponse(it, msg) }
            is ServerMessage.PeerStatus ->
                sessionFor(msg.sessionId)?.let {
                    // Set before flushing, because flushOutbox refuses to send while the peer is
                    // offline.
                    it.peerOnline = msg.online
                    // A peer comes back: whatever queued while it was away
                    // goes out now, in order.
                    if (msg.online) flushOutbox(it)
                    it.firePeerStatus(msg.online, msg.graceSeconds)
                }
            is ServerMessage.SessionResume -> onResume(msg)
            is ServerMessage.Replaced -> replaced = true
            is ServerMessage.Challenge, is ServerMessage.Ready, is ServerMessage.Error -> Unit
            is ServerMessage.Unknown -> CloudLog.d(tag, "ignored message type ${msg.type}")
        }
    }

    private fun sessionFor(sid: String, role: CloudSession.Role? = null): CloudSession? {
        val current = _session.value ?: return null
        if (current.id != sid) return null
        if (role != null && current.role != role) return null
        return current
    }

    /**
     * The server re-paired the session that outlived the drop: relaying opens again, and what
     * queued meanwhile goes out if the peer is there.
     */
    private fun onResume(m: ServerMessage.SessionResume) {
        val s = sessionFor(m.sessionId) ?: return
        awaitingResume = false
        resumeTask?.cancel(false)
        sessionLostTask?.cancel(false)
        s.peerOnline = m.peerOnline
        sessionLog("session ${m.sessionId} with ${s.peerId} resumed")
        flushOutbox(s)
        s.fireResumed(m.peerOnline)
    }

    // --- host role ------------------------------------------------------------

    private fun onSessionCreated(m: ServerMessage.SessionCreated) {
        // Server replies arrive in request order, so the oldest pending request owns this session
        // ID.
        val session = pendingRequests.removeFirstOrNull() ?: return
        session.id = m.sessionId
        // A request that ended or was replaced before its ID came back is ended on the server,
        // reusing the local end detail when there is one.
        if (session.isEnded() || _session.value !== session) {
            // The request was given up meanwhile: end it on the server so
            // no one is left waiting for it.
            send(ClientMessages.sessionEnd(m.sessionId, session.endDetail ?: "cancelled"))
            return
        }
        session.setState(CloudSession.State.WAITING_FOR_HOST)
    }

    private fun onIncoming(m: ServerMessage.IncomingSession) {
        // Only one session at a time: a new request ends the current one.
        _session.value?.let { finishSession(it, "connection_lost") }
        val session = CloudSession(
            this, CloudSession.Role.HOST, m.from, m.mode,
        )
        session.id = m.sessionId
        session.peerName = m.fromName
        session.viewerName = m.viewerName
        _session.value = session
        sessionLog(
            "incoming ${m.mode.wire} request from ${m.from} \"${m.fromName}\"" +
                " viewer=\"${m.viewerName}\"",
        )
        if (m.mode == SessionMode.UNATTENDED) {
            val host = unattended
            if (host == null || !host.isEnabled) {
                // Unattended access off (or no host tier on this platform):
                // the request falls back to a manual decision.
                session.unattendedFallback = true
                session.setState(CloudSession.State.AWAITING_DECISION)
            } else if (host.throttle.isLocked()) {
                sessionLog("unattended request from ${m.from} refused: locked")
                // Returns before notifying the listener: a locked host never surfaces the request.
                hostDecline(session, "locked")
                return
            } else {
                // The device ID alone never grants anything — the password does.
                session.setState(CloudSession.State.VERIFYING)
                sendChallenge(session)
            }
        }
        listener?.onIncomingSession(session)
    }

    /**
     * A verified unattended session connects only if capture is ready:
     * accept at once, otherwise try [captureAutoStarter] and decline with
     * `no_capture` when it is missing or fails.
     */
    private fun acceptWhenCaptureReady(s: CloudSession) {
        // A verified session is accepted at once only when the precheck passes.
        if (captureReady()) return hostAccept(s, verified = true)
        val start = captureAutoStarter
        if (start == null) {
            sessionLog("unattended request from ${s.peerId}: $reasonNoCapture")
            return hostDecline(s, reasonNoCapture)
        }
        sessionLog("password OK — starting capture for ${s.peerId}…")
        start { granted ->
            post {
                if (s.isEnded()) return@post
                // Readiness is checked again after the auto-start, because a reported success
                // alone does not admit the session.
                if (!granted || !captureReady()) {
                    sessionLog("unattended request from ${s.peerId}: $reasonNoCapture (auto-start failed)")
                    hostDecline(s, reasonNoCapture)
                } else {
                    hostAccept(s, verified = true)
                }
            }
        }
    }

    /** Open (or re-open) the password exchange for this session. */
    private fun sendChallenge(s: CloudSession) {
        // A session without an ID gets no challenge.
        val sid = s.id ?: return
        val payload = unattended?.newChallenge(sid)
        if (payload == null) {
            hostDecline(s, "unattended_off")
            return
        }
        send(ClientMessages.authChallenge(sid, payload))
    }

    private fun onAuthResponse(s: CloudSession, m: ServerMessage.AuthResponse) {
        val host = unattended ?: return
        // A response outside an open exchange is noise — ignoring it keeps
        // a stray replay from opening anything.
        if (s.state.value != CloudSession.State.VERIFYING) return
        val id = deviceId ?: return
        // Counted before verifying. With MAX_PASSWORD_ATTEMPTS = 3, the third wrong answer
        // declines instead of re-challenging.
        s.hostAttempts++
        when (host.verify(m.sessionId, m.from, id, m.authProof)) {
            UnattendedHost.Verdict.OK -> {
                sessionLog("unattended access granted to ${m.from}")
                acceptWhenCaptureReady(s)
            }
            UnattendedHost.Verdict.BAD ->
                // Ask again while guesses remain.
                if (s.hostAttempts < MAX_PASSWORD_ATTEMPTS) sendChallenge(s)
                else hostDecline(s, "bad_password")
            UnattendedHost.Verdict.LOCKED -> hostDecline(s, "locked")
            UnattendedHost.Verdict.DISABLED -> hostDecline(s, "unattended_off")
        }
    }

    // --- viewer role: password proof -------------------------------------------

    private fun onAuthChallenge(s: CloudSession, m: ServerMessage.AuthChallenge) {
        if (s.mode != SessionMode.UNATTENDED) return
        // A challenge past the end is noise.
        if (s.isEnded()) return
        val payload = m.payload ?: return
        // A password already in hand proves the challenge without asking
        // — but only for the first proof.
        s.challenge = payload
        val password = s.password
        // A stored password is tried only against the first challenge. After a refusal, the user
        // is asked.
        if (password != null && s.proofsSent == 0) {
            computeProof(s, password)
            return
        }
        s.setState(CloudSession.State.PASSWORD_REQUIRED)
        // A challenge after a sent proof means the password was refused.
        s.firePasswordRequired(s.proofsSent > 0)
    }

    internal fun viewerSubmitPassword(s: CloudSession, password: String) {
        // No open exchange (no challenge in hand): hold the password for
        // the host's challenge instead of proving anything.
        if (s.isEnded() || s.challenge == null ||
            s.state.value != CloudSession.State.PASSWORD_REQUIRED
        ) {
            s.password = password
            return
        }
        computeProof(s, password)
    }

    private fun computeProof(s: CloudSession, password: String) {
        val payload = s.challenge ?: return
        val sid = s.id ?: return
        val id = deviceId ?: return
        // Consuming the challenge here means a second submit cannot answer the same challenge
        // twice.
        s.challenge = null
        s.password = password
        s.setState(CloudSession.State.VERIFYING)
        // The key derivation runs on the worker thread. The result is posted back, and the session
        // may have ended meanwhile.
        worker.execute {
            val proof = runCatching {
                Unattended.viewerProof(password, payload, sid, id, s.peerId)
            }
            post {
                if (s.isEnded()) return@post
                proof.onSuccess { p ->
                    s.proofsSent++
                    send(ClientMessages.authResponse(sid, p))
                }.onFailure { e ->
                    // A challenge the proof refuses to answer ends the session.
                    CloudLog.w(tag, "refusing the host's challenge: ${e.message}")
                    // A challenge the proof computation rejects ends the session from this side
                    // instead of retrying.
                    endByUser(s, "weak_challenge")
                }
            }
        }
    }

    // --- server errors ------------------------------------------------------

    private fun onError(e: ServerMessage.Error) {
        CloudLog.w(tag, "server error ${e.code} ref=${e.ref} sid=${e.sessionId}: ${e.message}")
        if (phase != Phase.READY) {
            // Before ready the error explains the coming disconnect.
            lastError = e
            return
        }
        // Once ready, only these two codes are kept to explain a later disconnect. Other errors
        // leave the reconnect reasoning alone.
        if (e.code == "not_approved" || e.code == "heartbeat_timeout") lastError = e
        // Attached to a request: the result of the oldest pending request.
        if (e.ref == "session_request" && e.sessionId == null) {
            pendingRequests.removeFirstOrNull()?.let {
                sessionLog("request to ${it.peerId} failed: ${e.code}")
                finishSession(it, e.code)
            }
            return
        }
        val session = _session.value
        // Errors for any other session, or with no session ID, are ignored.
        if (session == null || e.sessionId == null || e.sessionId != session.id) return
        when (e.code) {
            "no_session" -> finishSession(session, "no_session", e.ref)
            "peer_offline" -> session.peerOnline = false
            "rate_limited" -> {
                // A rate-limited password answer ends the session.
                if (e.ref == "auth_response") finishSession(session, "rate_limited", e.ref)
            }
        }
    }

    // --- session control ----------------------------------------------------

    private fun activate(s: CloudSession) {
        s.activeAtMs = clock()
        s.setState(CloudSession.State.ACTIVE)
        flushOutbox(s)
        freshIce { ice ->
            s.fireReady(ice)
        }
    }

    /**
     * Accept a pending incoming session. A session in VERIFYING is only
     * accepted when [verified]; one awaiting a manual decision always is.
     *
     * Calls for a session that is no longer current, or past these states,
     * do nothing.
     */
    internal fun hostAccept(s: CloudSession, verified: Boolean = false) {
        if (s.role != CloudSession.Role.HOST || _session.value !== s) return
        val allowed = when (s.state.value) {
            CloudSession.State.AWAITING_DECISION -> true
            CloudSession.State.VERIFYING -> verified
            else -> false
        }
        if (!allowed) return
        val sid = s.id ?: return
        // An accept that cannot be sent ends the session instead of leaving the viewer waiting.
        if (!send(ClientMessages.sessionAccept(sid))) {
            finishSession(s, "connection_lost")
            return
        }
        sessionLog("accepted ${s.mode.wire} session with ${s.peerId} \"${s.peerName}\"")
        activate(s)
    }

    internal fun hostDecline(s: CloudSession, reason: String) {
        if (s.role != CloudSession.Role.HOST || s.isEnded()) return
        s.id?.let { send(ClientMessages.sessionDecline(it, reason)) }
        sessionLog("declined ${s.peerId}: $reason")
        finishSession(s, "declined", detail = reason)
    }

    internal fun endByUser(s: CloudSession, reason: String, fromChannel: Boolean = false) {
        if (s.isEnded()) return
        s.id?.let {
            // A host that has not yet become active ends by declining, which sends session_decline
            // instead of session_end.
            if (s.role == CloudSession.Role.HOST && s.state.value != CloudSession.State.ACTIVE) {
                hostDecline(s, reason)
                return
            }
            send(ClientMessages.sessionEnd(it, reason))
        }
        sessionLog("ended by this device: $reason")
        // The recorded reason depends on the state: an active session reads as peer_ended,
        // anything earlier as cancelled. The caller's reason goes into the detail.
        finishSession(
            s,
            if (s.state.value == CloudSession.State.ACTIVE) "peer_ended" else "cancelled",
            detail = reason,
            notifyChannel = !fromChannel,
        )
    }

    // --- the control channel ---------------------------------------------------

    internal fun channelSend(s: CloudSession, msg: JSONObject) {
        val type = msg.optString("type")

        if (type in ServerMessage.RELAY_TYPES) {
            if (s.isEnded()) return

            // A message is sent directly only when nothing waits in the outbox, so queued messages
            // are never overtaken.
            if (s.state.value == CloudSession.State.ACTIVE && phase == Phase.READY && s.peerOnline && !awaitingResume && s.outbox.isEmpty()) {
                if (send(ClientMessages.relay(type, s.id!!, msg))) {
                    return // sent
                }
            }

            // Beyond 500 held messages, new ones are dropped rather than queued.
            if (s.outbox.size >= MAX_OUTBOX) {
                CloudLog.w(tag, "outbox full, $type dropped")
            } else {
                s.outbox.add(msg) // queued
            }
            return
        }

        if (type == "bye") {
            // An empty reason becomes "bye".
            val reason = msg.optString("reason", "bye").ifEmpty { "bye" }
            endByUser(s, reason, fromChannel = true) // server-side end + cleanup
            return
        }

        // Anything else is not relayed.
        CloudLog.d(tag, "channel message ignored: $type")
    }

    // Relay queue: messages for an unreachable peer wait for the
    // `peer_status{online:true}` or resume that comes back later.

    private fun flushOutbox(s: CloudSession) {
        // Nothing goes out while the peer cannot be reached.
        val otherSideIsAbsent = s.state.value != CloudSession.State.ACTIVE || phase != Phase.READY || !s.peerOnline || awaitingResume
        if (otherSideIsAbsent) {
            return
        }

        val sid = s.id ?: return

        // Send in order until the queue is empty or a send fails.
        while (s.outbox.isNotEmpty()) {

            val message = s.outbox.first()
            val type = message.getString("type")

            if (!send(ClientMessages.relay(type, sid, message))) {
                // Keep the message queued for the next flush.
                break
            }

            // Removed only after a successful send, so a failed send leaves the message at the
            // head for the next flush.
            s.outbox.removeAt(0)
        }
    }

    // --- end ----------------------------------------------------------------

    private fun finishSession(
        s: CloudSession,
        reason: String,
        detail: String? = null,
        notifyChannel: Boolean = true,
    ) {
        // Clears the current session only if it is this one, so finishing a stale session leaves a
        // newer one in place.
        if (_session.value === s) _session.value = null
        // A session that ends for any reason takes its unattended
        // bookkeeping with it.
        s.id?.let { unattended?.forget(it) }
        // Nothing left to resume: the grace windows close with the session.
        if (_session.value == null) {
            resumeTask?.cancel(false)
            sessionLostTask?.cancel(false)
            awaitingResume = false
        }
        // The end line is logged only when markEnded reports true.
        if (s.markEnded(reason, detail, notifyChannel)) {
            val length = if (s.activeAtMs > 0) " after ${formatDuration(clock() - s.activeAtMs)}" else ""
            sessionLog("session ${s.id ?: "-"} with ${s.peerId} ended$length: $reason${detail?.let { " ($it)" } ?: ""}")
        }
    }

    // --- ICE -----------------------------------------------------------------

    private var iceFetchedAt = 0L
    private var iceTtlMs = 3_600_000L
    private var iceWaitTask: ScheduledFuture<*>? = null
    private val iceWaiters = ArrayList<(List<IceServerSpec>) -> Unit>()

    private fun updateIce(list: List<IceServerSpec>, ttlSeconds: Int) {
        iceServers = list
        iceFetchedAt = clock()
        // The TTL has a floor of 60 s. For example, a TTL of 3 600 s triggers a refresh request at
        // 1 800 s.
        iceTtlMs = ttlSeconds.coerceAtLeast(60) * 1000L
        iceRefreshTask?.cancel(false)
        iceRefreshTask = schedule(iceTtlMs / 2) {
            if (phase == Phase.READY) send(ClientMessages.getIce())
        }
        flushIceWaiters()
    }

    /** Hand over an ICE set younger than half its lifetime when online;
     *  a refresh waits at most ICE_WAIT_MS. */
    private fun freshIce(callback: (List<IceServerSpec>) -> Unit) {
        // A cache that is half-expired while online makes callers wait for a refresh. Offline
        // callers get the cached set at once.
        if (phase == Phase.READY && clock() - iceFetchedAt >= iceTtlMs / 2) {
            iceWaiters.add(callback)
            // Only the first waiter sends get_ice and arms the timeout. Later waiters join the
            // same refresh.
            if (iceWaiters.size == 1) {
                send(ClientMessages.getIce())
                // After ICE_WAIT_MS the waiters get whatever set is cached, fresh or not.
                iceWaitTask = schedule(ICE_WAIT_MS) { flushIceWaiters() }
            }
        } else {
            callback(iceServers)
        }
    }

    private fun flushIceWaiters() {
        iceWaitTask?.cancel(false)
        // The list is copied and cleared before the callbacks run, so a callback that calls
        // freshIce again starts a new round.
        val waiters = ArrayList(iceWaiters)
        iceWaiters.clear()
        waiters.forEach { it(iceServers) }
    }

    // --- plumbing -------------------------------------------------------------

    private fun setState(s: State) {
        _state.value = s
    }

    /** Run on the signaling thread. */
    internal fun post(block: () -> Unit) {
        // After shutdown, posted work is silently dropped.
        try {
            exec.execute { guard(block) }
        } catch (_: RejectedExecutionException) {
        }
    }

    // Returns null once the executor is shut down. Callers hold the result as nullable and cancel
    // with ?..
    private fun schedule(delayMs: Long, block: () -> Unit): ScheduledFuture<*>? =
        try {
            exec.schedule({ guard(block) }, delayMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            null
        }

    // Only Exception is caught: a failing task is logged and the signaling thread keeps running.
    private fun guard(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            CloudLog.w(tag, "signaling task failed", e)
        }
    }

    private enum class Phase { NONE, AWAIT_CHALLENGE, AWAIT_READY, READY }

    private var awaitingResume = false
    private var resumeTask: ScheduledFuture<*>? = null
    private var sessionLostTask: ScheduledFuture<*>? = null

    companion object {
        const val MAX_PASSWORD_ATTEMPTS = 3

        /** Decline reason when an unattended session finds no capture. */
        private const val reasonNoCapture = "no_capture"

        /** The longest a session waits for a requested ICE refresh. */
        private const val ICE_WAIT_MS = 3_000L
        private const val PROBE_TIMEOUT_MS = 6_000L

        /** How long after reconnecting a surviving session waits for the
         *  server's `session_resume`. */
        private const val RESUME_WAIT_MS = 3_000L

        /** How long an active session survives the loss of an
         *  authenticated connection before it counts as lost. */
        private const val SESSION_LOST_WINDOW_MS = 30_000L
        /** Relay queue bound: a held-back queue must never grow
         *  without limit. */
        private const val MAX_OUTBOX = 500

        /** Compact session duration for the lifecycle log line. */
        fun formatDuration(ms: Long): String {
            // Rounded to the nearest second. For example, 59 600 ms gives "1m 00s" and 3 725 000
            // ms gives "1h 02m".
            val total = (ms.coerceAtLeast(0) + 500) / 1000
            return when {
                total < 60 -> "${total}s"
                total < 3600 -> String.format(Locale.US, "%dm %02ds", total / 60, total % 60)
                else -> String.format(Locale.US, "%dh %02dm", total / 3600, (total % 3600) / 60)
            }
        }
    }
}
