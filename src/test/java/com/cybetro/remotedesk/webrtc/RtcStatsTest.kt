/*
 * Checks RtcStatsSampler and RtcStats.overlayLine. report builds an RTCStatsReport keyed by stat
 * id. path links a transport to its selected candidate pair and to that pair's local and remote
 * candidates. The sampler turns two consecutive inbound-rtp samples into per-second rates, using
 * the counter differences and the microsecond report timestamps.
 */
package com.cybetro.remotedesk.webrtc

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

class RtcStatsTest {
    private fun report(timeUs: Long, vararg stats: RTCStats) = RTCStatsReport(timeUs, stats.associateBy { it.id })
    private fun stats(type: String, id: String, vararg members: Pair<String, Any>) =
        RTCStats(0, type, id, mapOf(*members))

    /**
     * The local candidate is a relay, which the overlay shows as "Relayed"; an RTT of 0.042 s
     * prints as 42ms and 2,500,000 bit/s as 2500 kbps.
     */
    private val path = arrayOf(
        stats("transport", "T", "selectedCandidatePairId" to "CP"),
        stats("candidate-pair", "CP", "localCandidateId" to "L", "remoteCandidateId" to "R",
            "currentRoundTripTime" to 0.042, "availableOutgoingBitrate" to 2_500_000.0),
        stats("local-candidate", "L", "candidateType" to "relay", "protocol" to "udp"),
        stats("remote-candidate", "R", "candidateType" to "host"),
    )

    /**
     * bytesReceived is given as a BigInteger, so the sampler has to read that numeric type.
     */
    private fun inbound(decoded: Long, dropped: Long, decodeSec: Double, bytes: Long) = stats(
        "inbound-rtp", "IN", "kind" to "video", "framesDecoded" to decoded, "framesDropped" to dropped,
        "totalDecodeTime" to decodeSec, "bytesReceived" to BigInteger.valueOf(bytes), "frameWidth" to 1280L,
        "frameHeight" to 720L, "decoderImplementation" to "MediaCodec", "freezeCount" to 2L,
    )

    @Test
    fun viewerSamplesBecomeRatesAndOverlay() {
        val sampler = RtcStatsSampler()
        sampler.sample(report(1_000_000, *path, inbound(100, 2, 0.5, 0)))
        // Drops print as 5 - 2 = 3 for the interval, while the totals keep the raw 160 and 5.
        val s = sampler.sample(report(3_000_000, *path, inbound(160, 5, 0.74, 250_000)))
        // Two seconds apart: 60 frames -> 30 fps, 250 kB -> 1000 kbps, 0.24 s / 60 frames -> 4 ms.
        assertEquals("Relayed · 1280x720 · 30 fps · 1000 kbps · rtt 42ms · dec 4.0ms · drop 3 · MediaCodec", s.overlayLine())
        assertEquals(listOf(160L, 5L, 2L, 2500, "udp"),
            listOf(s.framesDecodedTotal, s.framesDroppedTotal, s.freezeCountTotal, s.availableOutgoingKbps, s.transportProtocol))
    }

    @Test
    fun hostOverlaySkipsUnreportedZeroAndNone() {
        // Jitter 4.34 prints with one decimal and encode 12.6 rounds to 13ms. Zero drops and the
        // limitation "none" are left out, and with no frame size the resolution field is "-".
        val host = RtcStats(outFps = 60, outKbps = 5800, encodeMs = 12.6, jitterBufferMs = 4.34, framesDropped = 0,
            encoderImplementation = "c2.enc", qualityLimitationReason = "none")
        assertEquals("- · 60 fps · 5800 kbps · jb 4.3ms · enc 13ms · c2.enc", host.overlayLine())
        // A width without a height still prints "-", and a real limitation reason is shown.
        assertEquals("- · limit:bandwidth", RtcStats(frameWidth = 720, qualityLimitationReason = "bandwidth").overlayLine())
    }
}
