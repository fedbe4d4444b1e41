/*
 * Converts each WebRTC stats report into one RtcStats snapshot. Between calls it keeps the
 * previous report and its timestamp, so cumulative counters become per-interval deltas and
 * per-second rates. sample should be called on one instance with successive reports from the same
 * connection. On the first call there is no previous report, so deltas equal the full totals and
 * the interval defaults to one second. The helpers sampleDelta, samplePerFrame and rate do the
 * arithmetic, while secondsSincePrev also advances the stored timestamp.
 */
package com.cybetro.remotedesk.webrtc

import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import kotlin.math.roundToInt

/**
 * Turns raw WebRTC `getStats()` reports into the flat [RtcStats] snapshot.
 *
 * It keeps the previous report so cumulative counters (bytes / frames) can be
 * turned into per-second rates, and it derives the things WebRTC doesn't
 * report — a Direct/Relayed connection type, per-frame timings, and so on.
 */
class RtcStatsSampler {

    private var prev: RTCStatsReport? = null
    private var prevTimestampUs = 0.0

    fun sample(report: RTCStatsReport): RtcStats {
        val map = report.statsMap
        // The old map must be captured before prev is overwritten on the next line, or every delta
        // would compare the report with itself and come out zero.
        val p = prev?.statsMap ?: emptyMap()
        prev = report
        // Called exactly once per sample, because it also replaces the stored timestamp.
        val dt = secondsSincePrev(report)

        // --- Connection (selected ICE candidate pair + its candidates) ---
        val transport = map.values.firstOrNull {
            it.type == "transport" && it.str("selectedCandidatePairId") != null
        }
        val selectedPairId = transport?.str("selectedCandidatePairId")
        // If no transport names a selected pair, this falls back to the first candidate pair that
        // is both nominated and succeeded.
        val pair = selectedPairId?.let { map[it] }
            ?: map.values.firstOrNull {
                it.type == "candidate-pair" && it.bool("nominated") == true && it.str("state") == "succeeded"
            }
        val localCand = pair?.str("localCandidateId")?.let { map[it] }
        val remoteCand = pair?.str("remoteCandidateId")?.let { map[it] }
        val localType = localCand?.str("candidateType")
        val remoteType = remoteCand?.str("candidateType")
        // For example, a local "host" with a remote "relay" gives "Relayed", and no pair at all
        // gives "-".
        val connectionType = when {
            pair == null -> "-"
            localType == "relay" || remoteType == "relay" -> "Relayed"
            else -> "Direct"
        }
        val protocol = localCand?.str("protocol")
        // Values are in seconds, with the pair's current RTT preferred over the video RTCP round
        // trip; 0.0423 s becomes 42 ms.
        val rttSec = pair?.num("currentRoundTripTime") ?: map.values.firstOrNull {
            it.type == "remote-inbound-rtp" && it.str("kind") == "video"
        }?.num("roundTripTime")
        val rttMs = rttSec?.let { (it * 1000).roundToInt() }
        // The value is in bits per second, so 2500000 becomes 2500 kbps.
        val availableOutKbps = pair?.num("availableOutgoingBitrate")
            ?.let { (it / 1000).roundToInt() }

        // --- Receive (inbound video) ---
        val inVid = map.values.firstOrNull { it.type == "inbound-rtp" && it.str("kind") == "video" }
        val inVidPrev = inVid?.let { p[it.id] }
        // A reported framesPerSecond wins; otherwise the rate is derived from the framesDecoded
        // delta over dt.
        val fps = inVid?.num("framesPerSecond")?.roundToInt()
            ?: rate(sampleDelta(inVid, inVidPrev, "framesDecoded"), dt)
        // Bytes times 8 divided by 1000 gives kilobits, so 250000 bytes over 2 s gives 2000 kbit /
        // 2 = 1000 kbps.
        val kbps = inVid?.let { rate(sampleDelta(it, inVidPrev, "bytesReceived")?.times(8)?.div(1000), dt) }
        // Resolution falls back to the outbound video stream when nothing is being received.
        val src = inVid ?: map.values.firstOrNull { it.type == "outbound-rtp" && it.str("kind") == "video" }
        val width = src?.num("frameWidth")?.toInt()
        val height = src?.num("frameHeight")?.toInt()
        val decoded = inVid?.num("framesDecoded")?.toLong()
        val dropped = inVid?.num("framesDropped")?.toLong()
        // This is the per-interval count, whereas dropped above is the running total.
        val droppedDelta = sampleDelta(inVid, inVidPrev, "framesDropped")?.toInt()
        val jitterMs = samplePerFrame(inVid, inVidPrev, "jitterBufferDelay", "jitterBufferEmittedCount")
        val decodeMs = samplePerFrame(inVid, inVidPrev, "totalDecodeTime", "framesDecoded")
        val processMs = samplePerFrame(inVid, inVidPrev, "totalProcessingDelay", "framesDecoded")
        val lost = inVid?.num("packetsLost")?.toLong()
        val nack = inVid?.num("nackCount")?.toLong()
        val pli = inVid?.num("pliCount")?.toLong()
        val freeze = inVid?.num("freezeCount")?.toLong()
        val decoder = inVid?.str("decoderImplementation")
        val powerEfficientDecoder = inVid?.bool("powerEfficientDecoder")

        // --- Send (outbound video) ---
        val outVid = map.values.firstOrNull { it.type == "outbound-rtp" && it.str("kind") == "video" }
        val outVidPrev = outVid?.let { p[it.id] }
        val sendFps = outVid?.num("framesPerSecond")?.roundToInt()
            ?: rate(sampleDelta(outVid, outVidPrev, "framesEncoded"), dt)
        val sendKbps = outVid?.let { rate(sampleDelta(it, outVidPrev, "bytesSent")?.times(8)?.div(1000), dt) }
        val encodeMs = samplePerFrame(outVid, outVidPrev, "totalEncodeTime", "framesEncoded")
        val targetKbps = outVid?.num("targetBitrate")?.let { (it / 1000).roundToInt() }
        val encoder = outVid?.str("encoderImplementation")
        val powerEfficientEncoder = outVid?.bool("powerEfficientEncoder")
        val qualityLimit = outVid?.str("qualityLimitationReason")

        return RtcStats(
            path = connectionType,
            localCandidateType = localType,
            remoteCandidateType = remoteType,
            transportProtocol = protocol,
            rttMs = rttMs,
            availableOutgoingKbps = availableOutKbps,
            inFps = fps,
            inKbps = kbps,
            frameWidth = width,
            frameHeight = height,
            framesDecodedTotal = decoded,
            framesDroppedTotal = dropped,
            framesDropped = droppedDelta,
            jitterBufferMs = jitterMs,
            decodeMs = decodeMs,
            processingMs = processMs,
            packetsLostTotal = lost,
            nackCountTotal = nack,
            pliCountTotal = pli,
            freezeCountTotal = freeze,
            decoderImplementation = decoder,
            powerEfficientDecoder = powerEfficientDecoder,
            outFps = sendFps,
            outKbps = sendKbps,
            encodeMs = encodeMs,
            targetKbps = targetKbps,
            encoderImplementation = encoder,
            powerEfficientEncoder = powerEfficientEncoder,
            qualityLimitationReason = qualityLimit,
        )
    }

