package com.cybetro.remotedesk.webrtc

/**
 * One STUN/TURN server as the relay hands it out: its urls and, for TURN, the credentials.
 */
data class IceServerSpec(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
