package com.cybetro.remotedesk.webrtc

import android.content.Context
import android.util.Log
import java.io.Closeable

/**
 * Host side of a LAN-signaled WebRTC connection: listens with a
 * [LanSignaling.Server] and starts a host [WebRtcSession] for each viewer that
 * connects, replacing any previous session.
 */
class LanWebRtcHost(
    context: Context,
    private val target: CaptureTarget,
    private val screen: () -> Triple<Int, Int, Int>,
    private val listener: WebRtcSession.Listener,
    private val config: RtcConfig = RtcConfig(),
    port: Int = LanSignaling.PORT
) : Closeable {

    private val app = context.applicationContext
    private val lock = Any()

    // Written by the accept callback and read by close(); guarded by [lock].
    private var session: WebRtcSession? = null
    private var closed = false

    private val server = LanSignaling.Server(port) { channel, remote ->
        Log.i(TAG, "viewer $remote: starting WebRTC session")
        val (w, h, r) = screen()
        val next = WebRtcSession(
            app,
            WebRtcSession.Role.HOST,
            channel,
            listener,
            config,
            WebRtcSession.HostParams(target, w, h, r)
        )
        synchronized(lock) {
            // A viewer still being set up when close() ran is closed, not kept.
            if (closed) {
                next.close("host stopped")
                return@Server
            }
            // A new viewer connection replaces the previous session.
            session?.close("replaced by $remote")
            session = next
        }
        next.start()
    }

    /** The currently live session, if a viewer is connected. */
    val current: WebRtcSession? get() = synchronized(lock) { session }

    /** Relay a screen change to the live session (no-op between connections). */
    fun onScreenChanged(width: Int, height: Int, rotation: Int = 0) {
        current?.updateScreen(width, height, rotation)
    }

    override fun close() {
        server.close() // stop accepting
        synchronized(lock) {
            closed = true
            session?.close("host stopped")
            session = null
        }
    }

    private companion object {
        const val TAG = "LanWebRtcHost"
    }
}
