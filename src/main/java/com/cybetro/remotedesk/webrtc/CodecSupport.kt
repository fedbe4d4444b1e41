/*
 * Lists the device's H.264 codecs through MediaCodecList, classifies each as hardware or software,
 * and supplies libwebrtc format tuners that adjust a MediaFormat before configure. The encoder and
 * decoder lists are built lazily once and sorted hardware first. The first entry of each list
 * drives the Constrained High offer decision, which compares the codec's profile/level table with
 * a session level derived from device limits. The encoder tuner is called with rising attempt
 * numbers: attempt 0 builds the plan ladder from CodecPolicy, and each attempt applies the
 * matching plan until none is left and null is returned. After configure, frame, QP and
 * sync-request callbacks feed an EncoderOutputMonitor whose events are logged, and an encoder that
 * ignores a keyframe request while intra refresh is active joins a shared block set that later
 * plan builds consult.
 */
package com.cybetro.remotedesk.webrtc

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import com.cybetro.remotedesk.stream.VideoLimits
import com.cybetro.remotedesk.viewer.VideoDecoder
import org.webrtc.ContextUtils
import org.webrtc.RdCodecBridge
import java.util.Collections
import java.util.HashSet

/**
 * H.264 encoder / decoder probing and MediaFormat tuning for libwebrtc's codec factories.
 *
 *   - [h264Encoders] lists the usable encoders, hardware first; [encoderTuner] walks
 *     the attempt ladder built by [CodecPolicy.encoderPlans] and logs what the codec
 *     reports back.
 *   - [h264Decoders] lists the usable decoders, hardware first; [decoderTuner] applies
 *     a low-latency format.
 *
 * Only the video/avc MIME is considered.
 */
object CodecSupport {

    private const val TAG = "RtcCodecs"
    const val MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC // "video/avc"
    const val H264 = "H264"

    /** SDP fmtp parameters for H.264 Constrained High. */
    val H264_CONSTRAINED_HIGH: Map<String, String> = mapOf(
        "level-asymmetry-allowed" to "1",
        CodecPolicy.FMTP_PACKETIZATION_MODE to "1",
        CodecPolicy.FMTP_PROFILE_LEVEL_ID to "640c1f",
    )

    /** SDP fmtp parameters for H.264 Constrained Baseline. */
    val H264_CONSTRAINED_BASELINE: Map<String, String> = mapOf(
        "level-asymmetry-allowed" to "1",
        CodecPolicy.FMTP_PACKETIZATION_MODE to "1",
        CodecPolicy.FMTP_PROFILE_LEVEL_ID to "42e01f",
    )

    /** Diagnostic knobs (h264, intraRefresh, intraRefreshSec); none are set. */
    private val overrides: Map<String, String> by lazy { emptyMap() }

    /**
     * Parsed once on first access and lowercased, so "ON" or "True" also enable it; a missing key
     * gives null, which is not in the set, so intra refresh stays off.
     */
    private val intraRefreshEnabled: Boolean by lazy {
        overrides["intraRefresh"]?.lowercase() in setOf("1", "on", "true")
    }

    /** Frame rate handed to the encoder plans. */
    @Volatile
    var encoderFrameRate: Int = 0

    /**
     * Name prefixes of software codecs, used to classify codecs before API 29
     * (see [isHardware]).
     */
    private val SOFTWARE_PREFIXES = listOf(
        "OMX.google.", "c2.android.", "OMX.SEC.", "OMX.ffmpeg.", "c2.ffmpeg.",
    )

