/*
 * Holds one snapshot of WebRTC session metrics, with every metric nullable so unreported values
 * stay distinct from zero, and turns it into a single overlay line. The extension helpers at the
 * end read typed values out of an RTCStats members map and return null instead of failing on
 * missing or mismatched entries.
 */
package com.cybetro.remotedesk.webrtc

import kotlin.math.roundToInt
import org.webrtc.RTCStats

/**
 * Point-in-time snapshot of WebRTC stats for the session. Null = not reported.
 */
data class RtcStats(
    /** "-" if unknown. */
    val path: String = "-",
    val localCandidateType: String? = null,
    val remoteCandidateType: String? = null,
    val transportProtocol: String? = null,

    // RTT + BANDWIDTH ESTIMATE.
    val rttMs: Int? = null,
    val availableOutgoingKbps: Int? = null,

    // INBOUND VIDEO.
    val inFps: Int? = null,
    val inKbps: Int? = null,
    val frameWidth: Int? = null,
    val frameHeight: Int? = null,
    val framesDecodedTotal: Long? = null,
    val framesDroppedTotal: Long? = null,
    val framesDropped: Int? = null,

    // TIMINGS.
    val jitterBufferMs: Double? = null,
    val decodeMs: Double? = null,
    val processingMs: Double? = null,

    // LOSS / RECOVERY / FREEZES.
    val packetsLostTotal: Long? = null,
    val nackCountTotal: Long? = null,
    val pliCountTotal: Long? = null,
    val freezeCountTotal: Long? = null,

    // DECODER identity.
    val decoderImplementation: String? = null,
    val powerEfficientDecoder: Boolean? = null,

    // OUTBOUND VIDEO.
    val outFps: Int? = null,
    val outKbps: Int? = null,
    val encodeMs: Double? = null,
    val targetKbps: Int? = null,
    val encoderImplementation: String? = null,
    val powerEfficientEncoder: Boolean? = null,
    val qualityLimitationReason: String? = null, // "none" is left out of the overlay
) {

    /** Compact one-line summary for the overlay; unreported values are skipped. */
    fun overlayLine(): String = buildList {
        // The path always leads, even when it is the "-" placeholder, so the line is never empty.
        add(path)
        // Resolution appears only when both dimensions are known, e.g. 1280 and 720 give
        // "1280x720".
        if (frameWidth != null && frameHeight != null) add("${frameWidth}x$frameHeight")
        // Inbound and outbound rates use the same "fps" label; order alone tells them apart.
        inFps?.let { add("$it fps") }
        outFps?.let { add("$it fps") }
        inKbps?.let { add("$it kbps") }
        outKbps?.let { add("$it kbps") }
        rttMs?.let { add("rtt ${it}ms") }
        // fmt uses the default locale, so 4.26 may print as "4.3" or "4,3", while 12.6 becomes
        // "13".
        jitterBufferMs?.let { add("jb ${it.fmt()}ms") }
        decodeMs?.let { add("dec ${it.fmt()}ms") }
        encodeMs?.let { add("enc ${it.fmt()}ms") }
        // A zero drop count is hidden, so only positive counts appear.
        framesDropped?.takeIf { it > 0 }?.let { add("drop $it") }
        decoderImplementation?.let { add(it) }
        encoderImplementation?.let { add(it) }
        qualityLimitationReason?.takeIf { it != "none" }?.let { add("limit:$it") }
    }.joinToString(" \u00b7 ")

    // One decimal below 10, whole numbers above.
    private fun Double.fmt(): String =
        if (this < 10.0) "%.1f".format(this) else roundToInt().toString()
}

/**
 * Any value type is stringified, so numeric entries also come back as text.
 */
internal fun RTCStats.str(key: String): String? = members[key]?.toString()
/**
 * Any Number subtype is widened to Double; non-numeric entries give null rather than a cast
 * exception.
 */
internal fun RTCStats.num(key: String): Double? = (members[key] as? Number)?.toDouble()
internal fun RTCStats.bool(key: String): Boolean? = members[key] as? Boolean
