package com.cybetro.remotedesk.webrtc

/**
 * Health analysis of the encoder output stream:
 *  - keyframe latency = time and frames from a sync request to the next keyframe
 *  - SYNC-REQUEST IGNORED: a request pending for [syncTimeoutFrames] frames
 *    without a keyframe
 *  - output window (default 5 seconds): frames, kbps, keyframes, avg QP when known
 *
 * Pure and host-testable; the caller feeds it frames and renders the returned events.
 */
class EncoderOutputMonitor(
    private val windowNs: Long = 5_000_000_000L,
    private val syncTimeoutFrames: Int = 30,
) {
    /**
     * pending stays true from a sync request until the next keyframe or the timeout.
     */
    private var pending = false
    private var requestedAtNs = 0L
    private var framesSinceRequest = 0

    /**
     * -1 means no frame yet, so the window opens at the first frame rather than at construction.
     */
    private var windowStartNs = -1L
    private var frames = 0
    private var bytes = 0L
    private var keyFrames = 0
    private var qpSum = 0L
    private var qpCount = 0

    interface Event

    data class KeyFrame(
        /** false = not preceded by a pending sync request */
        val requested: Boolean,
        val framesAfterRequest: Int,
        val msAfterRequest: Long,
        val bytes: Int,
    ) : Event

    /** request stuck `frames` non-key frames deep without the keyframe */
    data class SyncRequestIgnored(val frames: Int, val msAfterRequest: Long) : Event

    data class Window(
        val seconds: Double,
        val frames: Int,
        val kbps: Int,
        val keyFrames: Int,
        /** null when no QP samples were reported in the window */
        val avgQp: Double?,
    ) : Event

    /**
     * requestedAtNs is not cleared. It is only read while pending.
     */
    @Synchronized
    fun reset() {
        pending = false
        framesSinceRequest = 0
        windowStartNs = -1L
        frames = 0
        bytes = 0
        keyFrames = 0
        qpSum = 0
        qpCount = 0
    }

    @Synchronized
    fun onSyncRequested(nowNs: Long) {
        // Latency is measured from the first request.
        if (pending) return // repeats don't reset the latency
        pending = true
        requestedAtNs = nowNs
        framesSinceRequest = 0
    }

    /** QP accumulation; negative values are ignored. */
    @Synchronized
    fun onQp(qp: Int) {
        if (qp < 0) return
        qpSum += qp
        qpCount++
    }

    @Synchronized
    fun onFrame(size: Int, keyFrame: Boolean, nowNs: Long): List<Event> {
        var events: ArrayList<Event>? = null
        // The list is only allocated once there is an event to report.
        fun add(event: Event) {
            (events ?: ArrayList<Event>(2).also { events = it }).add(event)
        }
        // The first frame opens the window.
        if (windowStartNs < 0) windowStartNs = nowNs
        frames++
        bytes += size
        if (keyFrame) keyFrames++

        if (keyFrame) {
            // A keyframe with no pending request is reported with zero frames and zero ms.
            add(
                KeyFrame(
                    requested = pending,
                    framesAfterRequest = if (pending) framesSinceRequest else 0,
                    msAfterRequest = if (pending) msSince(nowNs) else 0L,
                    bytes = size,
                )
            )
            pending = false
        } else if (pending) {
            framesSinceRequest++
            if (framesSinceRequest >= syncTimeoutFrames) {
                // This fires once framesSinceRequest reaches syncTimeoutFrames non-key frames;
                // with the default of 30, that is the 30th.
                add(SyncRequestIgnored(framesSinceRequest, msSince(nowNs)))
                // One event per stuck request.
                pending = false
            }
        }

        // The window closes on the first frame at or after windowNs. seconds is the real elapsed
        // time, so it can exceed the window. For example, 3,125,000 bytes over 5.0 s gives 5,000
        // kbps.
        val elapsed = nowNs - windowStartNs
        if (elapsed >= windowNs) {
            val seconds = elapsed / 1_000_000_000.0
            add(
                Window(
                    seconds = seconds,
                    frames = frames,
                    kbps = (bytes * 8 / 1000.0 / seconds).toInt(),
                    keyFrames = keyFrames,
                    avgQp = if (qpCount > 0) qpSum.toDouble() / qpCount else null,
                )
            )
            // The closing frame is counted in the old window, and its time starts the new one.
            windowStartNs = nowNs
            frames = 0
            bytes = 0
            keyFrames = 0
            qpSum = 0
            qpCount = 0
        }
        return events ?: emptyList()
    }

    private fun msSince(nowNs: Long): Long = (nowNs - requestedAtNs) / 1_000_000L
}
