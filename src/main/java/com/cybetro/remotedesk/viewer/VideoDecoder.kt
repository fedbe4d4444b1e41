package com.cybetro.remotedesk.viewer

import android.media.MediaFormat

/**
 * Decoder settings for the viewer's video.
 */
object VideoDecoder {
    /**
     * Adds the vendor keys that switch [codecName] (lowercased) into its low-latency mode; codecs
     * of other vendors are left as they are.
     */
    fun applyVendorLowLatency(format: MediaFormat, codecName: String) {
        when {
            codecName.startsWith("omx.qcom.") || codecName.startsWith("c2.qti.") -> {
                format.setInteger("vendor.qti-ext-dec-low-latency.enable", 1)
                format.setInteger("vendor.qti-ext-dec-picture-order.enable", 1)
            }
            codecName.startsWith("omx.hisi.") || codecName.startsWith("c2.hisi.") -> {
                format.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1)
                format.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1)
            }
            codecName.startsWith("omx.exynos.") || codecName.startsWith("c2.exynos.") ->
                format.setInteger("vendor.rtc-ext-dec-low-latency.enable", 1)
            codecName.startsWith("omx.amlogic.") || codecName.startsWith("c2.amlogic.") ->
                format.setInteger("vendor.low-latency.enable", 1)
            codecName.startsWith("c2.mtk.") || codecName.startsWith("omx.mtk.") ->
                format.setInteger("vendor.mtk.vdec.low-latency.mode", 1)
        }
    }
}
