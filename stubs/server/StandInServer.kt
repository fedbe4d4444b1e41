// Stand-in for the product's servers, on 127.0.0.1: sign-in (/api/v1/auth/*), the admin API
// (/api/admin/*, /api/devices/*), device registration (/api/v1/devices/register), updates
// (/api/v1/app/latest, /download/*) and the relay WebSocket (/ws, see Relay.kt).
// Accounts, devices, releases and sessions live in memory.
package com.cybetro.remotedesk.stubs.server

import com.cybetro.remotedesk.cloud.DeviceIds
import java.net.InetAddress
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StandInServer {
    internal class Account(
        val id: Int, val username: String, var salt: String, var hash: String, val role: String,
        val createdAt: Long, var lastLoginAt: Long? = null,
    )

    internal class Device(
        val id: String, val keyB64: String, val key: PublicKey, var name: String, var model: String,
        var androidVersion: String, var appVersion: String, var status: String, var owner: String?,
        var lastSeenAt: Long? = null,
    )

    internal class Release(
        val version: String, val versionCode: Int, val sha256: String, val notes: String,
        val mandatory: Boolean, val uploadedAt: Long, val bytes: ByteArray,
    )

    /** A release upload in progress: bytes are appended at the offset until size and hash match. */
    private class Upload(
        val token: String, val total: Long, val sha256: String, var versionCode: Int, var notes: String,
        var mandatory: Boolean, val data: ByteArrayOutputStream = ByteArrayOutputStream(),
    )

    internal class Session(
        val id: String, val viewer: String, val host: String, val mode: String, val startedAt: Long,
        var active: Boolean = false, var endedAt: Long? = null, var endReason: String? = null,
    )

    private val server = MockWebServer()
    /** Guards every piece of state below, for HTTP and WebSocket alike. */
    internal val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    internal val devices = LinkedHashMap<String, Device>()
    private val releases = LinkedHashMap<String, Release>()
    private val uploads = HashMap<String, Upload>()
    internal val sessions = LinkedHashMap<String, Session>()
    private val audit = ArrayList<JSONObject>()
    private val random = SecureRandom()
    private var nextUserId = 1
    internal val timers = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-timers").apply { isDaemon = true } }
    internal val relay = Relay(this)

    /** Starts on 127.0.0.1, on [port] or a free one when 0. */
    fun start(port: Int = 0): StandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The server keeps every request it saw; uploads would pile up, so drop them.
                while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return try {
                    route(request)
                } catch (e: Exception) {
                    fail(500, e.message ?: "server error")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun url(path: String): String = baseUrl + path

    fun shutdown() {
        timers.shutdownNow()
        server.shutdown()
    }

    // --- routing ------------------------------------------------------------------------------

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return fail(400, "bad request")
        val s = url.pathSegments
        val m = r.method ?: ""
        if (url.encodedPath == "/ws") return MockResponse().withWebSocketUpgrade(relay.Conn())
        return synchronized(lock) {
            when {
                s.size == 4 && s[0] == "api" && s[1] == "v1" && s[2] == "auth" -> auth(m, s[3], r)
                url.encodedPath == "/api/v1/devices/register" && m == "POST" -> registerDevice(r)
                url.encodedPath == "/api/v1/app/latest" && m == "GET" -> latest()
                s.size == 2 && s[0] == "download" && m == "GET" -> download(s[1].removeSuffix(".apk"))
                s.size >= 3 && s[0] == "api" && (s[1] == "admin" || s[1] == "devices") -> {
                    val me = caller(r) ?: return@synchronized fail(401, "Your session has expired. Sign in again.")
                    if (me.role != "admin") fail(403, "Only an admin can do that.")
                    else admin(me, m, s.drop(1), r)
                }
                else -> fail(404, "Not found: $m ${url.encodedPath}")
            }
        }
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun fail(code: Int, message: String, error: String? = null) =
        json(code, JSONObject().put("message", message).put("error", error))

    private fun ok() = json(200, JSONObject().put("ok", true))

    private fun body(r: RecordedRequest): JSONObject =
        runCatching { JSONObject(r.body.readUtf8()) }.getOrElse { JSONObject() }

    private fun caller(r: RecordedRequest): Account? =
        r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let { accounts[it] }

    private fun now() = System.currentTimeMillis()

    private fun sha256Hex(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun hash(salt: String, password: String) = sha256Hex((salt + password).toByteArray())

    private fun setPassword(a: Account, password: String) {
        a.salt = UUID.randomUUID().toString()
        a.hash = hash(a.salt, password)
    }

    internal fun record(actorType: String, actor: String?, action: String, target: String?) {
        audit += JSONObject().put("id", audit.size + 1L).put("at", now()).put("actorType", actorType)
            .put("actor", actor).put("action", action).put("target", target)
    }

    // --- sign-in ------------------------------------------------------------------------------

    private fun auth(m: String, op: String, r: RecordedRequest): MockResponse = when ("$m $op") {
        "POST register", "POST login" -> {
            val b = body(r)
            val username = b.optString("username").trim()
            val password = b.optString("password")
            when {
                username.isEmpty() || password.isEmpty() -> fail(400, "Enter a username and a password.")
                op == "register" && username in accounts -> fail(409, "That username is taken.")
                op == "login" && accounts[username]?.let { hash(it.salt, password) == it.hash } != true ->
                    fail(401, "Wrong username or password.")
                else -> {
                    val a = accounts[username] ?: newAccount(username, password, if (accounts.isEmpty()) "admin" else "user")
                    a.lastLoginAt = now()
                    val token = UUID.randomUUID().toString()
                    tokens[token] = username
                    json(if (op == "register") 201 else 200, JSONObject().put("token", token).put("username", username).put("role", a.role))
                }
            }
        }
        "GET me" -> caller(r)?.let { a ->
            val o = JSONObject().put("role", a.role).put("username", a.username)
            if (a.role == "user") o.put("devices", JSONArray(devices.values.filter { it.owner == a.username }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("status", it.status)
            }))
            json(200, o)
        } ?: fail(401, "Your session has expired. Sign in again.")
        "POST logout" -> {
            r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens.remove(it) }
            ok()
        }
        else -> fail(404, "Not found")
    }

    private fun newAccount(username: String, password: String, role: String): Account =
        Account(nextUserId++, username, "", "", role, now())
            .also { setPassword(it, password); accounts[username] = it }

    // --- admin --------------------------------------------------------------------------------

    /** [s] is the path after "api": admin/... or devices/... */
    private fun admin(me: Account, m: String, s: List<String>, r: RecordedRequest): MockResponse {
        val q = r.requestUrl!!
        return when {
            s[0] == "devices" -> deviceAction(me, m, s[1], s.getOrNull(2), q.queryParameter("confirm") == "true", r)
            m == "GET" && s.size == 2 -> when (s[1]) {
                "devices" -> json(200, JSONArray(devices.values.map { d ->
                    JSONObject().put("id", d.id).put("name", d.name).put("status", d.status).put("model", d.model)
                        .put("androidVersion", d.androidVersion).put("appVersion", d.appVersion)
                        .put("online", relay.isOnline(d.id)).put("inSession", sessions.values.any {
                            it.endedAt == null && it.active && (it.viewer == d.id || it.host == d.id)
                        }).put("lastSeenAt", d.lastSeenAt)
                }))
                "sessions" -> json(200, JSONArray(sessions.values.reversed().map {
                    JSONObject().put("id", it.id).put("from", it.viewer).put("to", it.host).put("mode", it.mode)
                        .put("startedAt", it.startedAt).put("endedAt", it.endedAt).put("endReason", it.endReason)
                }))
                "audit" -> json(200, JSONArray(audit.reversed()))
                "users" -> json(200, JSONArray(accounts.values.map { a ->
                    JSONObject().put("id", a.id).put("username", a.username).put("role", a.role)
                        .put("deviceCount", devices.values.count { it.owner == a.username })
                        .put("lastLoginAt", a.lastLoginAt).put("createdAt", a.createdAt)
                }))
                "releases" -> json(200, JSONArray(releases.values.sortedByDescending { it.uploadedAt }.map {
                    JSONObject().put("version", it.version).put("versionCode", it.versionCode).put("size", it.bytes.size)
                        .put("mandatory", it.mandatory).put("uploadedAt", it.uploadedAt).put("notes", it.notes)
                }))
                else -> fail(404, "Not found")
            }
            s[1] == "users" -> users(me, m, s.getOrNull(2)?.toIntOrNull(), r)
            s[1] == "releases" && s.size == 3 && m == "DELETE" -> {
                releases.remove(s[2]) ?: return fail(404, "No release ${s[2]}.")
                record("admin", me.username, "release.delete", s[2])
                ok()
            }
            s[1] == "releases" && s.size == 4 && s[3] == "upload" -> upload(me, m, s[2], r)
            else -> fail(404, "Not found")
        }
    }

    private fun deviceAction(me: Account, m: String, id: String, action: String?, confirm: Boolean, r: RecordedRequest): MockResponse {
        val d = devices[DeviceIds.normalize(id)] ?: return fail(404, "No device with that ID.")
        when {
            m == "PATCH" && action == null -> {
                val name = body(r).optString("name").trim().take(64)
                if (name.isEmpty()) return fail(400, "Enter a name.")
                d.name = name
            }
            m == "POST" && action == "approve" -> d.status = "approved"
            m == "POST" && action == "disable" -> {
                d.status = "disabled"
                relay.kick(d.id, "device_disabled")
            }
            m == "POST" && action == "delete" -> {
                if (!confirm) return fail(400, "Deleting a device needs confirm=true.")
                devices.remove(d.id)
                relay.kick(d.id, "admin")
            }
            else -> return fail(404, "Not found")
        }
        record("admin", me.username, "device.${action ?: "rename"}", d.id)
        return ok()
    }

    private fun users(me: Account, m: String, id: Int?, r: RecordedRequest): MockResponse {
        if (m == "POST" && id == null) {
            val b = body(r)
            val username = b.optString("username").trim()
            val password = b.optString("password")
            if (username.isEmpty() || password.isEmpty()) return fail(400, "Enter a username and a password.")
            if (username in accounts) return fail(409, "That username is taken.")
            newAccount(username, password, "user")
            record("admin", me.username, "user.create", username)
            return json(201, JSONObject().put("ok", true))
        }
        val a = accounts.values.find { it.id == id } ?: return fail(404, "No such user.")
        when (m) {
            "PATCH" -> {
                val password = body(r).optString("password")
                if (password.isEmpty()) return fail(400, "Enter a password.")
                setPassword(a, password)
                tokens.values.removeAll { it == a.username }
                record("admin", me.username, "user.reset_password", a.username)
            }
            "DELETE" -> {
                if (a === me) return fail(400, "You can't delete your own account.")
                accounts.remove(a.username)
                tokens.values.removeAll { it == a.username }
                devices.values.filter { it.owner == a.username }.forEach { it.owner = null }
                record("admin", me.username, "user.delete", a.username)
            }
            else -> return fail(404, "Not found")
        }
        return ok()
    }

    // --- releases and updates -----------------------------------------------------------------

    private fun upload(me: Account, m: String, version: String, r: RecordedRequest): MockResponse {
        val q = r.requestUrl!!
        val token = q.queryParameter("token")
        if (m == "DELETE") {
            uploads.remove(version)?.let { record("admin", me.username, "release.discard_upload", version) }
            return ok()
        }
        if (m != "POST") return fail(404, "Not found")
        if (token == null) {
            // Start or resume: a partial of the same file continues where it ended.
            val b = body(r)
            if (version in releases) return fail(409, "Version $version is already published.")
            val total = b.optLong("totalSize", -1)
            val sha = b.optString("sha256").lowercase()
            if (total <= 0 || sha.length != 64) return fail(400, "totalSize and sha256 are required.")
            val up = uploads[version]?.takeIf { it.total == total && it.sha256 == sha }
                ?: Upload(UUID.randomUUID().toString(), total, sha, 0, "", false).also { uploads[version] = it }
            up.versionCode = b.optInt("versionCode")
            up.notes = b.optString("notes")
            up.mandatory = b.optBoolean("mandatory")
            return json(200, JSONObject().put("token", up.token).put("completed", up.data.size()))
        }
        val up = uploads[version] ?: return fail(404, "No upload of $version in progress.")
        if (token != up.token) return fail(409, "This upload was restarted; resume it.")
        val offset = q.queryParameter("offset")?.toLongOrNull()
        if (offset != up.data.size().toLong()) return fail(409, "Expected offset ${up.data.size()}.")
        up.data.write(r.body.readByteArray())
        val size = up.data.size().toLong()
        if (size > up.total) {
            uploads.remove(version)
            return fail(400, "More bytes than announced; start again.")
        }
        if (size == up.total) {
            uploads.remove(version)
            val bytes = up.data.toByteArray()
            if (sha256Hex(bytes) != up.sha256) return fail(409, "The file doesn't match its SHA-256; start again.", "checksum_mismatch")
            releases[version] = Release(version, up.versionCode, up.sha256, up.notes, up.mandatory, now(), bytes)
            record("admin", me.username, "release.publish", version)
        }
        return json(200, JSONObject().put("completed", size).put("published", size == up.total))
    }

    private fun newest(): Release? = releases.values.maxWithOrNull(compareBy({ it.versionCode }, { it.uploadedAt }))

    private fun latest(): MockResponse {
        val rel = newest() ?: return fail(404, "No release published.")
        val minVersion = releases.values.filter { it.mandatory }.maxByOrNull { it.versionCode }?.version ?: "0.0.0"
        return json(200, JSONObject().put("version", rel.version).put("version_code", rel.versionCode)
            .put("notes", rel.notes).put("url", url("/download/${rel.version}.apk")).put("sha256", rel.sha256).put("min_version", minVersion))
    }

    private fun download(version: String): MockResponse {
        val rel = (if (version == "latest") newest() else releases[version]) ?: return fail(404, "No such release.")
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(rel.bytes))
    }

    // --- device registration ------------------------------------------------------------------

    private fun registerDevice(r: RecordedRequest): MockResponse {
        val b = body(r)
        val keyB64 = b.optString("public_key")
        val key = runCatching {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(keyB64)))
        }.getOrElse { return fail(400, "public_key is not an EC public key.", "bad_public_key") }
        // A user's token vouches for the device; without one it waits for an admin.
        val owner = caller(r)
        val existing = devices.values.find { it.keyB64 == keyB64 }
        val d = existing ?: Device(
            newDeviceId(), keyB64, key, "", "", "", "", if (owner != null) "approved" else "pending", owner?.username,
        ).also { devices[it.id] = it }
        d.name = b.optString("name").ifEmpty { d.name.ifEmpty { "Android" } }
        d.model = b.optString("model")
        d.androidVersion = b.optString("android_version")
        d.appVersion = b.optString("app_version")
        if (existing != null && owner != null && d.status == "pending") {
            d.status = "approved"
            d.owner = owner.username
        }
        if (existing == null) record("device", d.id, "device.register", d.id)
        return json(if (existing == null) 201 else 200, JSONObject().put("device_id", d.id).put("status", d.status).put("name", d.name))
    }

    private fun newDeviceId(): String {
        while (true) {
            val id = DeviceIds.normalize((100_000_000 + random.nextInt(900_000_000)).toString())
            if (DeviceIds.isValid(id) && id !in devices) return id
        }
    }

    companion object {
        /** Keeps MockWebServer's per-request log lines out of the output (held so it isn't collected). */
        private val quiet = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        /** Starts the stand-in on the port given (8787 by default), prints its URL and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = StandInServer().start(args.firstOrNull()?.toInt() ?: 8787)
            println(s.baseUrl)
            Thread.currentThread().join()
        }
    }
}