    // --- delta helpers --------------------------------------------------
    private fun sampleDelta(cur: RTCStats?, prev: RTCStats?, key: String): Double? {
        // A missing previous counter counts as zero, so on the first sample, or for a stream id
        // not seen before, the delta is the whole total.
        val c = cur?.num(key) ?: return null
        return c - (prev?.num(key) ?: 0.0)
    }

    /** Delta of a cumulative total normalised by a matching count delta → per-unit average,
     *  e.g. ms per frame for totalDecodeTime / framesDecoded. */
    private fun samplePerFrame(
        cur: RTCStats?, prev: RTCStats?, totalKey: String, countKey: String,
    ): Double? {
        val dTotal = sampleDelta(cur, prev, totalKey) ?: return null
        val dCount = sampleDelta(cur, prev, countKey) ?: return null
        // Written as a negation so that a NaN count is also rejected, and a zero count never
        // divides.
        if (!(dCount > 0)) return null
        // Totals are in seconds, so 0.12 s over 30 frames gives 4.0 ms per frame.
        return dTotal / dCount * 1000.0
    }

    private fun secondsSincePrev(report: RTCStatsReport): Double {
        val ts = report.timestampUs
        // timestampUs is in microseconds, so a gap of 2000000 gives 2.0 s. The first call, with no
        // stored timestamp, uses 1 s.
        val dt = if (prevTimestampUs > 0) (ts - prevTimestampUs) / 1_000_000.0 else 1.0
        prevTimestampUs = ts
        // Intervals of 50 ms or less, including negative ones, are replaced by 1 s so rates are
        // not inflated by a tiny divisor.
        return if (dt > 0.05) dt else 1.0
    }

    /**
     * A null value stays null, and the result is rounded to the nearest whole unit per second.
     */
    private fun rate(value: Double?, seconds: Double): Int? = value?.let { (it / seconds).roundToInt() }
}
