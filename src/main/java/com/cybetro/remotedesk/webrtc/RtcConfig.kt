/*
 * Connection settings; defaults mean no ICE servers, no relay-only mode, a 100 kbps minimum and a
 * 1 Mbps start.
 */
package com.cybetro.remotedesk.webrtc

data class RtcConfig(
    val iceServers: List<IceServerSpec> = emptyList(),
    val relayOnly: Boolean = false,
    val minBitrateBps: Int = 100_000,
    val startBitrateBps: Int = 1_000_000,
)
