/*
 * Unit-tests CodecPolicy's pure decisions for H.264 and VP8/VP9. It covers how codecs are ranked
 * in an offer, how profile-level-id is decoded, and which AVC level a frame size and rate need. It
 * also covers when Constrained High may be used, and which ordered MediaFormat key sets (plans) an
 * encoder is configured with. Profiles and levels are the Android MediaCodecInfo.CodecProfileLevel
 * constants.
 */
package com.cybetro.remotedesk.webrtc

import com.cybetro.remotedesk.webrtc.CodecPolicy.EncoderCaps
import com.cybetro.remotedesk.webrtc.CodecPolicy.EncoderRequest
import com.cybetro.remotedesk.webrtc.CodecPolicy.H264Profile
import com.cybetro.remotedesk.webrtc.CodecPolicy.ProfileLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CodecPolicyTest {
    /**
     * Builds H.264 format parameters; a null id or mode stands for a parameter with no value.
     */
    private fun h264(id: String?, mode: String? = "1") = mapOf("profile-level-id" to id, "packetization-mode" to mode)

    @Test
    fun offerPutsConstrainedHighFirstAndVp8AfterH264() {
        val offer = listOf(
            "VP9" to null, "VP8" to null, "H264" to h264("42001f"), "H264" to h264("42e01f"),
            "H264" to h264("640c1f"), "H264" to h264("640c1f", mode = "0"),
        )
        val ranks = offer.map { (name, params) -> CodecPolicy.offerRank(name, params) }
        // A lower rank goes first. Constrained High (640c1f) gets 0, Constrained Baseline (42e01f)
        // 1, plain Baseline 2, and VP8 and VP9 come after H.264. Constrained High with
        // packetization-mode 0 falls back to 2.
        assertEquals(listOf(4, 3, 2, 1, 0, 2), ranks)
    }

    @Test
    fun profileLevelIdDecoding() {
        assertEquals(H264Profile.CONSTRAINED_BASELINE, CodecPolicy.h264Profile(null))
        assertEquals(H264Profile.CONSTRAINED_BASELINE, CodecPolicy.h264Profile(h264(null)))
        // Main profile (4d) with the first constraint flag (80) set counts as Constrained
        // Baseline, while 4d00 stays Main.
        assertEquals(H264Profile.CONSTRAINED_BASELINE, CodecPolicy.h264Profile(h264("4d801f")))
        assertEquals(H264Profile.MAIN, CodecPolicy.h264Profile(h264("4d001f")))
        assertEquals(H264Profile.HIGH, CodecPolicy.h264Profile(h264("640032")))
        assertEquals(H264Profile.CONSTRAINED_HIGH, CodecPolicy.h264Profile(h264("640c1e")))
        assertNull(CodecPolicy.h264Profile(h264("640c17")))  // level_idc 23 does not exist
        // Ids that are not six hex digits, or hold non-hex characters, give null.
        assertNull(CodecPolicy.h264Profile(h264("640c1")))
        assertNull(CodecPolicy.h264Profile(h264("zz0c1f")))
    }

    @Test
    fun levelsCoverFrameSizeAndRate() {
        assertEquals(8192, CodecPolicy.requiredAvcLevel(1920, 1080, 60))   // 4.2
        assertEquals(2048, CodecPolicy.requiredAvcLevel(1920, 1080, 30))   // 4
        assertEquals(512, CodecPolicy.requiredAvcLevel(1280, 720, 30))     // 3.1
        // A frame too large for any level still yields 524288, the highest AVC level constant.
        assertEquals(524288, CodecPolicy.requiredAvcLevel(10000, 10000, 60))
    }

    @Test
    fun constrainedHighNeedsApiAndLevel() {
        // Constrained High up to level 5 (16384), and plain High up to level 4 (2048).
        val chp = listOf(ProfileLevel(524288, 16384), ProfileLevel(8, 2048))
        fun decide(api: Int, need: Int, encoder: Boolean, name: String? = "c2.hw.avc") =
            CodecPolicy.constrainedHighDecision(chp, api = api, needLevel = need, encoder = encoder, codecName = name).offer
        assertTrue(decide(29, 16384, encoder = true))
        // Encoders need API 29; on 28 even a low level is refused.
        assertFalse(decide(28, 512, encoder = true))
        assertTrue(decide(27, 512, encoder = false))
        // Below API 27 only plain High counts, and it stops at level 4.
        assertTrue(decide(26, 2048, encoder = false))
        assertFalse(decide(26, 4096, encoder = false))
        // 32768 is above both declared maxima, so nothing covers it; a missing codec name also
        // refuses.
        assertFalse(decide(33, 32768, encoder = false))
        assertFalse(decide(33, 512, encoder = false, name = null))
    }

    @Test
    fun encoderPlansLadder() {
        val caps = EncoderCaps(
            api = 33, profileLevels = listOf(ProfileLevel(524288, 2048), ProfileLevel(8, 512), ProfileLevel(65536, 4096)),
            cbr = false, vbr = true, intraRefresh = true,
        )
        val req = EncoderRequest(avc = true, sdpProfile = H264Profile.CONSTRAINED_HIGH, width = 1088, height = 2400,
            fps = 60, intraRefreshEnabled = true, intraRefreshSeconds = 0.1)
        val plans = CodecPolicy.encoderPlans(req, caps)
        // Three fallbacks in order. "full" uses the requested profile with every tuning key,
        // "essential" uses High with fewer keys, and "baseline" uses Constrained Baseline.
        assertEquals(listOf("full", "essential", "baseline"), plans.map { it.label })
        // 1088x2400@60 needs 5.1: every profile is clamped to its declared maximum level.
        assertEquals(mapOf("profile" to 524288, "level" to 2048, "frame-rate" to 60f, "max-bframes" to 0, "latency" to 1,
            "priority" to 0, "low-latency" to 1, "bitrate-mode" to CodecPolicy.BITRATE_MODE_VBR, "intra-refresh-period" to 10),
            plans[0].keys)
        assertEquals(mapOf("profile" to 8, "level" to 512), plans[1].keys.filterKeys { it == "profile" || it == "level" })
        assertEquals(mapOf("profile" to 65536, "level" to 4096), plans[2].keys.filterKeys { it == "profile" || it == "level" })
        assertFalse(plans[1].keys.containsKey("priority"))

        // An encoder without High (or below API 29) gets Baseline at the needed level, capped.
        val old = caps.copy(api = 26, profileLevels = listOf(ProfileLevel(1, 512)), vbr = false, intraRefresh = false)
        // With fps 0, no VBR and no intra refresh, the plan has no frame-rate, bitrate-mode or
        // intra-refresh key. With no High profile, the baseline fallback is dropped.
        val plain = CodecPolicy.encoderPlans(req.copy(fps = 0), old)
        assertEquals(listOf("full", "essential"), plain.map { it.label })
        assertEquals(mapOf("profile" to 1, "level" to 512, "latency" to 1, "priority" to 0), plain[0].keys)
        // A Constrained Baseline request keeps that profile in the first plan and sets no level.
        val baseline = CodecPolicy.encoderPlans(req.copy(sdpProfile = H264Profile.CONSTRAINED_BASELINE), caps)[0].keys
        assertEquals(65536, baseline["profile"])
        assertFalse(baseline.containsKey("level"))
    }
}
