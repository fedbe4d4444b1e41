package com.cybetro.remotedesk.webrtc

import android.view.Surface

/**
 * Whatever renders the screen into the capturer's [Surface].
 */
interface CaptureTarget {
    /** Start rendering into [surface] at [width] x [height]. */
    fun attach(surface: Surface, width: Int, height: Int)

    /** Stop rendering into [surface]. */
    fun detach(surface: Surface)
}
