package com.cybetro.remotedesk.webrtc

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.Surface
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.ThreadUtils
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * [VideoCapturer] that feeds WebRTC from a [CaptureTarget] rendering into a
 * [SurfaceTextureHelper] surface.
 *
 * Lifecycle
 * ---------
 * 1. initialize(helper, context, observer)
 * 2. startCapture(width, height, fps)   creates the surface and attaches the target
 * 3. changeCaptureFormat(w, h, fps)     re-attaches the target when the size changes
 * 4. stopCapture() / dispose()
 *
 * All state is touched on the helper's handler thread.
 *
 * Frame pacing, applied in onFrame()/deliver():
 *  - Rate limit: a frame arriving sooner than 1/fps after the last delivery is dropped, and a
 *    one-shot trailing flush is scheduled so the newest image is still delivered afterwards.
 *  - Idle repeat: while running, the newest frame is re-sent every [IDLE_REPEAT_MS] ms.
 *  - Monotonic timestamps: each delivered frame gets a timestamp greater than the last one.
 */
public class VirtualDisplayCapturer(
    private val target: CaptureTarget,
) : VideoCapturer, VideoSink {

    @Volatile
    public var framesDelivered: Long = 0L
        private set

    @Volatile
    public var framesDropped: Long = 0L
        private set

    /** Delivery target. Set from [startCapture]/[changeCaptureFormat]; read on the helper thread. */
    private var width = 0
    private var height = 0
    private var minIntervalNs = 0L

    // helper-thread state
    private var helper: SurfaceTextureHelper? = null
    private var handler: Handler? = null
    private var observer: CapturerObserver? = null
    private var surface: Surface? = null
    private var running = false

    /** Set by [stopCapture] on the caller's thread, so a start still queued behind it is dropped. */
    @Volatile
    private var stopRequested = false

    /** System.nanoTime() of the last delivery to WebRTC. */
    private var lastDeliveredAtNs = 0L

    /** Timestamp of the last delivered frame; delivered timestamps are kept strictly increasing. */
    private var lastTimestampNs = 0L

    /** Whether a trailing flush is already scheduled. */
    private var trailingPending = false

    /** Whether at least one frame has arrived since capture started. */
    private var hasFrame = false

    // One-shot re-send of the newest frame after a frame was dropped by the rate limit.
    private val trailingFlush = Runnable {
        trailingPending = false
        if (running && hasFrame) helper?.forceFrame()
    }

    private val idleRepeat = Runnable {
        if (running && hasFrame) helper?.forceFrame()
        scheduleIdleRepeat()
    }

    public override fun initialize(
        helper: SurfaceTextureHelper,
        context: Context,
        observer: CapturerObserver,
    ) {
        this.helper = helper
        handler = helper.handler
        this.observer = observer
    }

    public override fun startCapture(width: Int, height: Int, framerate: Int) {
        val h = helper ?: error("initialize() first")
        stopRequested = false
        h.handler.post {
            if (running || stopRequested) return@post
            setFormat(width, height, framerate)
            // Sized before the Surface is created so its buffers match the target.
            h.setTextureSize(width, height)
            val surf = Surface(h.surfaceTexture)
            surface = surf
            h.startListening(this)
            target.attach(surf, width, height)
            running = true
            observer?.onCapturerStarted(true)
            scheduleIdleRepeat()
            Log.i(TAG, "capture started ${width}x$height @$framerate")
        }
    }

    public override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        val h = helper ?: return
        h.handler.post {
            if (!running) return@post
            // Compared before setFormat overwrites width and height; a rate-only change just
            // updates minIntervalNs.
            val resized = width != this.width || height != this.height
            setFormat(width, height, framerate)
            if (resized) {
                h.setTextureSize(width, height)
                surface?.let { target.attach(it, width, height) }
            }
            Log.i(TAG, "capture format ${width}x$height @$framerate (resized=$resized)")
        }
    }

    public override fun stopCapture() {
        val h = helper ?: return
        stopRequested = true
        // Blocks the caller until teardown has run on the handler thread, so dispose() can clear
        // fields afterwards.
        ThreadUtils.invokeAtFrontUninterruptibly(h.handler) {
            if (!running) return@invokeAtFrontUninterruptibly
            running = false
            h.handler.removeCallbacks(idleRepeat)
            h.handler.removeCallbacks(trailingFlush)
            trailingPending = false
            // Detach before releasing so the target never renders into a released surface.
            surface?.let { target.detach(it) }
            h.stopListening()
            surface?.release()
            surface = null
            // After a restart, neither the repeat nor the flush fires until a new frame arrives.
            hasFrame = false
            observer?.onCapturerStopped()
            Log.i(TAG, "capture stopped, delivered=$framesDelivered dropped=$framesDropped")
        }
    }

    public override fun dispose() {
        stopCapture()
        helper = null
        handler = null
        observer = null
    }

    public override fun isScreencast(): Boolean = true

    private fun setFormat(width: Int, height: Int, framerate: Int) {
        this.width = width
        this.height = height
        // A framerate of zero or less disables the rate limit. 30 fps gives 33_333_333 ns.
        minIntervalNs = if (framerate > 0) 1_000_000_000L / framerate else 0L
    }

    /** Runs on the helper handler thread (SurfaceTextureHelper delivers frames there). */
    public override fun onFrame(frame: VideoFrame) {
        if (!running) return
        hasFrame = true
        val now = System.nanoTime()
        val untilNext = lastDeliveredAtNs + minIntervalNs - now
        // Frames up to 1 ms early are still delivered.
        if (untilNext <= 1_000_000L) {
            deliver(frame, now)
        } else {
            framesDropped++
            if (!trailingPending) {
                // One flush per burst; later drops rely on it to send the newest image.
                trailingPending = true
                // Converts to ms rounding up, so the flush lands after the interval ends. At 30
                // fps, untilNext = 20_500_000 ns gives a 21 ms delay.
                handler?.postDelayed(trailingFlush, untilNext / 1_000_000L + 1)
            }
        }
    }

    private fun deliver(frame: VideoFrame, now: Long) {
        val obs = observer ?: return
        // A frame whose timestamp does not exceed the last delivered one gets max(now, last + 1)
        // instead. For example, last = 5000 and frame = 5000 with now = 4000 gives 5001, so WebRTC
        // never sees a repeated or backward timestamp.
        val ts = if (frame.timestampNs > lastTimestampNs) frame.timestampNs
            else maxOf(now, lastTimestampNs + 1)
        if (ts == frame.timestampNs) {
            obs.onFrameCaptured(frame)
        } else {
            // The new frame shares the buffer, so retain here and release the wrapper after
            // delivery; the caller's reference to the original frame stays balanced.
            frame.buffer.retain()
            val restamped = VideoFrame(frame.buffer, frame.rotation, ts)
            obs.onFrameCaptured(restamped)
            restamped.release()
        }
        lastTimestampNs = ts
        lastDeliveredAtNs = now
        framesDelivered++
        scheduleIdleRepeat()
    }

    private fun scheduleIdleRepeat() {
        val h = handler ?: return
        // Keeps at most one repeat pending, and each delivery pushes it back, so repeats only fire
        // after IDLE_REPEAT_MS without a delivery.
        h.removeCallbacks(idleRepeat)
        if (running) h.postDelayed(idleRepeat, IDLE_REPEAT_MS)
    }

    public companion object {
        private const val TAG = "VDCapturer"

        /** Interval (ms) at which the newest frame is repeated while running. */
        public const val IDLE_REPEAT_MS: Long = 100L
    }
}