    /** Whether [info] is a hardware codec; decided by name prefix before API 29. */
    fun isHardware(info: MediaCodecInfo): Boolean {
        // From API 29 the platform flags decide: a codec is hardware only when it is accelerated
        // and not software-only, so a codec with neither flag set counts as software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated && !info.isSoftwareOnly
        }
        // Before API 29, any name that matches none of the prefixes (case-insensitive) is treated
        // as hardware, so an unlisted software codec would be classed as hardware.
        return SOFTWARE_PREFIXES.none { info.name.startsWith(it, ignoreCase = true) }
    }

    /** H.264 encoders, hardware first, each with its preferred surface color format. */
    val h264Encoders: List<EncoderChoice> by lazy {
        // A codec is dropped when the bridge returns null or throws for the surface color format,
        // but a failed YUV lookup only leaves yuvColorFormat null; sortedBy is stable, so
        // MediaCodecList order is kept within the hardware and software groups.
        codecs(encoder = true).mapNotNull { info ->
            val surface = runCatching { RdCodecBridge.encoderSurfaceColorFormat(info, MIME_AVC) }
                .getOrNull() ?: return@mapNotNull null
            val yuv = runCatching { RdCodecBridge.encoderYuvColorFormat(info, MIME_AVC) }.getOrNull()
            EncoderChoice(info, surface, yuv)
        }.sortedBy { if (it.hardware) 0 else 1 }.also {
            Log.i(TAG, "H.264 encoders: ${it.joinToString { c -> "${c.name}(hw=${c.hardware})" }}")
        }
    }

    /** H.264 decoders, hardware first, each with a color format (YUV420 flexible if unknown). */
    val h264Decoders: List<DecoderChoice> by lazy {
        // No decoder is dropped here: a null or failed color-format lookup falls back to
        // COLOR_FormatYUV420Flexible, and the same stable hardware-first sort applies.
        codecs(encoder = false).map { info ->
            val color = runCatching { RdCodecBridge.decoderColorFormat(info, MIME_AVC) }
                .getOrNull() ?: MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
            DecoderChoice(info, color)
        }.sortedBy { if (it.hardware) 0 else 1 }.also {
            Log.i(TAG, "H.264 decoders: ${it.joinToString { c -> "${c.name}(hw=${c.hardware})" }}")
        }
    }

    // ---- Constrained High decisions ----

    /**
     * Device performance tier; without an application context it falls back to
     * the ABI (32-bit only → low end).
     */
    private val deviceLimits: VideoLimits by lazy {
        // Falls back in two steps: a missing context or a throwing VideoLimits.of uses the ABI
        // check, where a device listing no 64-bit ABIs gets LOW_END and any other gets HIGH.
        val ctx = runCatching { ContextUtils.getApplicationContext() }.getOrNull()
        (ctx?.let { runCatching { VideoLimits.of(it) }.getOrNull() }
            ?: if (Build.SUPPORTED_64_BIT_ABIS.isEmpty()) VideoLimits.LOW_END else VideoLimits.HIGH)
    }

    /** Preference rank of a codec in the offer, as decided by [CodecPolicy.offerRank]. */
    fun offerRank(name: String, params: Map<String, String?>?): Int {
        // Pure delegate; the ranking rules live in CodecPolicy.
        return CodecPolicy.offerRank(name, params)
    }

    /** Whether Constrained High is offered for sending, judged on the first encoder. */
    val encoderConstrainedHigh: CodecPolicy.Decision by lazy {
        // An empty encoder list passes a null codec, so the decision is made against an empty
        // profile/level list; the result is computed once per process and logged with its reason.
        val codec = h264Encoders.firstOrNull()
        chpDecision(encoder = true, codec = codec?.info).also {
            Log.i(TAG, "H.264 Constrained High send: ${if (it.offer) "offered" else "not offered"} (${it.reason}; limits $deviceLimits)")
        }
    }

    /**
     * Receive-side counterpart, judged on the preferred (first) decoder and computed once on first
     * read.
     */
    val decoderConstrainedHigh: CodecPolicy.Decision by lazy {
        val codec = h264Decoders.firstOrNull()
        chpDecision(encoder = false, codec = codec?.info).also {
            Log.i(TAG, "H.264 Constrained High receive: ${if (it.offer) "offered" else "not offered"} (${it.reason}; limits $deviceLimits)")
        }
    }

    /**
     * Decoder tuner: one low-latency attempt; if the codec rejects it,
     * libwebrtc's plain format is used.
     */
    val decoderTuner: RdCodecBridge.FormatTuner = object : RdCodecBridge.FormatTuner {
        // Only attempt 0 yields a tuned format, labelled "full"; any later attempt returns null,
        // which per the class comment leaves libwebrtc's plain format.
        override fun tune(format: MediaFormat, info: MediaCodecInfo, encoder: Boolean, attempt: Int): String? {
            if (attempt > 0) return null // always take the one full config
            format.tuneDecoder(info)
            Log.i(TAG, "tuned decoder ${info.name}: $format")
            return "full"
        }
        override fun onTunedFormatRejected(codecName: String, encoder: Boolean, label: String, error: Exception) {
            Log.w(TAG, "$codecName rejected the low-latency decoder format, using libwebrtc's plain one: $error")
        }
        override fun onConfigured(codecName: String, encoder: Boolean, label: String, outputFormat: MediaFormat?) {
            Log.i(TAG, "decoder $codecName configured [$label]")
        }
        // Frame, sync and QP callbacks do nothing for decoders; output monitoring lives only in
        // EncoderTuner.
        override fun onEncodedFrame(codecName: String, bytes: Int, keyFrame: Boolean) {}
        override fun onSyncFrameRequested(codecName: String) {}
        override fun onEncodedQp(codecName: String, qp: Int) {}
    }

    // ---- Encoder plan builder (the ladder itself lives in CodecPolicy) ----

    private class EncoderTuner(private val params: Map<String, String?>?) : RdCodecBridge.FormatTuner {
        @Volatile private var plans: List<CodecPolicy.Plan> = emptyList()
        /**
         * One monitor per tuner, reset at each configure so its counters cover a single encode
         * session.
         */
        private val monitor = EncoderOutputMonitor()
        /**
         * Set in onConfigured and read when the monitor reports an ignored sync request.
         */
        @Volatile private var intraRefreshActive = false

        /**
         * Attempt 0 always rebuilds the ladder from the format libwebrtc supplies, and attempt n
         * applies plans[n]; with three plans, attempts 0 to 2 apply them and attempt 3 returns
         * null.
         */
        override fun tune(format: MediaFormat, info: MediaCodecInfo, encoder: Boolean, attempt: Int): String? {
            if (attempt == 0) plans = buildPlans(format, info)
            val plan = plans.getOrNull(attempt) ?: return null
            // Apply this attempt's keys on top of libwebrtc's format.
            plan.keys.forEach { (key, value) ->
                when (value) {
                    is Float, is Double -> format.setFloat(key, value.toFloat())
                    else -> format.setInteger(key, value.toInt())
                }
            }
            Log.i(TAG, "encoder ${info.name} try [${plan.label}] sdp=${sdpLabel()}: ${plan.summary} → $format")
            return plan.label
        }

        /**
         * Each capability query is wrapped in runCatching, so a codec that throws is treated as
         * lacking profile levels, CBR, VBR or intra refresh instead of failing the attempt; the
         * MIME defaults to video/avc when the format has none.
         */
        private fun buildPlans(format: MediaFormat, info: MediaCodecInfo): List<CodecPolicy.Plan> {
            val mime = format.getString(MediaFormat.KEY_MIME) ?: MIME_AVC
            val isAvc = mime.equals(MIME_AVC, ignoreCase = true)
            val caps = runCatching { info.getCapabilitiesForType(mime) }.getOrNull()
            val encoderCapabilities = caps?.encoderCapabilities
            val encoderCaps = CodecPolicy.EncoderCaps(
                api = Build.VERSION.SDK_INT,
                profileLevels = caps?.profileLevels
                    ?.map { CodecPolicy.ProfileLevel(it.profile, it.level) } ?: emptyList(),
                cbr = runCatching {
                    encoderCapabilities != null && encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                }.getOrNull() == true,
                vbr = runCatching {
                    encoderCapabilities != null && encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                }.getOrNull() == true,
                intraRefresh = runCatching {
                    caps != null &&
                        caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_IntraRefresh)
                }.getOrNull() == true,
            )
            // Width and height default to 0 when the format lacks them; the SDP profile is parsed
            // only for AVC, and intra refresh is requested only if globally enabled and not
            // blocked for this codec name earlier in the process.
            return CodecPolicy.encoderPlans(
                CodecPolicy.EncoderRequest(
                    avc = isAvc,
                    sdpProfile = if (isAvc) CodecPolicy.h264Profile(params) else null,
                    width = runCatching { format.getInteger(MediaFormat.KEY_WIDTH) }.getOrDefault(0),
                    height = runCatching { format.getInteger(MediaFormat.KEY_HEIGHT) }.getOrDefault(0),
                    fps = encoderFrameRate,
                    intraRefreshEnabled = intraRefreshEnabled && info.name !in intraRefreshBlocked,
                    intraRefreshSeconds = intraRefreshSeconds,
                ),
                encoderCaps,
            )
        }

        /**
         * Produces the raw profile-level-id, or "-" when absent, followed by CodecPolicy's parsed
         * profile in parentheses, or "?" when it cannot be parsed.
         */
        private fun sdpLabel(): String {
            val profile = CodecPolicy.h264Profile(params)
            val hex = params?.get(CodecPolicy.FMTP_PROFILE_LEVEL_ID) ?: "-"
            return "$hex(${profile ?: "?"})"
        }

        /**
         * Logging only; the next tune call, with a higher attempt number, applies the following
         * plan.
         */
        override fun onTunedFormatRejected(codecName: String, encoder: Boolean, label: String, error: Exception) {
            Log.w(TAG, "encoder $codecName rejected [$label], trying the next attempt: $error")
        }

        override fun onConfigured(codecName: String, encoder: Boolean, label: String, outputFormat: MediaFormat?) {
            monitor.reset() // counters are per encode session, not per app process
            // Intra refresh counts as active only if the configured plan carried its period key.
            val configuredPlan = plans.find { it.label == label }
            // The label returned by tune names the plan that configured; find takes the first plan
            // with that label, and if none matches, intra refresh counts as inactive.
            intraRefreshActive = configuredPlan?.keys?.containsKey(CodecPolicy.KEY_INTRA_REFRESH_PERIOD) == true
            Log.i(TAG, "encoder $codecName configured [$label]: ${describeOutput(outputFormat)}")
        }

        override fun onSyncFrameRequested(codecName: String) {
            // A monotonic nanoTime timestamp lets the monitor measure how long the requested
            // keyframe takes to appear.
            monitor.onSyncRequested(System.nanoTime())
        }

        override fun onEncodedQp(codecName: String, qp: Int) {
            monitor.onQp(qp)
        }

        override fun onEncodedFrame(codecName: String, bytes: Int, keyFrame: Boolean) {
            // One frame can yield zero or more events, and they are logged in the order the
            // monitor returns them.
            val events = monitor.onFrame(bytes, keyFrame, System.nanoTime())
            for (event in events) when (event) {
                is EncoderOutputMonitor.KeyFrame -> {
                    if (event.requested)
                        Log.i(TAG, "keyframe $codecName: requested, came ${event.framesAfterRequest} frames / " +
                            "${event.msAfterRequest} ms later, ${event.bytes} bytes")
                    else
                        Log.w(TAG, "keyframe $codecName: NOT requested (periodic or encoder-decided), ${event.bytes} bytes")
                }
                is EncoderOutputMonitor.SyncRequestIgnored -> {
                    Log.w(TAG, "keyframe $codecName: request NOT honoured, ${event.frames} frames / " +
                        "${event.msAfterRequest} ms without one (intraRefresh=$intraRefreshActive)")
                    // add returns true only when the name is new, so the warning appears once per
                    // codec; the block takes effect at the next buildPlans, and the running
                    // session keeps its plan.
                    if (intraRefreshActive && intraRefreshBlocked.add(codecName))
                        Log.w(TAG, "intra refresh disabled for $codecName from its next configure")
                }
                is EncoderOutputMonitor.Window ->
                    Log.i(TAG, "encoder out $codecName %.1fs: %.1f fps, %d kbps, %d keyframes, avg QP %s".format(
                        event.seconds, event.frames / event.seconds, event.kbps, event.keyFrames,
                        event.avgQp?.let { "%.1f".format(it) } ?: "n/a"))
            }
        }
    }

    /** Encoders that ignored a keyframe request while intra refresh was on. */
    private val intraRefreshBlocked: MutableSet<String> =
        Collections.synchronizedSet(HashSet())

    // ---- Decisions ----

    fun encoderTuner(params: Map<String, String?>?): RdCodecBridge.FormatTuner = EncoderTuner(params)

    private fun describeOutput(f: MediaFormat?): String {
        if (f == null) return "output format n/a"
        // Reads [key] as int, float or long, whichever way the codec stored it.
        fun num(key: String): Number? {
            // An absent key gives null, which the caller prints as "?".
            if (!f.containsKey(key)) return null
            // MediaFormat's typed getters throw when the stored type differs, so int, then float,
            // then long are tried in turn.
            return runCatching { f.getInteger(key) }.getOrElse {
                runCatching { f.getFloat(key) }.getOrElse {
                    runCatching { f.getLong(key) }.getOrNull()
                }
            }
        }
        // A mode outside the four named constants is printed as its raw number, and a missing mode
        // prints "?".
        val mode = num(CodecPolicy.KEY_BITRATE_MODE)?.toInt()
        return "profile=${num(MediaFormat.KEY_PROFILE)?.toInt()?.let(CodecPolicy::profileName) ?: "?"} " +
            "level=${num(MediaFormat.KEY_LEVEL)?.toInt()?.let(CodecPolicy::levelName) ?: "?"} " +
            "bitrate-mode=" + when (mode) {
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR -> "CBR"
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR -> "VBR"
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ -> "CQ"
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD -> "CBR_FD"
                null -> "?"
                else -> num(CodecPolicy.KEY_BITRATE_MODE).toString()
            } + " " +
            "intra-refresh-period=${num(CodecPolicy.KEY_INTRA_REFRESH_PERIOD) ?: "?"} " +
            "max-bframes=${num(MediaFormat.KEY_MAX_B_FRAMES) ?: "?"} " +
            "i-frame-interval=${num(MediaFormat.KEY_I_FRAME_INTERVAL) ?: "?"} " +
            "frame-rate=${num(MediaFormat.KEY_FRAME_RATE) ?: "?"} " +
            "(full: $f)"
    }

    /**
     * A "cb" value for the h264 override, case-insensitive, forces no offer; otherwise the
     * required level comes from the device's max short side and max fps, and a null codec gives an
     * empty profile list and a null name.
     */
    private fun chpDecision(encoder: Boolean, codec: MediaCodecInfo?): CodecPolicy.Decision {
        if (overrides["h264"].equals("cb", ignoreCase = true))
            return CodecPolicy.Decision(false, "debug override h264=cb")
        val sessionAvcLevel = CodecPolicy.sessionAvcLevel(deviceLimits.maxShort, deviceLimits.maxFps)
        return CodecPolicy.constrainedHighDecision(
            profileLevels = codec?.profileLevels() ?: emptyList(),
            api = Build.VERSION.SDK_INT,
            needLevel = sessionAvcLevel,
            encoder = encoder,
            codecName = codec?.name,
        )
    }

    // ---- Internals ----

    private fun codecs(encoder: Boolean): List<MediaCodecInfo> {
        // Keeps codecs whose direction matches and that list video/avc (case-insensitive); from
        // API 29 aliases are dropped so one codec is not listed twice under another name.
        val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        return infos.codecInfos.filter { info ->
            info.isEncoder == encoder &&
                info.supportedTypes.any { it.equals(MIME_AVC, ignoreCase = true) } &&
                !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isAlias)
        }
    }

    /**
     * An unsupported type or a throwing query yields an empty list instead of an exception.
     */
    private fun MediaCodecInfo.profileLevels(): List<CodecPolicy.ProfileLevel> {
        return runCatching { getCapabilitiesForType(MIME_AVC).profileLevels }
            .mapCatching { pls -> pls.map { CodecPolicy.ProfileLevel(it.profile, it.level) } }
            .getOrNull() ?: emptyList()
    }

    private fun MediaFormat.tuneDecoder(info: MediaCodecInfo) {
        // KEY_LOW_LATENCY is set only from API 30 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setInteger(CodecPolicy.KEY_LOW_LATENCY, 1)
        // Realtime priority, decode as fast as the codec can.
        setInteger(CodecPolicy.KEY_PRIORITY, 0)
        setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE.toInt())
        // Vendor-specific low-latency keys are chosen by the lowercased codec name.
        VideoDecoder.applyVendorLowLatency(this, info.name.lowercase())
    }

    /**
     * Reading this forces both lazy codec lists and both Constrained High decisions, so the first
     * call may run codec enumeration.
     */
    fun describe(): String =
        "enc=[${h264Encoders.joinToString { it.name + if (it.hardware) "" else "(sw)" }}] " +
            "dec=[${h264Decoders.joinToString { it.name + if (it.hardware) "" else "(sw)" }}] " +
            "chp(send=${if (encoderConstrainedHigh.offer) "yes" else "no"}, recv=${if (decoderConstrainedHigh.offer) "yes" else "no"}) " +
            "intraRefresh=${if (intraRefreshEnabled) "on" else "off"}"

    /**
     * Only a positive parsed value is accepted; a missing, unparsable, zero or negative value
     * gives 1.0 second.
     */
    private val intraRefreshSeconds: Double by lazy {
        overrides["intraRefreshSec"]?.toDoubleOrNull()?.takeIf { it > 0.0 } ?: 1.0
    }

    /**
     * hardware is evaluated once at construction, while name reads through to info on every
     * access.
     */
    class EncoderChoice(val info: MediaCodecInfo, val surfaceColorFormat: Int, val yuvColorFormat: Int?) {
        val hardware: Boolean = isHardware(info)
        val name: String get() = info.name
    }

    /**
     * colorFormat may be the YUV420 flexible fallback rather than a value reported by the codec.
     */
    class DecoderChoice(val info: MediaCodecInfo, val colorFormat: Int) {
        val hardware: Boolean = isHardware(info)
        val name: String get() = info.name
    }
}
