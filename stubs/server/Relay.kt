// Stand-in for the product's relay WebSocket (/ws of StandInServer): a device signs in by
// signing the server's nonce with its registered key, then gets ICE servers, presence, and the
// session exchange between a viewer and a host, whose signaling and password-check messages it
// passes on unchanged. Unattended sessions are decided by the host; the relay only passes them on.
package com.cybetro.remotedesk.stubs.server

import com.cybetro.remotedesk.cloud.DeviceIds
import com.cybetro.remotedesk.cloud.authMessage
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** Every member runs under [StandInServer.lock]. */
internal class Relay(private val srv: StandInServer) {
    private val online = HashMap<String, Conn>()

    fun isOnline(id: String) = id in online

    private fun now() = System.currentTimeMillis()

    private fun ice() = JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:127.0.0.1:3478")))

    private fun error(code: String, message: String, ref: String? = null, sid: String? = null, status: String? = null) =
        JSONObject().put("type", "error").put("code", code).put("message", message).put("ref", ref)
            .put("session_id", sid).put("status", status)

    private fun tell(id: String, o: JSONObject) = online[id]?.send(o)

    private fun live() = srv.sessions.values.filter { it.endedAt == null }

    private fun end(s: StandInServer.Session, reason: String) {
        s.endedAt = now()
        s.endReason = reason
    }

    /** Ends the live sessions of [id], telling the other side why. */
    private fun endAll(id: String, reason: String) {
        for (s in live().filter { it.viewer == id || it.host == id }) {
            tell(if (s.viewer == id) s.host else s.viewer,
                JSONObject().put("type", "session_ended").put("session_id", s.id).put("reason", reason).put("by", id))
            end(s, reason)
        }
    }

    /** A device was disabled or deleted by an admin: its link and sessions go. */
    fun kick(id: String, reason: String) {
        endAll(id, reason)
        val c = online.remove(id) ?: return
        if (reason == "device_disabled") {
            c.send(error("not_approved", "This device was disabled.", status = "disabled"))
            c.close(4003, "disabled")
        } else {
            c.send(error("unknown_device", "This device was deleted."))
            c.close(4004, "deleted")
        }
    }

