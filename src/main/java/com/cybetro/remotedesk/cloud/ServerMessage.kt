/*
 * Turns the server's JSON text frames into typed messages, with the frame's "type" string
 * selecting one case of the sealed interface. parse(String) builds the JSONObject and hands it to
 * parse(JSONObject). That overload reads ids with getString, which throws when the key is missing,
 * and reads every other field with opt* defaults. Both ready and ice_servers use parseIceServers
 * for their server lists. A type that isn't modelled becomes Unknown rather than null, so a caller
 * can tell an unfamiliar frame from a malformed one, and offer/answer/ice frames keep their
 * payload untouched inside Relay.
 */
package com.cybetro.remotedesk.cloud

import com.cybetro.remotedesk.webrtc.IceServerSpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Sealed model of the server → device control messages, plus a [parse] entry point.
 */
sealed interface ServerMessage {

    /** Any signaling payload routed through the relay, unmodified. */
    data class Relay(val type: String, val sessionId: String, val from: String, val payload: Any?) : ServerMessage

    /**
     * t is stored exactly as opt("t") returns it: any JSON value, or null when the key is absent.
     * No code here reads or converts it.
     */
    data class Ping(val t: Any?) : ServerMessage
    /**
     * Built from the same untyped t field as Ping, taken from a frame whose type is "pong".
     */
    data class Pong(val t: Any?) : ServerMessage

    /** An error reported by the server. */
    data class Error(
        val code: String,
        val message: String,
        val ref: String?,
        val sessionId: String?,
        val retryAfterSeconds: Long?,
        val status: String?,
    ) : ServerMessage

    /** Server → device : a nonce to answer before registration. */
    data class Challenge(val nonce: String, val protocol: Int, val serverTime: Long) : ServerMessage

    /** Successful registration. */
    data class Ready(
        val deviceId: String,
        val name: String,
        val iceServers: List<IceServerSpec>,
        val iceTtlSeconds: Int,
        val heartbeatIntervalSeconds: Double,
        val heartbeatTimeoutSeconds: Double,
        val serverTime: Long,
    ) : ServerMessage

    /** ICE servers were refreshed on a live connection (`ice_servers`). */
    data class IceServers(val iceServers: List<IceServerSpec>, val iceTtlSeconds: Int) : ServerMessage

    /** Server → D2 : D1 wants you to connect. */
    data class IncomingSession(
        val sessionId: String,
        val from: String,
        val fromName: String,
        val viewerName: String,
        val mode: SessionMode,
        val timeoutSeconds: Int,
    ) : ServerMessage

    /** Server → D1 : your call is ringing on the target device, awaiting accept. */
    data class SessionCreated(val sessionId: String, val to: String, val mode: SessionMode, val timeoutSeconds: Int) : ServerMessage

    /** Server → D1 : the target accepted; signaling is now relayed. */
    data class SessionAccepted(val sessionId: String, val host: String, val hostName: String, val mode: SessionMode) : ServerMessage

    /** Server → D1 : a call attempt is over. */
    data class SessionDeclined(val sessionId: String, val reason: String) : ServerMessage

    /** Server → device : a live session has ended. */
    data class SessionEnded(val sessionId: String, val reason: String, val by: String, val detail: String?) : ServerMessage

    /** Server → device : your session survived a reconnect. */
    data class SessionResume(val sessionId: String, val role: String, val peer: String, val mode: SessionMode, val peerOnline: Boolean) : ServerMessage

    /** Server → device : the authenticated peer's presence changed. */
    data class PeerStatus(val sessionId: String, val peer: String, val online: Boolean, val graceSeconds: Double?) : ServerMessage

    /** Server → controller : an auth challenge. */
    data class AuthChallenge(val sessionId: String, val from: String, val payload: JSONObject?) : ServerMessage

    /** The peer's answer to an auth challenge, carrying its proof. */
    data class AuthResponse(val sessionId: String, val from: String, val authProof: JSONObject?) : ServerMessage

    /** Reply to our `presence`. */
    data class PresenceResult(val online: Map<String, Boolean>) : ServerMessage

    /** Server → device : another connection authenticated as the same device; this one is closing. */
    data object Replaced : ServerMessage

    /** A `type` we don't model. */
    data class Unknown(val type: String) : ServerMessage

