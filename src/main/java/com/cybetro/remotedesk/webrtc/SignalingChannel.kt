package com.cybetro.remotedesk.webrtc

import org.json.JSONException
import org.json.JSONObject

/**
 * The thin transport for WebRTC **signaling** — the small JSON messages
 * that two peers exchange before their media path is up.
 *
 * It is deliberately minimal and transport-agnostic; LAN mode implements it
 * over a plain TCP socket ([TcpLineChannel]).
 */
interface SignalingChannel {

    /**
     * In TcpLineChannel, queued messages are replayed in arrival order before onClosed, and
     * onClosed reaches a listener at most once.
     */
    interface Listener {
        /** A fully-parsed JSON message from the peer, delivered on a background thread. */
        fun onMessage(message: JSONObject)

        /** The channel went away (peer disconnected, network error, or local close). */
        fun onClosed(reason: String?)
    }

    /** Sends one JSON message to the peer. No-op once closed. */
    @Throws(JSONException::class)
    fun send(message: JSONObject)

    /** Registers the receiver. Messages that arrived early are replayed. */
    fun setListener(listener: Listener?)

    /** Tears the channel down. Idempotent. */
    fun close()
}
