package org.webrtc

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.view.Surface

/**
 * Reaches libwebrtc's package-private MediaCodec encoder and decoder so a named codec can be
 * created with a [FormatTuner] that adjusts the format libwebrtc configures and hears what the
 * codec does with it.
 */
object RdCodecBridge {

    /** Hooks around a codec's configure and, for encoders, its output. */
    interface FormatTuner {
        /**
         * Adjusts a copy of libwebrtc's [format] for try number [attempt] (0 first); returns a label
         * for the try, or null to stop and configure libwebrtc's own format.
         */
        fun tune(format: MediaFormat, info: MediaCodecInfo, encoder: Boolean, attempt: Int): String?
        fun onTunedFormatRejected(codecName: String, encoder: Boolean, label: String, error: Exception)
        /** [label] is "plain" when libwebrtc's own format was configured. */
        fun onConfigured(codecName: String, encoder: Boolean, label: String, outputFormat: MediaFormat?)
        fun onEncodedFrame(codecName: String, bytes: Int, keyFrame: Boolean)
        fun onSyncFrameRequested(codecName: String)
        fun onEncodedQp(codecName: String, qp: Int)
    }

    /** libwebrtc's surface (texture) input color format for [info], or null. */
    fun encoderSurfaceColorFormat(info: MediaCodecInfo, mime: String): Int? =
        MediaCodecUtils.selectColorFormat(MediaCodecUtils.TEXTURE_COLOR_FORMATS, info.getCapabilitiesForType(mime))

    /** libwebrtc's byte-buffer input color format for [info], or null. */
    fun encoderYuvColorFormat(info: MediaCodecInfo, mime: String): Int? =
        MediaCodecUtils.selectColorFormat(MediaCodecUtils.ENCODER_COLOR_FORMATS, info.getCapabilitiesForType(mime))

    /** libwebrtc's decoder output color format for [info], or null. */
    fun decoderColorFormat(info: MediaCodecInfo, mime: String): Int? =
        MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, info.getCapabilitiesForType(mime))

    fun isSameH264Profile(a: Map<String, String>, b: Map<String, String>): Boolean = H264Utils.isSameH264Profile(a, b)

    /** libwebrtc's hardware encoder on codec [codecName], set up as its own factory would. */
    fun createEncoder(
        codecName: String,
        codecType: String,
        surfaceColorFormat: Int,
        yuvColorFormat: Int?,
        params: Map<String, String>,
        eglContext: EglBase.Context,
        tuner: FormatTuner,
    ): VideoEncoder = HardwareVideoEncoder(
        factory(encoder = true, tuner), codecName, VideoCodecMimeType.valueOf(codecType),
        surfaceColorFormat, yuvColorFormat, params, KEY_FRAME_INTERVAL_SEC, 0, BaseBitrateAdjuster(),
        eglContext as? EglBase14.Context,
    )

    /** libwebrtc's hardware decoder on codec [codecName]. */
    fun createDecoder(
        codecName: String,
        codecType: String,
        colorFormat: Int,
        eglContext: EglBase.Context,
        tuner: FormatTuner,
    ): VideoDecoder = AndroidVideoDecoder(
        factory(encoder = false, tuner), codecName, VideoCodecMimeType.valueOf(codecType), colorFormat, eglContext,
    )

    /** The periodic key frame interval libwebrtc's own encoder factory uses. */
    private const val KEY_FRAME_INTERVAL_SEC = 3600

    private fun factory(encoder: Boolean, tuner: FormatTuner) =
        MediaCodecWrapperFactory { name -> TunedCodec(MediaCodec.createByCodecName(name), encoder, tuner) }

    /** MediaFormat's copy constructor is API 29; before it the hidden map is copied. */
    private fun copyOf(format: MediaFormat): MediaFormat {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return MediaFormat(format)
        val map = MediaFormat::class.java.getDeclaredMethod("getMap").apply { isAccessible = true }.invoke(format)
        return MediaFormat::class.java.getDeclaredConstructor(Map::class.java).apply { isAccessible = true }
            .newInstance(HashMap(map as Map<*, *>))
    }

    private class TunedCodec(
        private val codec: MediaCodec,
        private val encoder: Boolean,
        private val tuner: FormatTuner,
    ) : MediaCodecWrapper {
        private val name: String = codec.name

        /** Tries the tuner's formats in turn, then libwebrtc's own. */
        override fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            var attempt = 0
            while (true) {
                val tuned = copyOf(format)
                val label = tuner.tune(tuned, codec.codecInfo, encoder, attempt++) ?: break
                try {
                    codec.configure(tuned, surface, crypto, flags)
                    tuner.onConfigured(name, encoder, label, runCatching { codec.outputFormat }.getOrNull())
                    return
                } catch (e: RuntimeException) {
                    tuner.onTunedFormatRejected(name, encoder, label, e)
                    codec.reset()
                }
            }
            codec.configure(format, surface, crypto, flags)
            tuner.onConfigured(name, encoder, "plain", runCatching { codec.outputFormat }.getOrNull())
        }

        override fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
            val index = codec.dequeueOutputBuffer(info, timeoutUs)
            if (encoder && index >= 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                tuner.onEncodedFrame(name, info.size, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
            }
            return index
        }

        override fun getOutputFormat(index: Int): MediaFormat {
            val format = codec.getOutputFormat(index)
            if (encoder && format.containsKey(QP_AVERAGE)) tuner.onEncodedQp(name, format.getInteger(QP_AVERAGE))
            return format
        }

        override fun setParameters(params: Bundle) {
            if (encoder && params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) tuner.onSyncFrameRequested(name)
            codec.setParameters(params)
        }

        override fun start() = codec.start()
        override fun flush() = codec.flush()
        override fun stop() = codec.stop()
        override fun release() = codec.release()
        override fun dequeueInputBuffer(timeoutUs: Long): Int = codec.dequeueInputBuffer(timeoutUs)
        override fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) =
            codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
        override fun releaseOutputBuffer(index: Int, render: Boolean) = codec.releaseOutputBuffer(index, render)
        override fun getInputFormat(): MediaFormat = codec.inputFormat
        override fun getOutputFormat(): MediaFormat = codec.outputFormat
        override fun getInputBuffer(index: Int) = codec.getInputBuffer(index)
        override fun getOutputBuffer(index: Int) = codec.getOutputBuffer(index)
        override fun createInputSurface(): Surface = codec.createInputSurface()
        override fun getCodecInfo(): MediaCodecInfo = codec.codecInfo

        private companion object {
            /** MediaFormat.KEY_VIDEO_QP_AVERAGE (API 33). */
            const val QP_AVERAGE = "video-qp-average"
        }
    }
}
