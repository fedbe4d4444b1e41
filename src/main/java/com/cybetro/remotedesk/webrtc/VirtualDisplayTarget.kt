package com.cybetro.remotedesk.webrtc

import android.hardware.display.VirtualDisplay
import android.view.Surface

/**
 * [CaptureTarget] backed by the mirror [VirtualDisplay].
 *
 * Attaching resizes the display to the capture size and points it at the capture surface.
 */
class VirtualDisplayTarget(
    private val display: VirtualDisplay,
    private val dpi: () -> Int,
) : CaptureTarget {

    override fun attach(surface: Surface, width: Int, height: Int) {
        // Resized before switching the surface so the display renders at the new size.
        display.resize(width, height, dpi())
        display.surface = surface
    }

    override fun detach(surface: Surface) {
        // Only clears the surface if it is still this one; a surface attached later is left in
        // place.
        if (display.surface === surface) display.surface = null
    }
}
