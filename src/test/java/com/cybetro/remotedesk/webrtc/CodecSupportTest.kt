/*
 * Checks the codec tuners and one control message under Robolectric, using a fake AVC encoder
 * built with MediaCodecInfoBuilder. A tuner is handed a fresh 1280x720 AVC MediaFormat and an
 * attempt index. The index picks a plan, the tuner writes that plan's keys into the format and
 * returns the plan's name, and null means there are no plans left. The tests then read back the
 * keys the plan wrote. encoderFrameRate is a setting on the shared CodecSupport object, so it is
 * assigned before the tuner is used.
 */
package com.cybetro.remotedesk.webrtc

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CodecSupportTest {
    /**
     * CodecProfileLevel only exposes public fields, so profile and level are set after
     * construction.
     */
    private fun level(profile: Int, level: Int) = CodecProfileLevel().also { it.profile = profile; it.level = level }

    /**
     * The encoder advertises Constrained High up to Level 4, Constrained Baseline up to Level 3.1,
     * surface input, and both VBR and CBR modes, so every plan below has something to choose from.
     */
    private val encoder = MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.encoder").setIsEncoder(true)
        .setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat().apply {
                    setString(MediaFormat.KEY_MIME, CodecSupport.MIME_AVC)
                    // Capability string listing the supported bitrate modes; the full plan is
                    // expected to pick CBR from it.
                    setString("feature-bitrate-modes", "VBR,CBR")
                })
                .setProfileLevels(arrayOf(
                    level(CodecProfileLevel.AVCProfileConstrainedHigh, CodecProfileLevel.AVCLevel4),
                    level(CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCLevel31),
                ))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
                .build(),
        ).build()

    /**
     * Each call builds a new format because tune writes into the format it is given.
     */
    private fun libwebrtcFormat() = MediaFormat.createVideoFormat(CodecSupport.MIME_AVC, 1280, 720)

    @Test
    fun encoderTunerWalksThePlansOfTheNegotiatedProfile() {
        // The full plan is expected to copy this value into KEY_FRAME_RATE as 30f.
        CodecSupport.encoderFrameRate = 30
        val tuner = CodecSupport.encoderTuner(CodecSupport.H264_CONSTRAINED_HIGH)
        val full = libwebrtcFormat()
        // Attempt 0 selects the full plan.
        assertEquals("full", tuner.tune(full, encoder, true, 0))
        assertEquals(CodecProfileLevel.AVCProfileConstrainedHigh, full.getInteger(MediaFormat.KEY_PROFILE))
        // The level comes back as 3.1 even though the encoder lists Constrained High up to Level
        // 4.
        assertEquals(CodecProfileLevel.AVCLevel31, full.getInteger(MediaFormat.KEY_LEVEL))
        assertEquals(30f, full.getFloat(MediaFormat.KEY_FRAME_RATE))
        assertEquals(CodecPolicy.BITRATE_MODE_CBR, full.getInteger(MediaFormat.KEY_BITRATE_MODE))
        // The full plan does not turn on intra refresh.
        assertFalse(full.containsKey(CodecPolicy.KEY_INTRA_REFRESH_PERIOD))

        val essential = libwebrtcFormat()
        // Attempt 1 selects the essential plan, which leaves out the priority key.
        assertEquals("essential", tuner.tune(essential, encoder, true, 1))
        assertFalse(essential.containsKey(MediaFormat.KEY_PRIORITY))
        // Attempt 2 falls back to Constrained Baseline, even though the session negotiated
        // Constrained High.
        assertEquals(CodecProfileLevel.AVCProfileConstrainedBaseline,
            libwebrtcFormat().also { tuner.tune(it, encoder, true, 2) }.getInteger(MediaFormat.KEY_PROFILE))
        // Attempt 3 is past the last plan, so null tells the caller to stop retrying.
        assertNull(tuner.tune(libwebrtcFormat(), encoder, true, 3))

        // A Baseline session never asks the codec for Constrained High.
        val baseline = libwebrtcFormat()
        CodecSupport.encoderTuner(CodecSupport.H264_CONSTRAINED_BASELINE).tune(baseline, encoder, true, 0)
        assertEquals(CodecProfileLevel.AVCProfileConstrainedBaseline, baseline.getInteger(MediaFormat.KEY_PROFILE))
    }

    @Test
    fun decoderTunerTriesLowLatencyOnce() {
        val format = libwebrtcFormat()
        // For the decoder, attempt 0 is the full plan and sets KEY_LOW_LATENCY to 1.
        assertEquals("full", CodecSupport.decoderTuner.tune(format, encoder, false, 0))
        assertEquals(1, format.getInteger(MediaFormat.KEY_LOW_LATENCY))
        // The decoder has only one plan, so attempt 1 already returns null.
        assertNull(CodecSupport.decoderTuner.tune(libwebrtcFormat(), encoder, false, 1))
    }

    @Test
    fun qualityRequestLeavesOutUnsetAxes() {
        // Null arguments are left out of the JSON rather than written as null; 720 lands in
        // maxShort and 1500 in maxKbps, next to the type key t.
        val json = ControlMessages.quality(null, 720, null, 1500)
        assertEquals(setOf("t", "maxShort", "maxKbps"), json.keys().asSequence().toSet())
    }
}
