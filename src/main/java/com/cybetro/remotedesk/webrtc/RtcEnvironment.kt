/*
 * Builds the process-wide libwebrtc state once: global initialization with the field trials, one
 * EglBase, and a PeerConnectionFactory wired to the low-latency encoder and decoder factories,
 * which share that EGL context. Every later call to get returns the cached Env.
 */
package com.cybetro.remotedesk.webrtc

import android.content.Context
import android.util.Log
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

/**
 * Process-scoped libwebrtc bring-up.
 *
 * Field trials: zeroed playout delay and FlexFEC.
 */
object RtcEnvironment {
    private const val TAG = "RtcEnvironment"

    const val FIELD_TRIALS =
        "WebRTC-ForcePlayoutDelay/min_ms:0,max_ms:0/" +
            "WebRTC-ForceSendPlayoutDelay/min_ms:0,max_ms:0/" +
            "WebRTC-ZeroPlayoutDelay/min_pacing:0ms/" +
            "WebRTC-FlexFEC-03-Advertised/Enabled/" +
            "WebRTC-FlexFEC-03/Enabled/"

    @Volatile
    private var env: Env? = null

    /**
     * The volatile read skips the lock once env is built, and the second check inside the lock
     * stops two threads from initializing twice. Using applicationContext avoids keeping a
     * caller's activity alive.
     */
    fun get(context: Context): Env = env ?: synchronized(this) {
        env ?: create(context.applicationContext).also { env = it }
    }

    private fun create(app: Context): Env {
        val started = System.nanoTime()
        // Global initialize must run before the factory is built, and the builder is given the
        // same trials again.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app)
                .setFieldTrials(FIELD_TRIALS)
                .createInitializationOptions(),
        )
        val eglBase = EglBase.create()
        val factory = PeerConnectionFactory.builder()
            .setFieldTrials(FIELD_TRIALS)
            .setOptions(
                PeerConnectionFactory.Options().apply {
                    // Ignore loopback adapters.
                    networkIgnoreMask = PeerConnectionFactory.Options.ADAPTER_TYPE_LOOPBACK
                },
            )
            .setVideoEncoderFactory(LowLatencyVideoEncoderFactory(eglBase.eglBaseContext))
            .setVideoDecoderFactory(LowLatencyVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        val millis = (System.nanoTime() - started) / 1_000_000
        Log.i(TAG, "libwebrtc ready in ${millis} ms, trials=$FIELD_TRIALS, ${CodecSupport.describe()}")
        return Env(eglBase, factory)
    }

    /**
     * Keeps eglBase and factory together; eglContext is read from eglBase on each access.
     */
    class Env(val eglBase: EglBase, val factory: PeerConnectionFactory) {
        val eglContext: EglBase.Context get() = eglBase.eglBaseContext
    }
}
