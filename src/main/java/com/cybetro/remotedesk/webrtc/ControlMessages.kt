package com.cybetro.remotedesk.webrtc

import org.json.JSONObject

/**
 * Pure-JSON codec for the RemoteDesk control protocol.
 *
 * This file is deliberately FREE of any WebRTC type so it is host-testable: every message is a
 * plain [JSONObject] whose type is carried in the "t" field.
 */
object ControlMessages {
    // Message type ("t") values.
    const val HELLO = "hello"
    /**
     * Screen size and video size are separate fields because the encoded video may be scaled.
     */
    const val SCREEN = "screen"
    /**
     * A quality message may carry any subset of its fields.
     */
    const val QUALITY = "quality"
    const val PING = "ping"
    /**
     * Pong echoes the pinger's own "c", so the pinger can measure round-trip time against its own
     * clock alone. "h" carries the host's clock alongside.
     */
    const val PONG = "pong"
    const val BYE = "bye"
    /** Transport statistics. */
    const val STATS = "stats"
    /** Clipboard text exchange (ClipboardSync). */
    const val CLIPBOARD = "clip"
    /** Passcode verdict. */
    const val UNLOCK_RESULT = "unlockResult"

    /** Passcode verdict: [ok]=true on success, false otherwise. */
    fun unlockResult(ok: Boolean): JSONObject = JSONObject().put("t", UNLOCK_RESULT).put("ok", ok)

    /** Keyguard state: [locked]=true when locked, false when unlocked. */
    fun lockState(locked: Boolean): JSONObject = JSONObject().put("t", LOCK_STATE).put("locked", locked)

    /**
     * This is a compile-time constant, so declaring it after lockState, which uses it, is fine.
     */
    const val LOCK_STATE = "lockState"

    /** Capability handshake. Versioned via "proto". */
    fun hello(role: String, maxShort: Int, maxFps: Int, appVersion: String): JSONObject = JSONObject()
        .put("t", HELLO)
        .put("proto", 1)
        .put("role", role)          // what the sender is on this call
        .put("maxShort", maxShort)
        .put("maxFps", maxFps)
        .put("app", appVersion)

    /** Screen geometry plus the encoded video size. */
    fun screen(width: Int, height: Int, rotation: Int, videoWidth: Int, videoHeight: Int): JSONObject = JSONObject()
        .put("t", SCREEN)
        .put("w", width)
        .put("h", height)
        .put("rot", rotation)
        .put("vw", videoWidth)
        .put("vh", videoHeight)

    /** Quality request. Null fields are omitted. */
    fun quality(preset: String?, maxShort: Int?, maxFps: Int?, maxKbps: Int?): JSONObject {
        val j = JSONObject().put("t", QUALITY)
        // Null arguments are left out rather than written as JSON null. With all four null, only
        // "t" is sent.
        if (preset != null) j.put("preset", preset)
        if (maxShort != null) j.put("maxShort", maxShort)
        if (maxFps != null) j.put("maxFps", maxFps)
        if (maxKbps != null) j.put("maxKbps", maxKbps)
        return j
    }

    /** Clock probe: [clockUs] is the sender's clock in microseconds. */
    fun ping(clockUs: Long): JSONObject = JSONObject().put("t", PING).put("c", clockUs)

    /** Reply carrying the echoed probe time [echoUs] and the host's clock [hostClockUs]. */
    fun pong(echoUs: Long, hostClockUs: Long): JSONObject =
        JSONObject().put("t", PONG).put("c", echoUs).put("h", hostClockUs)

    fun bye(reason: String): JSONObject = JSONObject().put("t", BYE).put("reason", reason)
}
