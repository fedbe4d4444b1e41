/*
 * Opens a LAN signaling channel to the host and returns a viewer-role WebRtcSession, already
 * started, that renders remote video into the given sink.
 */
package com.cybetro.remotedesk.webrtc

import android.content.Context
import java.io.IOException
import org.webrtc.VideoSink

object LanWebRtcViewer {
    @Throws(IOException::class)
    fun connect(
        context: Context,
        hostIp: String,
        sink: VideoSink,
        listener: WebRtcSession.Listener,
        config: RtcConfig = RtcConfig(),
        port: Int = LanSignaling.PORT,
    ): WebRtcSession {
        // Any IOException from connecting propagates before a session is built.
        val channel = LanSignaling.connect(hostIp, port)
        return WebRtcSession(
            context.applicationContext,
            WebRtcSession.Role.VIEWER,
            channel,
            listener,
            config,
            remoteSink = sink,
        ).also(WebRtcSession::start)
    }
}
