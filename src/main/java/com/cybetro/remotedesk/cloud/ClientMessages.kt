package com.cybetro.remotedesk.cloud

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializers for the client→worker "control plane" (signaling) protocol. Pure functions
 * returning [JSONObject]s.
 *
 * Every message carries a `type` discriminator.
 */
object ClientMessages {

    /** Worker caps a free-text field to this many characters. */
    private const val MAX_TEXT = 64

    /**
     * Device-binding auth for [deviceId], carrying the base64 signature [signatureB64].
     */
    fun auth(deviceId: String, signatureB64: String, appVersion: String?): JSONObject {
        // Field order carries no meaning to JSON consumers, but device_id and signature are always
        // present, while app_version is the only optional field.
        val obj = JSONObject()
            .put("type", "auth")
            .put("device_id", deviceId)
            .put("signature", signatureB64)
        // app_version is optional; sent only when non-empty, capped to 32 characters.
        if (!appVersion.isNullOrEmpty()) obj.put("app_version", appVersion.take(32))
        return obj
    }

    /** Liveness ping carrying the timestamp [t]. */
    fun ping(t: Long): JSONObject = JSONObject().put("type", "ping").put("t", t)

    /** Pong, echoing the ping's ts [t] (pass `null` when the ping omitted it). */
    fun pong(t: Any?): JSONObject = JSONObject().put("type", "pong").apply { if (t != null) put("t", t) }

    /** Ask the worker for a fresh ICE configuration. */
    fun getIce(): JSONObject = JSONObject().put("type", "get_ice")

    /**
     * Ask the worker which of [ids] are currently online. Capped to the first 50 ids.
     */
    fun presence(ids: List<String>): JSONObject =
        JSONObject().put("type", "presence").put("ids", JSONArray(ids.take(50)))

    /** Request a session with [to]. [viewerName] is an optional display name (trimmed/capped to 64). */
    fun sessionRequest(to: String, mode: SessionMode, viewerName: String?): JSONObject {
        // mode goes out as its wire string, not the enum name.
        val obj = JSONObject().put("type", "session_request").put("to", to).put("mode", mode.wire)
        // viewer_name is optional; sent only when non-blank, trimmed and capped.
        if (!viewerName.isNullOrBlank()) obj.put("viewer_name", viewerName.trim().take(MAX_TEXT))
        return obj
    }

    /**
     * Every session message keys the session as session_id, not sid.
     */
    fun sessionAccept(sid: String): JSONObject =
        JSONObject().put("type", "session_accept").put("session_id", sid)

    /**
     * Unlike sessionEnd, the reason is always sent, even when empty, and is capped but not
     * trimmed.
     */
    fun sessionDecline(sid: String, reason: String): JSONObject =
        JSONObject().put("type", "session_decline").put("session_id", sid).put("reason", reason.take(MAX_TEXT))

    /** End a session. [reason] is optional (capped to 64); omitted when null/blank. */
    fun sessionEnd(sid: String, reason: String?): JSONObject =
        JSONObject().put("type", "session_end").put("session_id", sid).apply {
            // The reason is capped without trimming, so leading spaces count toward the 64
            // characters. Compare viewer_name, which is trimmed first.
            if (!reason.isNullOrBlank()) put("reason", reason.take(MAX_TEXT))
        }

    /**
     * Wrap an opaque session [payload] in a relay envelope tagged with [type] for session [sid].
     */
    fun relay(type: String, sid: String, payload: Any): JSONObject =
        JSONObject().put("type", type).put("session_id", sid).put("payload", payload)

    /** Send an auth challenge [payload] for session [sid]. */
    fun authChallenge(sid: String, payload: JSONObject): JSONObject =
        JSONObject().put("type", "auth_challenge").put("session_id", sid).put("payload", payload)

    /** Send the auth [proof] for session [sid]. */
    fun authResponse(sid: String, proof: JSONObject): JSONObject =
        JSONObject().put("type", "auth_response").put("session_id", sid).put("auth_proof", proof)
}
