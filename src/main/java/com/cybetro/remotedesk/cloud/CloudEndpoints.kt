package com.cybetro.remotedesk.cloud

/**
 * Derived worker endpoint URLs from a single configured HTTP(S) base URL (e.g.
 * `https://worker.example`). Pure, so it is unit-testable and shared by the HTTP client
 * (registration) and the WebSocket client (control plane).
 *
 * The signaling WebSocket lives at `/ws` on the same host; an `http…` base maps to `ws…`.
 */
class CloudEndpoints(baseUrl: String) {
    /** Base URL with any trailing slash stripped (so joins are predictable). */
    val base: String = baseUrl.trim().trimEnd('/')

    /** HTTP register endpoint. */
    val register: String get() = "$base/api/v1/devices/register"

    /** Signaling WebSocket endpoint (`http`→`ws`). */
    val webSocket: String
        get() = when {
            base.startsWith("https://") -> "wss://${base.removePrefix("https://")}/ws"
            base.startsWith("http://") -> "ws://${base.removePrefix("http://")}/ws"
            else -> "$base/ws"
        }
}
