package com.cybetro.remotedesk.auth

import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Chunked, resumable release upload (admin):
 *
 *   1. GET  <path>            → learn how many bytes the server already has
 *   2. PUT  <path>?offset=N   → stream 1 MiB chunks
 *   3. POST <path>/finish     → server checks sha256 and publishes the update
 *
 * A checksum mismatch on finish is retried once.
 */
suspend fun uploadRelease(
    apk: AdminApi.PickedApk,
    onProgress: (Int) -> Unit,
    notes: String,
    mandatory: Boolean,
): AdminApi.UploadResult = withContext(Dispatchers.IO) {
    // Clear any pause left from an earlier run, or the chunk loop would return Paused before
    // sending anything.
    AdminApi.uploadPaused = false
    val token = AuthManager.currentToken() ?: return@withContext AdminApi.UploadResult.Error("not_logged_in")
    val authHeader = "Authorization" to "Bearer $token"
    val base = "${AdminApi.base}/api/v1/admin/releases/upload/${apk.version}"
    val total = apk.size
    var checksumRetried = false
    var result: AdminApi.UploadResult

    while (true) {
        // 1. Ask the server how much it already has (resume point).
        var received = run {
            val req = Request.Builder().url(base).header(authHeader.first, authHeader.second).build()
            val resp = runCatching { AdminApi.uploadHttp.newCall(req).execute() }
                .getOrElse { return@withContext AdminApi.UploadResult.Error("network") }
            try {
                if (!resp.isSuccessful) return@withContext AdminApi.UploadResult.Error("HTTP ${resp.code}")
                JSONObject(resp.body?.string() ?: "").optLong("received", 0)
            } finally {
                resp.close()
            }
        }
        // Example: the server holds 6 MiB of a 5 MiB file; resuming would seek past the end, so
        // restart at 0.
        if (received > total) received = 0 // server partial bigger than our file: start over
        // Example: 3 MiB of 12 MiB reports 25. A zero-size file reports 0 instead of dividing by
        // zero.
        onProgress(if (total > 0) (received * 100 / total).toInt() else 0)

        // 2. Stream the missing tail in 1 MiB chunks.
        RandomAccessFile(apk.file, "r").use { raf ->
            val buf = ByteArray(1_048_576)
            while (received < total) {
                if (AdminApi.uploadPaused) {
                    return@withContext AdminApi.UploadResult.Paused(
                        if (total > 0) (received * 100 / total).toInt() else 0,
                    )
                }
                // Seek to the server's count, not a local tally, since it may have kept fewer
                // bytes than were sent.
                raf.seek(received)
                // The last chunk is short: a 2.5 MiB file with 2 MiB received asks for 524288
                // bytes.
                val want = minOf(1_048_576L, total - received).toInt()
                val n = raf.read(buf, 0, want)
                val chunk = buf.copyOf(n)
                val req = Request.Builder()
                    .url("$base?offset=$received")
                    .header(authHeader.first, authHeader.second)
                    .put(chunk.toRequestBody("application/octet-stream".toMediaType()))
                    .build()
                val resp = runCatching { AdminApi.uploadHttp.newCall(req).execute() }
                    .getOrElse { return@withContext AdminApi.UploadResult.Error("network") }
                received = try {
                    if (!resp.isSuccessful) return@withContext AdminApi.UploadResult.Error("HTTP ${resp.code}")
                    // Without a "received" field, the whole chunk counts as accepted.
                    JSONObject(resp.body?.string() ?: "").optLong("received", received + n)
                } finally {
                    resp.close()
                }
            }
        }
        onProgress(100)

        // 3. Verify + publish. A 409 checksum_mismatch gets one retry.
        val body = JSONObject()
            .put("version_code", apk.versionCode)
            .put("sha256", apk.sha256)
            .put("notes", notes)
            .put("mandatory", mandatory)
            .toString()
            .toRequestBody(AdminApi.jsonType)
        val finishReq = Request.Builder()
            .url("$base/finish")
            .header(authHeader.first, authHeader.second)
            .post(body)
            .build()
        val finishResp = runCatching { AdminApi.uploadHttp.newCall(finishReq).execute() }
            .getOrElse { return@withContext AdminApi.UploadResult.Error("network") }
        // The body is read inside try, before close releases it. A body that is not JSON, such as
        // a gateway's error page, reads as an empty object.
        val (ok, code, json) = try {
            Triple(finishResp.isSuccessful, finishResp.code,
                runCatching { JSONObject(finishResp.body?.string() ?: "") }.getOrElse { JSONObject() })
        } finally {
            finishResp.close()
        }

        // Only the first checksum mismatch is retried; a second one falls through as an Error.
        if (code == 409 && json.optString("error") == "checksum_mismatch" && !checksumRetried) {
            checksumRetried = true
            // The loop restarts at step 1, so the server's resume point decides what is re-sent.
            continue // ask for the resume point again and re-stream
        }
        result = if (ok) {
            AdminApi.UploadResult.Ok(json.optLong("size"), json.optBoolean("mandatory"))
        } else {
            AdminApi.UploadResult.Error(json.optString("error").ifBlank { "HTTP $code" })
        }
        break
    }
    result
}
