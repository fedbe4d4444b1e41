/*
 * Supplies libwebrtc with video decoders: H.264 decoders are built through RdCodecBridge from the
 * list in CodecSupport, while VP8 and every other name go to the stock software factory.
 * getSupportedCodecs and createDecoder read the same CodecSupport state, so H.264 is advertised
 * only while h264Decoders is non-empty, and creation picks from that same list.
 */
package com.cybetro.remotedesk.webrtc

import android.util.Log
import org.webrtc.EglBase
import org.webrtc.RdCodecBridge
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoDecoderFallback

class LowLatencyVideoDecoderFactory(
    private val eglContext: EglBase.Context,
) : VideoDecoderFactory {

    private val software = SoftwareVideoDecoderFactory()

    override fun getSupportedCodecs(): Array<VideoCodecInfo> {
        val list = mutableListOf<VideoCodecInfo>()
        if (CodecSupport.h264Decoders.isNotEmpty()) {
            // ConstrainedHigh, when CodecSupport offers it, is added before ConstrainedBaseline;
            // both entries carry empty parameter maps.
            if (CodecSupport.decoderConstrainedHigh.offer) {
                list += VideoCodecInfo(CodecSupport.H264, CodecSupport.H264_CONSTRAINED_HIGH, ArrayList())
            }
            list += VideoCodecInfo(CodecSupport.H264, CodecSupport.H264_CONSTRAINED_BASELINE, ArrayList())
        }
        // Only VP8 is kept from the software list; its other codecs are dropped.
        list += software.supportedCodecs.filter {
            it.name.equals(VP8, ignoreCase = true)
        }
        return list.toTypedArray()
    }

    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? {
        if (!info.name.equals(CodecSupport.H264, ignoreCase = true)) {
            return software.createDecoder(info)
        }
        // The first listed decoder is the primary; with an empty list the result is null.
        val choice = CodecSupport.h264Decoders.firstOrNull() ?: return null
        // For [hardware A, software B] the fallback is B; for [software B] alone there is none,
        // and B is returned unwrapped.
        val fallback = CodecSupport.h264Decoders.firstOrNull { !it.hardware && it !== choice }
        Log.i(
            TAG,
            "H.264 decoder ${choice.name} hw=${choice.hardware} sdp=${info.params}" +
                ", fallback ${fallback?.name}",
        )
        val primary = create(choice)
        return if (fallback == null) primary else VideoDecoderFallback(create(fallback), primary)
    }

    private fun create(choice: CodecSupport.DecoderChoice) = RdCodecBridge.createDecoder(
        choice.name,
        CodecSupport.H264,
        choice.colorFormat,
        eglContext,
        CodecSupport.decoderTuner,
    )
}