    /**
     * RELAY_TYPES is tested only after every named type in the when, so a relay type that matched
     * an earlier branch would never reach Relay.
     */
    companion object {
        /** Signaling types the server relays verbatim to the session peer. */
        val RELAY_TYPES: Set<String> = setOf("offer", "answer", "ice")

        /** Parse a text frame into a [ServerMessage]; null on unparseable/missing type. */
        fun parse(text: String): ServerMessage? =
            try {
                // The JSONObject constructor throws JSONException for malformed text and for valid
                // JSON that is not an object, such as an array. Because parse(JSONObject) does not
                // catch, a missing required key such as session_id also throws JSONException and
                // lands in the catch below.
                parse(JSONObject(text))
            } catch (_: JSONException) {
                // Null therefore covers three cases: text that isn't a JSON object, a missing or
                // empty type, and any required field that getString could not read.
                null
            }

        /**
         * This overload does not catch, so a caller passing an object directly must handle
         * JSONException from missing required keys (session_id, from, nonce, device_id). Absent
         * optional fields take fixed defaults: timeout 60, protocol 1, ice_ttl 3600,
         * heartbeat_interval 25.0, heartbeat_timeout 75.0, server_time 0. Plain optString without
         * a default yields "".
         */
        fun parse(o: JSONObject): ServerMessage? {
            // An absent or empty type returns null straight out of parse through the ifEmpty
            // lambda, before any branch is tried.
            val type = o.optString("type", "").ifEmpty { return null }
            // In peer_status and error, has() separates an absent key (null) from a present one,
            // so grace_seconds and retry_after are null only when the server omits them. In
            // presence_result, a missing devices array gives an empty map and non-object entries
            // are skipped. Duplicate ids keep the last value:
            // [{"id":"a","online":true},{"id":"a","online":false}] gives {a=false}.
            return when (type) {
                "peer_status" ->
                    PeerStatus(
                        sessionId = o.getString("session_id"),
                        peer = o.optString("peer"),
                        online = o.optBoolean("online"),
                        graceSeconds = if (o.has("grace_seconds")) o.optDouble("grace_seconds") else null,
                    )
                "incoming_session" ->
                    IncomingSession(
                        sessionId = o.getString("session_id"),
                        from = o.getString("from"),
                        fromName = o.optString("from_name", ""),
                        viewerName = o.optString("viewer_name", ""),
                        mode = SessionMode.of(o.optString("mode")),
                        timeoutSeconds = o.optInt("timeout", 60),
                    )
                "session_created" ->
                    SessionCreated(
                        sessionId = o.getString("session_id"),
                        to = o.optString("to"),
                        mode = SessionMode.of(o.optString("mode")),
                        timeoutSeconds = o.optInt("timeout", 60),
                    )
                "session_accepted" ->
                    SessionAccepted(
                        sessionId = o.getString("session_id"),
                        host = o.optString("host"),
                        hostName = o.optString("host_name", ""),
                        mode = SessionMode.of(o.optString("mode")),
                    )
                "session_declined" ->
                    SessionDeclined(o.getString("session_id"), o.optString("reason", "declined"))
                "session_ended" ->
                    SessionEnded(
                        sessionId = o.getString("session_id"),
                        reason = o.optString("reason", ""),
                        by = o.optString("by", ""),
                        detail = o.optStringOrNull("detail"),
                    )
                "session_resume" ->
                    SessionResume(
                        sessionId = o.getString("session_id"),
                        role = o.optString("role"),
                        peer = o.optString("peer"),
                        mode = SessionMode.of(o.optString("mode")),
                        peerOnline = o.optBoolean("peer_online"),
                    )
                "auth_challenge" ->
                    AuthChallenge(o.getString("session_id"), o.optString("from"), o.optJSONObject("payload"))
                "auth_response" ->
                    AuthResponse(o.getString("session_id"), o.optString("from"), o.optJSONObject("auth_proof"))
                "challenge" ->
                    Challenge(
                        nonce = o.getString("nonce"),
                        protocol = o.optInt("protocol", 1),
                        serverTime = o.optLong("server_time"),
                    )
                "ready" ->
                    Ready(
                        deviceId = o.getString("device_id"),
                        name = o.optString("name", ""),
                        iceServers = parseIceServers(o.optJSONArray("ice_servers")),
                        iceTtlSeconds = o.optInt("ice_ttl", 3600),
                        heartbeatIntervalSeconds = o.optDouble("heartbeat_interval", 25.0),
                        heartbeatTimeoutSeconds = o.optDouble("heartbeat_timeout", 75.0),
                        serverTime = o.optLong("server_time"),
                    )
                "ice_servers" ->
                    IceServers(parseIceServers(o.optJSONArray("ice_servers")), o.optInt("ice_ttl", 3600))
                "ping" -> Ping(o.opt("t"))
                "pong" -> Pong(o.opt("t"))
                "presence_result" ->
                    PresenceResult(
                        (o.optJSONArray("devices") ?: JSONArray())
                            .let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
                            .associate { it.optString("id") to it.optBoolean("online") },
                    )
                "replaced" -> Replaced
                "error" ->
                    Error(
                        code = o.optString("code", "unknown"),
                        message = o.optString("message", ""),
                        ref = o.optStringOrNull("ref"),
                        sessionId = o.optStringOrNull("session_id"),
                        retryAfterSeconds = if (o.has("retry_after")) o.optLong("retry_after") else null,
                        status = o.optStringOrNull("status"),
                    )
                in RELAY_TYPES ->
                    Relay(type, o.getString("session_id"), o.optString("from"), o.opt("payload"))
                else -> Unknown(type)
            }
        }

        /**
         * Shared by ready and ice_servers. A null array yields an empty list. Each entry must be
         * an object with at least one usable url, and username and credential come out null when
         * absent or sent as JSON null. For example, [{"urls":["x",""]}, {"urls":[]}, 7] yields one
         * spec with urls ["x"].
         */
        fun parseIceServers(arr: JSONArray?): List<IceServerSpec> {
            // A missing ice_servers key arrives here as null from optJSONArray and becomes an
            // empty list, not an error.
            if (arr == null) return emptyList()
            // Entries that are not JSON objects are dropped through return@mapNotNull null, so the
            // result can be shorter than the array.
            return (0 until arr.length()).mapNotNull { i ->
                val s = arr.optJSONObject(i) ?: return@mapNotNull null
                // urls may be an array or a single string. Array elements are read with optString
                // and any that come out empty are skipped. Any other type, including a missing
                // key, gives no urls.
                val urls = when (val u = s.opt("urls")) {
                    is JSONArray -> (0 until u.length()).mapNotNull { j -> u.optString(j, "").takeIf { it.isNotEmpty() } }
                    is String -> listOf(u)
                    else -> emptyList()
                }
                // An entry without urls is dropped instead of producing an IceServerSpec with an
                // empty url list.
                if (urls.isEmpty()) null
                else IceServerSpec(urls = urls, username = s.optStringOrNull("username"), credential = s.optStringOrNull("credential"))
            }
        }

        /** `optString` for fields the server may send as JSON null. */
        private fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) optString(key) else null
    }
}