    inner class Conn : WebSocketListener() {
        private var ws: WebSocket? = null
        private val nonce = UUID.randomUUID().toString()
        private var deviceId: String? = null

        fun send(o: JSONObject) = ws?.send(o.toString())

        fun close(code: Int, reason: String) = ws?.close(code, reason)

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(srv.lock) {
            ws = webSocket
            send(JSONObject().put("type", "challenge").put("nonce", nonce).put("protocol", 1).put("server_time", now()))
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(srv.lock) {
            val o = runCatching { JSONObject(text) }.getOrNull()
            val me = deviceId
            when {
                o == null -> send(error("bad_message", "Not a JSON object."))
                me == null -> if (o.optString("type") == "auth") auth(o) else send(error("not_authenticated", "Answer the challenge first."))
                else -> handle(me, o.optString("type"), o)
            }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            synchronized(srv.lock) {
                val id = deviceId ?: return
                if (online[id] !== this) return
                online.remove(id)
                srv.devices[id]?.lastSeenAt = now()
                endAll(id, "peer_disconnected")
            }
        }

        private fun auth(o: JSONObject) {
            val id = DeviceIds.normalize(o.optString("device_id"))
            val d = srv.devices[id]
            if (d == null) {
                send(error("unknown_device", "No device with this ID; register again."))
                close(4004, "unknown device")
                return
            }
            val verified = runCatching {
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(d.key)
                    update(authMessage(id, nonce))
                    verify(Base64.getDecoder().decode(o.optString("signature")))
                }
            }.getOrDefault(false)
            if (!verified) {
                send(error("bad_signature", "The signature does not match this device's key."))
                close(4401, "bad signature")
                return
            }
            if (d.status != "approved") {
                send(error("not_approved", "This device is ${d.status}.", status = d.status))
                close(4003, "not approved")
                return
            }
            // Another connection of the same device is replaced by this one.
            online.remove(id)?.let { old ->
                old.send(JSONObject().put("type", "replaced"))
                old.close(4001, "replaced")
                endAll(id, "peer_disconnected")
            }
            deviceId = id
            online[id] = this
            d.lastSeenAt = now()
            d.appVersion = o.optString("app_version", d.appVersion)
            send(JSONObject().put("type", "ready").put("device_id", id).put("name", d.name).put("ice_servers", ice())
                .put("ice_ttl", 3600).put("heartbeat_interval", 25).put("heartbeat_timeout", 75).put("server_time", now()))
        }

        private fun handle(me: String, type: String, o: JSONObject) {
            srv.devices[me]?.lastSeenAt = now()
            when (type) {
                "ping" -> send(JSONObject().put("type", "pong").put("t", o.opt("t")))
                "pong" -> Unit
                "get_ice" -> send(JSONObject().put("type", "ice_servers").put("ice_servers", ice()).put("ice_ttl", 3600))
                "presence" -> {
                    val ids = o.optJSONArray("ids") ?: JSONArray()
                    send(JSONObject().put("type", "presence_result").put("devices", JSONArray((0 until ids.length()).map {
                        val id = DeviceIds.normalize(ids.optString(it))
                        JSONObject().put("id", id).put("online", id in online)
                    })))
                }
                "session_request" -> request(me, o)
                "session_accept" -> session(me, type, o)?.let { s ->
                    if (s.host != me || s.active) {
                        send(error("no_session", "Nothing to accept.", type, s.id))
                        return
                    }
                    s.active = true
                    tell(s.viewer, JSONObject().put("type", "session_accepted").put("session_id", s.id).put("host", me)
                        .put("host_name", srv.devices[me]?.name ?: "").put("mode", s.mode))
                }
                "session_decline" -> session(me, type, o)?.let { s ->
                    val reason = o.optString("reason").ifEmpty { "declined" }
                    tell(if (s.viewer == me) s.host else s.viewer,
                        JSONObject().put("type", "session_declined").put("session_id", s.id).put("reason", reason))
                    end(s, reason)
                }
                "session_end" -> session(me, type, o)?.let { s ->
                    val msg = JSONObject().put("type", "session_ended").put("session_id", s.id)
                        .put("reason", if (s.active) "peer_ended" else "cancelled").put("by", me).put("detail", o.optString("reason", null))
                    tell(s.viewer, msg)
                    tell(s.host, msg)
                    end(s, msg.getString("reason"))
                }
                "offer", "answer", "ice", "auth_challenge", "auth_response" -> session(me, type, o)?.let { s ->
                    val peer = if (s.viewer == me) s.host else s.viewer
                    val key = if (type == "auth_response") "auth_proof" else "payload"
                    tell(peer, JSONObject().put("type", type).put("session_id", s.id).put("from", me).put(key, o.opt(key)))
                        ?: send(error("peer_offline", "The other device is offline.", type, s.id))
                }
                else -> send(error("unknown_type", "Unknown message type $type.", type))
            }
        }

        /** The live session [o] names, if this device is in it; otherwise answers `no_session`. */
        private fun session(me: String, type: String, o: JSONObject): StandInServer.Session? {
            val sid = o.optString("session_id")
            val s = srv.sessions[sid]?.takeIf { it.endedAt == null && (it.viewer == me || it.host == me) }
            if (s == null) send(error("no_session", "No such session.", type, sid))
            return s
        }

        private fun request(me: String, o: JSONObject) {
            val to = DeviceIds.normalize(o.optString("to"))
            val target = srv.devices[to]
            val refused = when {
                target == null || !DeviceIds.isValid(to) -> "unknown_target"
                to == me -> "invalid_target"
                target.status != "approved" -> "target_not_approved"
                to !in online -> "target_offline"
                live().any { it.host == to || it.viewer == to } -> "busy"
                else -> null
            }
            if (refused != null) {
                send(error(refused, refused.replace('_', ' '), "session_request"))
                return
            }
            val mode = o.optString("mode").ifEmpty { "attended" }
            val s = StandInServer.Session(UUID.randomUUID().toString(), me, to, mode, now())
            srv.sessions[s.id] = s
            send(JSONObject().put("type", "session_created").put("session_id", s.id).put("to", to).put("mode", mode).put("timeout", 60))
            tell(to, JSONObject().put("type", "incoming_session").put("session_id", s.id).put("from", me)
                .put("from_name", srv.devices[me]?.name ?: "").put("viewer_name", o.optString("viewer_name"))
                .put("mode", mode).put("timeout", 60))
            // An unanswered request times out after the 60 s both sides were told.
            srv.timers.schedule({
                synchronized(srv.lock) {
                    if (s.endedAt == null && !s.active) {
                        tell(s.viewer, JSONObject().put("type", "session_declined").put("session_id", s.id).put("reason", "timeout"))
                        tell(s.host, JSONObject().put("type", "session_ended").put("session_id", s.id).put("reason", "timeout"))
                        end(s, "timeout")
                    }
                }
            }, 60, TimeUnit.SECONDS)
        }
    }
}
