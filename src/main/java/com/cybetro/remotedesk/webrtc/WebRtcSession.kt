package com.cybetro.remotedesk.webrtc

import android.content.Context
import android.util.Log
import com.cybetro.remotedesk.stream.VideoLimits
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import org.json.JSONObject
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One WebRTC connection to a peer, over a shared [SignalingChannel].
 *
 * The host creates the offer and sends the screen; the viewer answers and
 * renders the remote video.
 *
 * Data channels are pre-negotiated with fixed ids and no DCEP, so both sides
 * create them when the session starts.
 *
 * Thread model: everything runs on [exec]. Callers post via public methods;
 * signaling and PeerConnection callbacks re-post onto [exec]. The listener is
 * invoked from [exec] — keep listener bodies short.
 */
class WebRtcSession(
    context: Context,
    val role: Role,
    private val signaling: SignalingChannel,
    private val listener: Listener,
    private val config: RtcConfig = RtcConfig(),
    /** Host only: what to capture. Required when [role] == HOST. */
    private val host: HostParams? = null,
    /** Viewer only: where to render the remote video. Required when VIEWER. */
    private val remoteSink: VideoSink? = null,
) {
    enum class Role { HOST, VIEWER }
    enum class State { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /** EGL context of the shared WebRTC environment. */
    val eglContext: EglBase.Context get() = env.eglContext

    /** Host-side capture geometry. [screenWidth]/[screenHeight] are the real
     *  display size; the encoded size follows [VideoLimits]. [rotation] is the
     *  display's current rotation. */
    class HostParams(
        val target: CaptureTarget,
        val screenWidth: Int,
        val screenHeight: Int,
        val rotation: Int = 0,
    )

    interface Listener {
        fun onStateChanged(state: State) {}
        /** Fires about once per second on both roles. */
        fun onStats(stats: RtcStats) {}
        /** An input event decoded from the viewer's input channels (host role). */
        fun onInput(message: InputMessage) {}
        /** A control JSON message that this session doesn't consume itself. */
        fun onControl(message: JSONObject) {}
        /** The host's screen or video geometry changed (viewer role). */
        fun onRemoteScreen(width: Int, height: Int, rotation: Int, videoWidth: Int, videoHeight: Int) {}
        /** Incoming file channel: raw chunk bytes. */
        fun onFileChunk(data: ByteArray) {}
        /** Incoming file channel: control JSON. */
        fun onFileControl(message: JSONObject) {}
    }

    private val app: Context = context.applicationContext
    private val env = RtcEnvironment.get(app)
    /**
     * A single thread serialises all session tasks. The plain mutable fields rely on this instead
     * of locks.
     */
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "rtc-session-${role.name.lowercase()}")
    }

    /**
     * Fixed for the life of the session. Only remoteLimits and the override change.
     */
    private val localLimits = VideoLimits.of(app)
    private var remoteLimits: VideoLimits? = null

    /** Bitrate cap in kbps requested by the viewer (null = default). Applied on
     *  the next [applyVideoFormat]. */
    private var maxKbpsOverride: Int? = null

    /** Adaptive quality (viewer side), created lazily on the first stats that
     *  carry receive data. [lastQualityLog] is the last logged step, to log
     *  transitions only. */
    private var adaptive: AdaptiveQuality? = null
    private var prevFreezes = 0L
    private var lastQualityLog = ""

    /** Viewer side: true while the host reports its encoder as
     *  bandwidth-limited ("ql" in its stats). */
    private var hostQualityLimited = false

    private var pc: PeerConnection? = null
    @Volatile private var control: DataChannel? = null
    @Volatile private var input: DataChannel? = null
    @Volatile private var inputMove: DataChannel? = null
    @Volatile private var file: DataChannel? = null
    private val sequencer = InputSequencer()

    // Host video
    private var source: VideoSource? = null
    private var helper: SurfaceTextureHelper? = null
    private var capturer: VirtualDisplayCapturer? = null
    private var transceiver: RtpTransceiver? = null
    /**
     * The viewer keeps zeros here.
     */
    private var screenW = host?.screenWidth ?: 0
    private var screenH = host?.screenHeight ?: 0
    private var rotation = host?.rotation ?: 0
    internal var offerSent = false
    private var remoteDescriptionSet = false
    private val pendingIce = ArrayList<IceCandidate>()
    private val sampler = RtcStatsSampler()
    /**
     * Wraps to 16 bits when sent, so 65535 is followed by 0.
     */
    private val moveSeq = AtomicInteger(0)
    private var statsTask: ScheduledFuture<*>? = null
    private var closed = false

    /**
     * Written on exec but readable from any thread.
     */
    @Volatile
    var state: State = State.NEW
        private set

    /** The scaled size actually being encoded (host). */
    private var videoW = 0
    private var videoH = 0

    init {
        require(!(role == Role.HOST && host == null)) { "host role needs HostParams" }
        require(!(role == Role.VIEWER && remoteSink == null)) { "viewer role needs a VideoSink" }
    }

    /**
     * The data channels and the video transceiver must exist before createOffer, or their sections
     * are missing from the first offer. The signaling listener is set before the connection so
     * early ICE candidates can be sent.
     */
    fun start() = post {
        signaling.setListener(signalingListener)
        createPeerConnection()
        createDataChannels()
        if (role == Role.HOST) {
            startVideo()
            createOffer()
        }
        setState(State.CONNECTING)
        // The stats task runs on exec itself, so pollStats needs no extra locking. The first poll
        // comes one second after start.
        statsTask = exec.scheduleWithFixedDelay({ pollStats() }, 1, 1, TimeUnit.SECONDS)
    }

    /** Host: the screen size changed (rotation). Rebuild the capture format. */
    fun updateScreen(width: Int, height: Int, rotation: Int = 0) = post {
        if (role != Role.HOST) return@post
        screenW = width
        screenH = height
        this.rotation = rotation
        applyVideoFormat()
    }

    /** Send one input event to the host (viewer role). False if the channel
     *  isn't open or the send fails. */
    fun sendInput(message: ByteArray): Boolean {
        // Move events (type 2) go on their own unordered channel; everything
        // else stays on "input" so Down/Up/Clear keep their relative order.
        val channel = if (message.firstOrNull()?.toInt() == InputProtocol.TOUCH_MOVE) inputMove else input
        // A message whose first byte is 2 counts as a move. An empty message goes to "input".
        return sendBinary(channel, message)
    }

    /** Sends a touch-move frame with a 16-bit sequence number. */
    fun sendTouchMove(timeMs: Long, pointers: List<PointerPos>): Boolean =
        sendInput(InputProtocol.touchMove(moveSeq.incrementAndGet() and 0xFFFF, timeMs, pointers))

    /** Send one control message. */
    fun sendControl(message: JSONObject): Boolean {
        val channel = control?.takeIf { it.state() == DataChannel.State.OPEN } ?: return false
        val bytes = message.toString().toByteArray(Charsets.UTF_8)
        return channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
    }

    /**
     * Ask the peer to change the video quality. Any null field leaves that axis
     * as-is on the peer. `preset` carries the user's explicit mode choice.
     */
    fun requestQuality(
        maxShort: Int? = null,
        maxFps: Int? = null,
        maxKbps: Int? = null,
        preset: String? = null,
    ): Boolean = sendControl(ControlMessages.quality(preset, maxShort, maxFps, maxKbps))

    /** File-channel control frame. Send-side backpressure is the caller's job:
     *  read [fileBufferedAmount] and wait before queueing a chunk. */
    fun sendFileControl(message: JSONObject): Boolean {
        val channel = file?.takeIf { it.state() == DataChannel.State.OPEN } ?: return false
        val bytes = message.toString().toByteArray(Charsets.UTF_8)
        return channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
    }

    /** One binary file chunk. False when the channel isn't open or the send
     *  fails. */
    fun sendFileChunk(bytes: ByteArray): Boolean {
        val channel = file?.takeIf { it.state() == DataChannel.State.OPEN } ?: return false
        return channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))
    }

    /** Bytes queued but not yet sent on the file channel — the producer's
     *  backpressure signal. */
    fun fileBufferedAmount(): Long = file?.bufferedAmount() ?: Long.MAX_VALUE

    /**
     * Reads the channel state from the caller's thread.
     */
    val isFileChannelOpen: Boolean get() = file?.state() == DataChannel.State.OPEN

    fun close(reason: String = "closed") = post { closeInternal(reason, notifyPeer = true) }

    // -------------------------------------------------------------------------
    // internals (executor-only below this line)
    // -------------------------------------------------------------------------

    private fun createPeerConnection() {
        val servers = config.iceServers.map { server ->
            PeerConnection.IceServer.builder(server.urls).apply {
                server.username?.let { setUsername(it) }
                server.credential?.let { setPassword(it) }
            }.createIceServer()
        }
        val rtc = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Max-bundle with required RTCP mux puts all media and data on one transport.
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            keyType = PeerConnection.KeyType.ECDSA
            // No CPU-overuse adaptation of the encoder.
            enableCpuOveruseDetection = false
            // relayOnly restricts candidates to TURN relays.
            iceTransportsType = if (config.relayOnly)
                PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
        }
        pc = env.factory.createPeerConnection(rtc, pcObserver)
            ?: error("createPeerConnection failed")
        // setBitrate, not just sender parameters: it sets the transport
        // bandwidth ceiling and BWE start/min.
        val cap = currentBitrateBps()
        // The start bitrate is clamped to the ceiling. For example, a 2.5 Mbps cap with an 8 Mbps
        // configured start begins at 2.5 Mbps.
        pc!!.setBitrate(config.minBitrateBps, minOf(config.startBitrateBps, cap), cap)
    }

    /** Effective limits: the lower of the local and remote value on each axis. */
    private fun limits(): VideoLimits {
        // Without a remote hello or request, only the local limits apply.
        val remote = remoteLimits ?: return localLimits
        return VideoLimits(
            maxShort = minOf(localLimits.maxShort, remote.maxShort),
            maxFps = minOf(localLimits.maxFps, remote.maxFps),
        )
    }

    private fun currentBitrateBps(): Int {
        // A viewer override wins over the limit-based default. For example, 1500 kbps becomes
        // 1_500_000 bps.
        maxKbpsOverride?.let { return it * 1000 }
        // The low-end bitrate applies when the effective short side is at or below the low-end
        // limit.
        return if (limits().maxShort <= VideoLimits.LOW_END.maxShort) LOW_END_BIT_RATE else BIT_RATE
    }

    private fun createDataChannels() {
        val p = pc ?: return
        // Ids 0 to 3 are part of the wire contract. Changing one on only one side leaves that
        // channel unmatched.
        control = openChannel(p, CHANNEL_CONTROL, id = 0, ordered = true, maxRetransmits = null)
        input = openChannel(p, CHANNEL_INPUT, id = 1, ordered = true, maxRetransmits = null)
        // Moves are unordered without retransmits: a newer move supersedes a lost one.
        inputMove = openChannel(p, CHANNEL_INPUT_MOVE, id = 2, ordered = false, maxRetransmits = 0)
        file = openChannel(p, CHANNEL_FILE, id = 3, ordered = true, maxRetransmits = null)
    }

    private fun openChannel(
        connection: PeerConnection,
        label: String,
        id: Int,
        ordered: Boolean,
        maxRetransmits: Int?,
    ): DataChannel {
        val channel = connection.createDataChannel(label, DataChannel.Init().apply {
            // Negotiated channels skip the in-band open handshake. Both peers must create the same
            // label, id and options themselves, which is why onDataChannel does nothing.
            negotiated = true
            this.id = id
            this.ordered = ordered
            // A null maxRetransmits leaves the channel fully reliable.
            maxRetransmits?.let { this.maxRetransmits = it }
        })
        channel.registerObserver(ChannelObserver(channel, label))
        return channel
    }

    private fun startVideo() {
        val p = pc ?: return
        val target = host ?: return
        // For example, a 1080x2400 screen with maxShort 720 scales by 2/3 to 720x1600, both
        // already multiples of 16.
        val (w, h) = encodeSize(screenW, screenH, limits().maxShort)
        videoW = w
        videoH = h
        CodecSupport.encoderFrameRate = limits().maxFps
        helper = SurfaceTextureHelper.create("rd-capture", env.eglContext)
        // true marks the source as screencast content.
        source = env.factory.createVideoSource(true) // isScreencast
        capturer = VirtualDisplayCapturer(target.target).also {
            it.initialize(helper!!, app, source!!.capturerObserver)
            it.startCapture(w, h, limits().maxFps)
        }
        val track = env.factory.createVideoTrack("screen", source)
        // A send-only transceiver, so codec preferences can be set on it.
        transceiver = p.addTransceiver(
            track,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("rd")),
        )
        // Codec preferences must be set before the offer is created to affect it.
        preferH264(transceiver!!)
        applySenderParameters()
    }

    /** Orders the codec preferences by [CodecSupport.offerRank] (H.264 first)
     *  while keeping every other codec in the list as fallback. */
    private fun preferH264(t: RtpTransceiver) {
        val caps = env.factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
        val sorted = caps.codecs.sortedBy { c -> CodecSupport.offerRank(c.name, c.parameters) }
        // A rejected preference list is logged with its exception instead of aborting video setup.
        val result = runCatching { t.setCodecPreferences(sorted) }
        val summary = sorted.joinToString { c ->
            c.name + (c.parameters?.get(CodecPolicy.FMTP_PROFILE_LEVEL_ID)?.let { "/$it" } ?: "")
        }
        Log.i(TAG, "codec preferences: $summary → ${result.getOrNull() ?: result.exceptionOrNull()}")
    }

    /**
     * Applies the current [limits] to the running host video: encode size,
     * encoder frame rate, capture format, sender parameters and bitrate
     * ceiling, then tells the viewer the new geometry.
     * No-op before [startVideo] or on non-host sessions.
     */
    private fun applyVideoFormat() {
        if (role != Role.HOST) return
        // Does nothing until startVideo has created the capturer, so a hello or quality request
        // that arrives earlier only updates the stored limits.
        val cap = capturer ?: return
        val limits = limits()
        val (w, h) = encodeSize(screenW, screenH, limits.maxShort)
        videoW = w
        videoH = h
        CodecSupport.encoderFrameRate = limits.maxFps
        cap.changeCaptureFormat(w, h, limits.maxFps)
        applySenderParameters()
        val maxBps = currentBitrateBps()
        // A null start bitrate only moves the min and max, leaving the current bandwidth estimate
        // in place.
        pc?.setBitrate(config.minBitrateBps, null, maxBps)
        // Sends both the real screen size and the aligned encode size, so the viewer can map
        // coordinates between them.
        sendControl(ControlMessages.screen(screenW, screenH, rotation, w, h))
        Log.i(TAG, "video ${w}x$h @${limits.maxFps} max ${maxBps / 1000} kbps " +
            "(local $localLimits, remote $remoteLimits)")
    }

    /** Bitrate and fps ceilings on the sender's encodings, with
     *  MAINTAIN_RESOLUTION degradation. */
    private fun applySenderParameters() {
        val sender = transceiver?.sender ?: return
        // The parameters are a copy. The changes only take effect through setParameters below.
        val params = sender.parameters
        // Under pressure, drop frames rather than resolution.
        params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
        // Every encoding gets the same ceilings.
        for (encoding in params.encodings) {
            encoding.maxBitrateBps = currentBitrateBps()
            encoding.maxFramerate = limits().maxFps
        }
        if (!sender.setParameters(params)) Log.w(TAG, "setParameters rejected")
    }

    private fun createOffer() {
        val p = pc ?: return
        p.createOffer(object : SdpAdapter("createOffer") {
            override fun onCreateSuccess(desc: SessionDescription) = post {
                p.setLocalDescription(object : SdpAdapter("setLocal(offer)") {
                    override fun onSetSuccess() = post {
                        // offerSent is set only once the local offer is applied. Until then,
                        // onRenegotiationNeeded will not start a second offer.
                        offerSent = true
                        signaling.send(JSONObject().put("type", "offer").put("sdp", desc.description))
                    }
                }, desc)
            }
        }, MediaConstraints())
    }

    private fun onRemoteOffer(sdp: String) {
        val p = pc ?: return
        p.setRemoteDescription(object : SdpAdapter("setRemote(offer)") {
            override fun onSetSuccess() = post {
                remoteDescriptionSet = true
                logPlayoutDelay(sdp)
                drainIce()
                p.createAnswer(object : SdpAdapter("createAnswer") {
                    override fun onCreateSuccess(desc: SessionDescription) = post {
                        p.setLocalDescription(object : SdpAdapter("setLocal(answer)") {
                            override fun onSetSuccess() = post {
                                signaling.send(JSONObject().put("type", "answer").put("sdp", desc.description))
                            }
                        }, desc)
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    private fun onRemoteAnswer(sdp: String) {
        val p = pc ?: return
        p.setRemoteDescription(
            object : SdpAdapter("setRemote(answer)") {
                override fun onSetSuccess() = post {
                    remoteDescriptionSet = true
                    logPlayoutDelay(sdp)
                    drainIce()
                }
            },
            SessionDescription(SessionDescription.Type.ANSWER, sdp),
        )
    }

    /** Logs whether the remote SDP carries the playout-delay extension, and
     *  the codecs of its video section. */
    private fun logPlayoutDelay(remoteSdp: String) {
        val negotiated = remoteSdp.lineSequence().find { it.contains("playout-delay") }
        Log.i(TAG, "playout-delay extension ${negotiated?.let { "negotiated: $it" }
            ?: "NOT in remote SDP (receiver trial still forces 0/0)"}")
        // Takes the text from the first "m=video" up to "m=application". The result is empty when
        // there is no video section.
        val section = remoteSdp.substringAfter("m=video", "").substringBefore("m=application")
        val video = Regex("a=rtpmap:\\d+ ([^/\\r\\n]+)").findAll(section)
            .map { it.groupValues[1] }.distinct().toList()
        Log.i(TAG, "remote video codecs: $video")
    }

    private fun onRemoteIce(msg: JSONObject) {
        // Missing fields become "" or 0 rather than throwing.
        val candidate = IceCandidate(
            msg.optString("sdpMid"),
            msg.optInt("sdpMLineIndex"),
            msg.optString("candidate"),
        )
        // Candidates received before the remote description is applied are held back and added by
        // drainIce.
        if (remoteDescriptionSet) pc?.addIceCandidate(candidate) else pendingIce.add(candidate)
    }

    private fun drainIce() {
        // Runs only after remoteDescriptionSet is true, so later candidates bypass the queue.
        for (candidate in pendingIce) pc?.addIceCandidate(candidate)
        pendingIce.clear()
    }

    // ---- DataChannel ---------------------------------------------------------

    /**
     * "control" just opened: send hello with the local limits. The host also
     * announces its current screen and video geometry.
     */
    private fun onControlOpen() {
        // Hello carries the local limits, not the effective min of both sides.
        val l = localLimits
        sendControl(
            ControlMessages.hello(
                role = role.name.lowercase(), maxShort = l.maxShort, maxFps = l.maxFps,
                appVersion = "0.2.0",
            ),
        )
        if (role == Role.HOST) {
            sendControl(ControlMessages.screen(screenW, screenH, rotation, videoW, videoH))
        }
    }

    private fun onControlMessage(json: JSONObject) {
        when (json.optString("t")) {
            ControlMessages.HELLO -> {
                // The host takes the viewer's declared limits into account.
                Log.i(TAG, "peer hello $json")
                if (role == Role.HOST) {
                    // Hellos with a missing or non-positive limit are ignored, and any earlier
                    // remote limits stay.
                    val rMax = json.optInt("maxShort", 0)
                    val rFps = json.optInt("maxFps", 0)
                    if (rMax > 0 && rFps > 0) {
                        remoteLimits = VideoLimits(rMax, rFps)
                        applyVideoFormat() // applyVideoFormat logs the effective cap
                    }
                }
                if (role == Role.VIEWER) listener.onControl(json)
            }

            ControlMessages.SCREEN -> {
                if (role == Role.VIEWER) {
                    listener.onRemoteScreen(
                        json.optInt("w"), json.optInt("h"), json.optInt("rot"),
                        json.optInt("vw"), json.optInt("vh"),
                    )
                }
            }

            ControlMessages.BYE -> closeInternal("peer: ${json.optString("reason")}", notifyPeer = false)

            ControlMessages.PING -> sendControl(ControlMessages.pong(json.optLong("c"), System.nanoTime() / 1000))

            // Viewer → host: the requested quality. Any subset may be missing;
            // missing axes keep their previous value.
            ControlMessages.QUALITY -> {
                if (role == Role.HOST) {
                    // Missing, zero or negative values become null and keep that axis unchanged.
                    val requestedShort = json.optInt("maxShort", 0).takeIf { it > 0 }
                    val requestedFps = json.optInt("maxFps", 0).takeIf { it > 0 }
                    // With no earlier hello or request, the missing axes fall back to the local
                    // limits.
                    val previous = remoteLimits ?: localLimits
                    remoteLimits = VideoLimits(
                        maxShort = requestedShort ?: previous.maxShort,
                        maxFps = requestedFps ?: previous.maxFps,
                    )
                    // A missing maxKbps keeps the previous override.
                    json.optInt("maxKbps", 0).takeIf { it > 0 }?.let { maxKbpsOverride = it }
                    // Applied even when nothing changed, which re-sends the screen message.
                    applyVideoFormat()
                }
            }

            ControlMessages.STATS -> {
                // Viewer: remember whether the host's encoder is bandwidth-limited,
                // for adaptQuality.
                if (role == Role.VIEWER) {
                    // Any other value, or a missing "ql", counts as not limited.
                    hostQualityLimited = json.optString("ql") == "bandwidth"
                }
                // Stats are still forwarded to the listener in both roles.
                listener.onControl(json)
            }

            else -> listener.onControl(json)
        }
    }

    private fun pollStats() {
        val p = pc ?: return
        // Checked again inside the callback, because getStats can complete after close.
        if (closed) return
        p.getStats { report ->
            post {
                if (closed) return@post
                val sample = sampler.sample(report)
                listener.onStats(sample)
                // The host only reports when an outbound fps was sampled.
                if (role == Role.HOST && sample.outFps != null) {
                    sendControl(hostStatsMessage(sample))
                }
                if (role == Role.VIEWER) adaptQuality(sample)
            }
        }
    }

    /**
     * Viewer-side adaptive quality: feeds each stats sample to [AdaptiveQuality]
     * and sends the resulting step to the host as a quality request.
     */
    private fun adaptQuality(sample: RtcStats) {
        // Samples without receive-side data neither create the ladder nor step it.
        if (sample.inFps == null && sample.decodeMs == null && sample.framesDecodedTotal == null) return
        // The ladder's ceiling is fixed when it is first created.
        val adaptive = adaptive ?: AdaptiveQuality(ceilingStep())
            .also { adaptive = it; Log.i(TAG, "adaptive quality ladder: ${it.ladder}") }

        val freezes = sample.freezeCountTotal
        // The freeze counter is cumulative, so only the increase since the last sample is passed
        // on. For example, a previous total of 3 and a new total of 5 give 2. A missing total
        // counts as 0 and keeps the old baseline. A total that went down is clamped to 0.
        val freezeDelta = ((freezes ?: prevFreezes) - prevFreezes).toInt().coerceAtLeast(0)
        prevFreezes = freezes ?: prevFreezes

        // A null step means no request is sent this round. framesDropped is passed through as is,
        // with negatives clamped to 0.
        val step = adaptive.onSample(
            AdaptiveQuality.Sample(
                decodeMs = sample.decodeMs,
                dropDelta = (sample.framesDropped ?: 0).coerceAtLeast(0),
                freezeDelta = freezeDelta,
                rttMs = sample.rttMs,
                hostQualityLimited = hostQualityLimited,
            ),
        ) ?: return

        val label = "${step.maxShort}p@${step.maxFps} ${step.maxKbps}kbps"
        // Only changes are logged, but every step is sent.
        if (label != lastQualityLog) {
            Log.i(TAG, "adaptive quality → $label")
            lastQualityLog = label
        }
        // Absolute values on every step; the host takes maxKbps as its bitrate override.
        sendControl(ControlMessages.quality(null, step.maxShort, step.maxFps, step.maxKbps))
    }

    /** The ladder's top: the local limits at the default bitrate. */
    private fun ceilingStep(): QualityStep {
        // Same threshold as currentBitrateBps, but on the local limits only and ignoring any
        // override.
        val kbps = (if (localLimits.maxShort <= VideoLimits.LOW_END.maxShort) LOW_END_BIT_RATE else BIT_RATE) / 1000
        return QualityStep(localLimits.maxShort, localLimits.maxFps, kbps)
    }

    private fun hostStatsMessage(sample: RtcStats): JSONObject = JSONObject().apply {
        put("t", ControlMessages.STATS)
        sample.outFps?.let { put("fps", it) }
        sample.outKbps?.let { put("kbps", it) }
        // Rounds to one decimal place. For example, 12.345 ms becomes 123.45, then 123, then 12.3.
        sample.encodeMs?.let { put("encMs", ((it * 10).roundToInt()) / 10.0) }
        sample.encoderImplementation?.let { put("enc", it) }
        sample.powerEfficientEncoder?.let { put("hw", it) }
        sample.qualityLimitationReason?.let { put("ql", it) }
        sample.targetKbps?.let { put("targetKbps", it) }
        capturer?.let { put("capDropped", it.framesDropped) }
    }

    private fun closeInternal(reason: String, notifyPeer: Boolean) {
        // closeInternal is idempotent. Bye, close and peer-loss paths can all reach it.
        if (closed) return
        closed = true
        Log.i(TAG, "closing: $reason")
        // The poll task runs on this same thread, so no interrupt is needed.
        statsTask?.cancel(false)
        // Bye goes on both paths, before signaling is closed below, so the peer hears it whichever
        // path is still up.
        if (notifyPeer) {
            sendControl(ControlMessages.bye(reason))
            signaling.send(JSONObject().put("type", "bye").put("reason", reason))
        }
        // The listener is cleared before close so signaling callbacks stop arriving.
        signaling.setListener(null)
        signaling.close()

        // Stop the capturer first, then tear down channels and the connection.
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        // Observers are removed before close, so closing does not trigger onControlOpen or message
        // handling.
        // The fields are cleared first, so callers on other threads stop reaching the channels
        // before they are disposed.
        val channels = listOfNotNull(control, input, inputMove, file)
        control = null; input = null; inputMove = null; file = null
        channels.forEach { channel ->
            runCatching { channel.unregisterObserver() }
            runCatching { channel.close() }
            runCatching { channel.dispose() }
        }
        // The connection is disposed before the source and helper that feed its track.
        runCatching { pc?.dispose() }
        pc = null
        runCatching { source?.dispose() }
        runCatching { helper?.dispose() }
        source = null; helper = null; capturer = null

        // CLOSED is reported while the executor still runs. After shutdown, queued tasks finish
        // and new posts are dropped.
        setState(State.CLOSED)
        exec.shutdown()
    }

    private fun setState(newState: State) {
        // CLOSED is terminal, and repeating the current state does not notify the listener.
        if (state == newState || state == State.CLOSED) return
        state = newState
        listener.onStateChanged(newState)
    }

    /**
     * All session state is touched only from exec. Task exceptions are logged here instead of
     * being lost in the executor.
     */
    internal fun post(block: () -> Unit) {
        try {
            exec.execute {
                try { block() } catch (e: Exception) { Log.e(TAG, "session task failed", e) }
            }
        } catch (_: RejectedExecutionException) {
            // Late callback after close(); dropping it is correct.
        }
    }

    private fun sendBinary(channel: DataChannel?, bytes: ByteArray): Boolean {
        val c = channel ?: return false
        if (c.state() != DataChannel.State.OPEN) return false
        return c.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))
    }

    // -------------------------------------------------------------------------
    // Callback adapters
    // -------------------------------------------------------------------------

    private val signalingListener = object : SignalingChannel.Listener {
        override fun onMessage(message: JSONObject) = post {
            when (message.optString("type")) {
                "offer" -> if (role == Role.VIEWER) onRemoteOffer(message.getString("sdp"))
                "answer" -> if (role == Role.HOST) onRemoteAnswer(message.getString("sdp"))
                "ice" -> onRemoteIce(message)
                "bye" -> closeInternal("peer: ${message.optString("reason")}", notifyPeer = false)
                else -> Log.d(TAG, "signaling message ignored: ${message.optString("type")}")
            }
        }

        override fun onClosed(reason: String?) = post {
            Log.i(TAG, "signaling closed: $reason")
            // Once connected, the session keeps running without signaling.
            if (state != State.CONNECTED) closeInternal("signaling closed: $reason", notifyPeer = false)
        }
    }

    private val pcObserver = object : PeerConnection.Observer {
        // Sent straight from the WebRTC callback thread, without posting to exec.
        override fun onIceCandidate(candidate: IceCandidate) {
            signaling.send(
                JSONObject()
                    .put("type", "ice")
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex),
            )
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = post {
            Log.i(TAG, "connection $newState")
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> setState(State.CONNECTED)
                PeerConnection.PeerConnectionState.DISCONNECTED -> setState(State.DISCONNECTED)
                PeerConnection.PeerConnectionState.FAILED -> {
                    setState(State.FAILED)
                    // Only the host, as the offerer, restarts ICE. The resulting renegotiation
                    // sends a new offer through onRenegotiationNeeded.
                    if (role == Role.HOST) pc?.restartIce()
                }
                else -> Unit
            }
        }

        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
            Log.i(TAG, "path: ${event.local?.sdp} ⇄ ${event.remote?.sdp} (${event.reason})")
        }

        // Host only: renegotiate once the first offer went out and signaling is stable.
        override fun onRenegotiationNeeded() = post {
            // Skipped before the first offer, since start already sent one. It is also skipped
            // mid-exchange, when signaling is not STABLE.
            val p = pc ?: return@post
            if (
                role == Role.HOST &&
                offerSent &&
                p.signalingState() == PeerConnection.SignalingState.STABLE
            ) {
                createOffer()
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            // Only video tracks are handled, and only the viewer attaches its sink.
            val track = transceiver.receiver?.track() as? VideoTrack ?: return
            if (role == Role.VIEWER) remoteSink?.let { track.addSink(it) }
        }

        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
    }

    /**
     * Failures are only logged. The session stays in its current state, with no retry.
     */
    private open class SdpAdapter(private val what: String) : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) { Log.e(TAG, "$what failed: $error") }
        override fun onSetFailure(error: String) { Log.e(TAG, "$what failed: $error") }
    }

    private inner class ChannelObserver(
        private val channel: DataChannel,
        private val label: String,
    ) : DataChannel.Observer {
        override fun onBufferedAmountChange(previousAmount: Long) = Unit

        override fun onStateChange() {
            val state = channel.state()
            Log.i(TAG, "channel $label $state")
            // "control" opening is the readiness signal: both sides send hello.
            if (label == CHANNEL_CONTROL && state == DataChannel.State.OPEN) {
                // The open is posted so hello is sent on exec.
                post { onControlOpen() }
            }
        }

        override fun onMessage(buffer: DataChannel.Buffer) {
            if (label == CHANNEL_FILE) {
                // Copy the payload out of the buffer before posting.
                val payload = ByteArray(buffer.data.remaining())
                buffer.data.get(payload)
                // Binary frames are file chunks and text frames are file-control JSON. Malformed
                // JSON is dropped.
                if (buffer.binary) post { listener.onFileChunk(payload) }
                else runCatching { JSONObject(String(payload, Charsets.UTF_8)) }
                    .getOrNull()?.let { post { listener.onFileControl(it) } }
                return
            }
            if (label == CHANNEL_CONTROL) {
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                // Malformed control JSON is dropped without notice.
                val json = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
                    ?: return
                post { onControlMessage(json) }
            } else if (role == Role.HOST && buffer.binary) {
                // Host input is decoded here on the data channel's callback thread, not posted to
                // exec. So onInput reaches the listener off the session thread. Text frames, and
                // any input on the viewer, are dropped.
                val message = InputProtocol.decode(buffer.data) ?: return
                // The sequencer is shared by the "input" and "input-move" observers, so access to
                // it is serialised on its own monitor. A null result from accept drops the
                // message.
                val accepted = synchronized(sequencer) { sequencer.accept(message) } ?: return
                listener.onInput(accepted)
            }
        }
    }

    companion object {
        private const val TAG = "WebRtcSession"

        const val CHANNEL_CONTROL = "control"
        const val CHANNEL_INPUT = "input"
        const val CHANNEL_INPUT_MOVE = "input-move"
        const val CHANNEL_FILE = "file"

        /** Capture-and-encode size for the given short-side limit. Never
         *  upscales. Both axes stay multiples of 16, at least 16. */
        fun encodeSize(screenW: Int, screenH: Int, maxShort: Int): Pair<Int, Int> {
            val shortSide = minOf(screenW, screenH)
            // A zero or negative side returns 0x0, skipping the 16-pixel minimum.
            if (shortSide <= 0) return 0 to 0
            val scale = if (shortSide > maxShort) maxShort.toDouble() / shortSide else 1.0
            return align(screenW * scale) to align(screenH * scale)
        }

        private const val ALIGNMENT = 16

        /**
         * Rounds to the nearest multiple, so 1010 becomes 1008 and 1020 becomes 1024. Values under
         * 8 become 16.
         */
        private fun align(value: Double): Int =
            maxOf(ALIGNMENT, (value / ALIGNMENT).roundToInt() * ALIGNMENT)

        /** Default maximum video bitrate, in bps. */
        const val BIT_RATE = 6_000_000

        /** Maximum video bitrate, in bps, when the short side is at or below
         *  [VideoLimits.LOW_END]. */
        const val LOW_END_BIT_RATE = 2_500_000
    }
}
