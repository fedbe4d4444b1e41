package com.cybetro.remotedesk.stream

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Upper limits for the video a device sends or receives: the short side in pixels and the frame
 * rate.
 */
data class VideoLimits(val maxShort: Int, val maxFps: Int) {
    companion object {
        /** 32-bit-only or low-RAM devices. */
        val LOW_END = VideoLimits(maxShort = 720, maxFps = 30)
        val HIGH = VideoLimits(maxShort = 1080, maxFps = 60)

        /** The limits of this device's tier. */
        fun of(context: Context): VideoLimits {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val lowRam = am?.isLowRamDevice == true
            return if (lowRam || Build.SUPPORTED_64_BIT_ABIS.isEmpty()) LOW_END else HIGH
        }
    }
}
