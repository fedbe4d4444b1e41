/*
 * Wraps the server's admin HTTP endpoints for devices, sessions, the audit log, moderator accounts
 * and APK releases, each call running on Dispatchers.IO. Every request starts from authedRequest,
 * which adds a bearer token from AuthManager; when there is no token, nothing is sent and the call
 * fails or returns "session expired". Most calls return a Result: a non-2xx reply becomes a
 * failure whose message comes from errorMessage, or else "server error" for 5xx and "error <code>"
 * otherwise. Publishing a release takes three steps in order: pickApk copies and parses a local
 * APK into a PickedApk, uploadRelease sends that file in chunks, and pauseUpload or discardUpload
 * act on an upload in progress. Two pieces of state are shared: the two lazily built HTTP clients
 * and the volatile uploadPaused flag.
 */
package com.cybetro.remotedesk.auth

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Admin operations against the server, each a single function so the per-device screens stay dumb.
 * Network calls run on [Dispatchers.IO].
 */
object AdminApi {
    /**
     * One row of /api/admin/devices; model, androidVersion and appVersion are read with optString,
     * so missing keys become empty strings, and inSession defaults to false.
     */
    data class Device(
        val id: String,
        val name: String,
        val status: String,
        val model: String,
        val androidVersion: String,
        val appVersion: String,
        val online: Boolean,
        val inSession: Boolean,
        val lastSeenAt: Long?,
    )

    /** One moderator/admin account. */
    data class AdminUser(
        val id: Int,
        val username: String,
        val deviceCount: Int,
        val lastLoginAt: Long?,
        val createdAt: Long,
    )

