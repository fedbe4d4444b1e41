/*
 * Supplies libwebrtc with video encoders in the same way as the decoder factory: H.264 encoders
 * come from the list in CodecSupport through RdCodecBridge, and VP8 and other names come from the
 * software factory. Unlike decoding, the negotiated H.264 profile is checked before anything is
 * created. Its SDP parameters are then forwarded to both the bridge and CodecSupport.encoderTuner.
 */
package com.cybetro.remotedesk.webrtc

import android.util.Log
import org.webrtc.EglBase
import org.webrtc.RdCodecBridge
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoEncoderFallback

class LowLatencyVideoEncoderFactory(
    private val eglContext: EglBase.Context,
) : VideoEncoderFactory {

    private val software = SoftwareVideoEncoderFactory()

    override fun getSupportedCodecs(): Array<VideoCodecInfo> {
        val list = mutableListOf<VideoCodecInfo>()
        if (CodecSupport.h264Encoders.isNotEmpty()) {
            // Same order as the decoder side: ConstrainedHigh first when offered, then
            // ConstrainedBaseline.
            if (CodecSupport.encoderConstrainedHigh.offer) {
                list += VideoCodecInfo(CodecSupport.H264, CodecSupport.H264_CONSTRAINED_HIGH, ArrayList())
            }
            list += VideoCodecInfo(CodecSupport.H264, CodecSupport.H264_CONSTRAINED_BASELINE, ArrayList())
        }
        list += software.supportedCodecs.filter {
            it.name.equals(VP8, ignoreCase = true)
        }
        return list.toTypedArray()
    }

    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
        if (!info.name.equals(CodecSupport.H264, ignoreCase = true)) {
            return software.createEncoder(info)
        }
        // A high-profile request is accepted only while CodecSupport offers it, and parameters
        // matching neither profile get null. The label itself is used only for logging.
        val profile = when {
            CodecSupport.encoderConstrainedHigh.offer &&
                RdCodecBridge.isSameH264Profile(info.params, CodecSupport.H264_CONSTRAINED_HIGH) -> "ConstrainedHigh"
            RdCodecBridge.isSameH264Profile(info.params, CodecSupport.H264_CONSTRAINED_BASELINE) -> "ConstrainedBaseline"
            else -> {
                Log.w(TAG, "H.264 profile ${info.params} not offered")
                return null
            }
        }
        val choice = CodecSupport.h264Encoders.firstOrNull() ?: return null
        // The fallback is the first software encoder other than the primary; without one, the
        // primary is returned alone.
        val fallback = CodecSupport.h264Encoders.firstOrNull { !it.hardware && it !== choice }
        Log.i(
            TAG,
            "H.264 encoder ${choice.name} hw=${choice.hardware} sdp=$profile ${info.params}" +
                ", fallback ${fallback?.name}",
        )
        val primary = create(choice, info)
        // VideoEncoderFallback takes the fallback first and the primary second.
        return if (fallback == null) primary else VideoEncoderFallback(create(fallback, info), primary)
    }

    private fun create(choice: CodecSupport.EncoderChoice, info: VideoCodecInfo) =
        RdCodecBridge.createEncoder(
            choice.name,
            CodecSupport.H264,
            choice.surfaceColorFormat,
            choice.yuvColorFormat,
            info.params,
            eglContext,
            CodecSupport.encoderTuner(info.params),
        )
}