    internal val base: String get() = (System.getProperty("rd.auth.base") ?: "https://server.example").trimEnd('/')
    /**
     * Built on first use and shared by every call except the chunked upload, with 15-second
     * connect and read timeouts.
     */
    internal val http by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    }
    internal val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns null when AuthManager has no current token, and each caller turns that null into a
     * "session expired" failure; path must begin with '/' because it is appended directly to base.
     */
    internal fun authedRequest(path: String): Request.Builder? {
        val token = AuthManager.currentToken() ?: return null
        return Request.Builder().url("$base$path").header("Authorization", "Bearer $token")
    }

    /**
     * Used only by uploadRelease; the write timeout is in minutes because each chunk request
     * carries up to UPLOAD_CHUNK bytes.
     */
    internal val uploadHttp by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .build()
    }

    /**
     * Lists devices; a required key (id, name, status, online) that is missing makes getString or
     * getBoolean throw, so the whole Result fails rather than dropping one row.
     */
    suspend fun devices(): Result<List<Device>> = withContext(Dispatchers.IO) {
        runCatching {
            // error() throws IllegalStateException, which runCatching turns into Result.failure
            // with this message.
            val req = authedRequest("/api/admin/devices")?.build() ?: error("session expired")
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // errorMessage reads the body, which is safe only because this branch throws
                    // before the body is read again; a 404 with no JSON message yields "error
                    // 404".
                    error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                }
                // A missing body becomes "", and JSONArray("") throws, so an empty 200 reply is a
                // failure, not an empty list.
                val arr = JSONArray(resp.body?.string().orEmpty())
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    Device(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        status = o.getString("status"),
                        model = o.optString("model"),
                        androidVersion = o.optString("androidVersion"),
                        appVersion = o.optString("appVersion"),
                        online = o.getBoolean("online"),
                        inSession = o.optBoolean("inSession", false),
                        lastSeenAt = if (o.isNull("lastSeenAt")) null else o.getLong("lastSeenAt"),
                    )
                }
            }
        }
    }

    /**
     * approve, disable and delete share deviceAction; only delete adds confirm=true to the query
     * string.
     */
    suspend fun approve(id: String): Result<Unit> = deviceAction(id, "approve")
    suspend fun disable(id: String): Result<Unit> = deviceAction(id, "disable")
    suspend fun delete(id: String): Result<Unit> = deviceAction(id, "delete", "confirm=true")

    /**
     * Sends a PATCH to the device resource with a body of just {"name": name}.
     */
    suspend fun rename(id: String, name: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("name", name).toString().toRequestBody(jsonType)
            val req = authedRequest("/api/devices/$id")?.patch(body)?.build() ?: error("session expired")
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                }
                // Makes the use block evaluate to Unit so the Result type matches.
                Unit
            }
        }
    }

    /**
     * Posts an empty JSON object to /api/devices/{id}/{action}; e.g. delete produces
     * "/api/devices/abc/delete?confirm=true".
     */
    private suspend fun deviceAction(id: String, action: String, query: String = ""): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = "{}".toRequestBody(jsonType)
                // [query] is passed without the leading '?'
                val path = "/api/devices/$id/$action" + if (query.isEmpty()) "" else "?$query"
                // POST needs a request body in OkHttp, which is why the empty "{}" body is built
                // above.
                val req = authedRequest(path)?.post(body)?.build()
                    ?: error("session expired")
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                    }
                    Unit
                }
            }
        }

    /**
     * Past-session counts for the dashboard: total sessions listed by `/api/admin/sessions`
     * plus how many started in the last 30 days (i.e. since `now - 30d`).
     */
    suspend fun recentSessionsSummary(): Result<Pair<Int, Int>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authedRequest("/api/admin/sessions")?.build() ?: error("session expired")
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                }
                val arr = JSONArray(resp.body?.string().orEmpty())
                // 30 days × 86,400,000 ms = 2,592,000,000 ms, which is more than Int.MAX_VALUE
                // (2,147,483,647), so the L suffixes keep the product in Long.
                val cutoff = System.currentTimeMillis() - 30L * 86_400_000L
                var count30 = 0
                for (i in 0 until arr.length()) {
                    // A session without startedAt reads as 0, always older than the cutoff, so it
                    // counts toward the total but not toward the 30-day figure.
                    if (arr.getJSONObject(i).optLong("startedAt", 0L) >= cutoff) count30++
                }
                // First is the total number of listed sessions, second is how many started within
                // the last 30 days.
                arr.length() to count30
            }
        }
    }

    /**
     * One audit entry; at is read as a Long like the other timestamps in this object.
     */
    data class AuditRow(
        val id: Long,
        val at: Long,
        val actorType: String,
        val actor: String?,
        val action: String,
        val target: String?,
    )

    /** The device-history audit log. */
    suspend fun auditRows(): Result<List<AuditRow>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authedRequest("/api/admin/audit")?.build() ?: error("session expired")
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                }
                val arr = JSONArray(resp.body?.string().orEmpty())
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    // actor and target map both a missing key and an empty string to null via
                    // ifEmpty; id, at, actorType and action are required and throw if absent.
                    AuditRow(
                        id = o.getLong("id"),
                        at = o.getLong("at"),
                        actorType = o.getString("actorType"),
                        actor = o.optString("actor").ifEmpty { null },
                        action = o.getString("action"),
                        target = o.optString("target").ifEmpty { null },
                    )
                }
            }
        }
    }

    /** All moderators/admins. */
    suspend fun users(): Result<List<AdminUser>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authedRequest("/api/admin/users")?.build() ?: error("session expired")
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                }
                val arr = JSONArray(resp.body?.string().orEmpty())
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    // deviceCount defaults to 0, lastLoginAt is null only when the JSON value is
                    // null, and createdAt is required.
                    AdminUser(
                        id = o.getInt("id"),
                        username = o.getString("username"),
                        deviceCount = o.optInt("deviceCount", 0),
                        lastLoginAt = if (o.isNull("lastLoginAt")) null else o.getLong("lastLoginAt"),
                        createdAt = o.getLong("createdAt"),
                    )
                }
            }
        }
    }

    /** Create a moderator account. */
    suspend fun createUser(username: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The password is sent in the JSON body; nothing from a successful reply is read.
            val body = JSONObject().put("username", username).put("password", password).toString()
                .toRequestBody(jsonType)
            val req = authedRequest("/api/admin/users")?.post(body)?.build() ?: error("session expired")
            // On success the use block evaluates to Unit from the if, which satisfies
            // Result<Unit>.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                }
            }
        }
    }

    /** Reset a moderator's password. */
    suspend fun resetUserPassword(userId: Int, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Only the password field is sent, so the PATCH changes nothing else on the account.
            val body = JSONObject().put("password", password).toString().toRequestBody(jsonType)
            val req = authedRequest("/api/admin/users/$userId")?.patch(body)?.build()
                ?: error("session expired")
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                }
            }
        }
    }

    /** Delete a moderator account. */
    suspend fun deleteUser(userId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // DELETE with no body; any non-2xx reply becomes a failure carrying the server's
            // message.
            val req = authedRequest("/api/admin/users/$userId")?.delete()?.build() ?: error("session expired")
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                }
            }
        }
    }

    /** The human-readable `message` from a JSON error body, or null if absent/blank/unparseable. */
    internal fun errorMessage(r: Response): String? =
        runCatching { JSONObject(r.body?.string().orEmpty()).optString("message") }
            .getOrNull()?.takeIf { it.isNotBlank() }

    /**
     * One released APK; versionCode is null when the server sends JSON null, and notes defaults to
     * "".
     */
    data class Release(
        val version: String,
        val versionCode: Int?,
        val size: Long,
        val mandatory: Boolean,
        val uploadedAt: Long,
        val notes: String,
    )

    /** Released APK versions on the server. */
    suspend fun releases(): Result<List<Release>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authedRequest("/api/admin/releases")?.build() ?: error("session expired")
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                }
                val arr = JSONArray(resp.body?.string().orEmpty())
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    Release(
                        version = o.getString("version"),
                        versionCode = if (o.isNull("versionCode")) null else o.getInt("versionCode"),
                        size = o.getLong("size"),
                        mandatory = o.optBoolean("mandatory", false),
                        uploadedAt = o.getLong("uploadedAt"),
                        notes = o.optString("notes", ""),
                    )
                }
            }
        }
    }

    /**
     * A picked-and-parsed APK ready to upload: the local temp [file], its parsed [version]/[versionCode]
     * from the APK's own manifest, the byte [size], and its [sha256].
     */
    data class PickedApk(
        val file: File,
        val name: String,
        val version: String,
        val versionCode: Int,
        val size: Long,
        val sha256: String,
    )

    /** Result of picking an APK: a parsed [Ok] or an [Error] code the UI turns into a message. */
    sealed interface PickResult {
        data class Ok(val apk: PickedApk) : PickResult
        /**
         * code holds the text pickApk builds, either one of its fixed messages or a caught
         * exception's message.
         */
        data class Error(val code: String) : PickResult
    }

    /**
     * Copy the chosen SAF [apkUri] to a private temp file, parse its version + hash it, or return the
     * reason it can't be used. The temp file is reused directly as the upload source.
     */
    suspend fun pickApk(context: Context, apkUri: Uri): PickResult = withContext(Dispatchers.IO) {
        // The millisecond timestamp gives each pick its own cache file; on success this file is
        // handed to uploadRelease as the upload source.
        val tmp = File(context.cacheDir, "pick-${System.currentTimeMillis()}.apk")
        runCatching {
            // openInputStream can return null, and only that case reaches the Elvis, because use
            // returns the byte count from copyTo.
            context.contentResolver.openInputStream(apkUri)?.use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            } ?: return@runCatching PickResult.Error("Couldn't read the APK file.")
            val pm = context.packageManager
            // API 33 and up use the PackageInfoFlags overload; older releases use the deprecated
            // int-flags overload, with no extra flags in either case.
            val info = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageArchiveInfo(tmp.absolutePath, android.content.pm.PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") pm.getPackageArchiveInfo(tmp.absolutePath, 0)
            } ?: return@runCatching PickResult.Error("Not a valid APK (couldn't read its version).")
            // An APK with no versionName is labeled "0".
            val version = info.versionName ?: "0"
            // On API 28+, toInt keeps only the low 32 bits of longVersionCode, e.g. 0x1_0000_0005
            // becomes 5.
            val code = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) info.longVersionCode.toInt()
                       else @Suppress("DEPRECATION") info.versionCode
            // The display name embeds the version, e.g. "RemoteDesk v1.4.2.apk"; size and hash are
            // taken from the copied file, not from the URI.
            PickResult.Ok(
                PickedApk(
                    file = tmp,
                    name = "RemoteDesk v$version.apk",
                    version = version,
                    versionCode = code,
                    size = tmp.length(),
                    sha256 = sha256(tmp),
                ),
            )
        }.getOrElse { PickResult.Error(it.message ?: "Failed to read the APK.") }
            // A file that can't be used is not left in the cache.
            .also { if (it is PickResult.Error) tmp.delete() }
    }

    /**
     * Streams the file in 64 KiB blocks, so large APKs are never fully loaded into memory; the
     * result is 64 lowercase hex characters.
     */
    internal fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(65536)
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Each byte becomes two hex digits, and "%02x" formats a negative Byte as unsigned, e.g.
        // -1 becomes "ff".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Result of an upload: success (with the size + mandatory flag), a recoverable failure, or a pause. */
    sealed interface UploadResult {
        /**
         * size and mandatory are the values passed to uploadRelease, not values read from the
         * server.
         */
        data class Ok(val size: Long, val mandatory: Boolean) : UploadResult
        data class Error(val code: String) : UploadResult
        /** Paused by the admin (Stop) at [percent]. */
        data class Paused(val percent: Int) : UploadResult
    }

    // Bytes sent per upload request.
    private const val UPLOAD_CHUNK = 1024 * 1024
    /**
     * Volatile so a pauseUpload call from the UI thread is seen by the upload loop running on an
     * IO thread.
     */
    @Volatile internal var uploadPaused = false
    /** Asks a running [uploadRelease] to pause; it checks this between chunks. */
    fun pauseUpload() { uploadPaused = true }

    /** Delete the server's partial file of an interrupted upload of [version]. */
    suspend fun discardUpload(version: String): Any? = withContext(Dispatchers.IO) {
        // The response status is not checked and the response is closed at once; with no token
        // nothing is sent, and any exception stays inside the returned Result.
        runCatching {
            authedRequest("/api/admin/releases/$version/upload")?.delete()?.build()
                ?.let { http.newCall(it).execute().close() }
        }
    }

    /**
     * Upload a parsed [apk] in [UPLOAD_CHUNK]-sized requests, starting where the server's partial file
     * ends. [onProgress] gets the percent sent after each chunk; [pauseUpload] stops between chunks.
     */
    suspend fun uploadRelease(
        apk: PickedApk,
        notes: String?,
        mandatory: Boolean,
        onProgress: (Int) -> Unit,
    ): UploadResult = withContext(Dispatchers.IO) {
        // Clears any pause left over from a previous upload; a pauseUpload call made before this
        // line runs is therefore lost.
        uploadPaused = false
        try {
            // The start request gives the server the whole file's size, hash, versionCode, notes
            // and mandatory flag before any bytes are sent.
            val startBody = JSONObject()
                .put("totalSize", apk.size)
                .put("sha256", apk.sha256)
                .put("versionCode", apk.versionCode)
                .put("notes", notes ?: "")
                .put("mandatory", mandatory)
                .toString().toRequestBody(jsonType)
            // The same path as the chunk requests, but with no token or offset query.
            val startReq = authedRequest("/api/admin/releases/${apk.version}/upload")?.post(startBody)?.build()
                ?: return@withContext UploadResult.Error("session expired")
            // The reply is parsed inside use because the body cannot be read after the response is
            // closed.
            val start = uploadHttp.newCall(startReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // Unlike the Result-based calls, 5xx replies are not mapped to "server error";
                    // a 503 yields "error 503".
                    return@withContext UploadResult.Error(errorMessage(resp) ?: "error ${resp.code}")
                }
                JSONObject(resp.body?.string().orEmpty())
            }
            // Echoed on every chunk request; optString gives "" if the start reply has no token.
            val token = start.optString("token")
            // Bytes the server already holds from an earlier, interrupted upload.
            var offset = start.optLong("completed", 0L)
            apk.file.inputStream().use { input ->
                if (offset > 0) input.skip(offset)
                val buf = ByteArray(UPLOAD_CHUNK)
                // A 2,621,440-byte file sends chunks of 1,048,576, 1,048,576 and 524,288 bytes;
                // the pause check runs before each read, so a chunk already in flight still
                // finishes.
                while (offset < apk.size) {
                    // The percent is computed in Long before toInt, e.g. offset 1,048,576 of
                    // 2,621,440 gives 40.
                    if (uploadPaused) return@withContext UploadResult.Paused((offset * 100 / apk.size).toInt())
                    val n = input.read(buf)
                    // End of stream ends the loop early.
                    if (n <= 0) break
                    // Only the first n bytes of buf are sent; buf can be reused because execute()
                    // finishes each request before the next read overwrites it.
                    val chunk = buf.toRequestBody("application/octet-stream".toMediaType(), 0, n)
                    // The offset in the query tells the server where this chunk belongs in the
                    // partial file.
                    val req = authedRequest("/api/admin/releases/${apk.version}/upload?token=$token&offset=$offset")
                        ?.post(chunk)?.build() ?: return@withContext UploadResult.Error("session expired")
                    uploadHttp.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            return@withContext UploadResult.Error(errorMessage(resp) ?: "error ${resp.code}")
                        }
                    }
                    // offset advances only after the server accepts the chunk, so a failed chunk
                    // is resent from the same offset on a resumed upload.
                    offset += n
                    onProgress((offset * 100 / apk.size).toInt())
                }
            }
            UploadResult.Ok(apk.size, mandatory)
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: Exception) {
            // An exception raised while a pause is pending reports Paused(0), not the real
            // progress; any other exception becomes "upload interrupted".
            if (uploadPaused) UploadResult.Paused(0) else UploadResult.Error("upload interrupted")
        }
    }

    /** Delete a released APK version. */
    suspend fun deleteRelease(version: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Deletes the released version on the server; failures carry the same messages as the
        // other Result calls.
        runCatching {
            val req = authedRequest("/api/admin/releases/$version")?.delete()?.build()
                ?: error("session expired")
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error(errorMessage(resp) ?: if (resp.code >= 500) "server error" else "error ${resp.code}")
                }
            }
        }
    }

    /**
     * Compare dotted versions: 1 if [a] > [b], 0 if equal, -1 if older. Missing or non-numeric
     * segments count as 0, so `1.3` == `1.3.0`.
     */
    fun versionCompare(a: String, b: String): Int {
        // Splits on dots, and any segment that is not an integer, such as "3-beta", counts as 0.
        val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
        // Shorter versions are padded with zeros, so "1.10" against "1.9" compares [1,10] with
        // [1,9] and returns 1 at the second segment.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = (pa.getOrElse(i) { 0 }).compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        // Reached only when every segment matches, e.g. "1.3" and "1.3.0".
        return 0
    }

}
