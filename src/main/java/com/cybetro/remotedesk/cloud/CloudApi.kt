package com.cybetro.remotedesk.cloud

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for the worker's device-registration HTTP API.
 *
 * `POST /api/v1/devices/register` returns the device's ID and its [DeviceStatus]. [register]
 * executes the request through a caller-supplied [OkHttpClient] and maps the outcome onto a
 * [Result].
 */
class CloudApi(
    private val http: OkHttpClient,
    private val endpoints: CloudEndpoints,
) {
    /** Fields the registration request carries. */
    data class DeviceInfo(
        val name: String,
        val model: String,
        val androidVersion: String,
        val appVersion: String,
        /** Optional fingerprint; omitted when null/blank. */
        val fingerprint: String? = null,
        /**
         * Optional auth token, sent as `Authorization: Bearer` when present. Null/blank = omitted.
         */
        val authToken: String? = null,
    )

    /** Outcome of a registration attempt. */
    sealed interface Result {
        /** Success (HTTP 200 or 201, the latter meaning newly created). */
        data class Registered(val deviceId: String, val status: DeviceStatus, val created: Boolean) : Result

        /** Rate-limited (HTTP 429); retry after the worker's window. */
        data class RateLimited(val retryAfterSeconds: Long) : Result

        /** Rejection reported by the worker with any 4xx status. */
        data class Rejected(val code: String, val message: String) : Result

        /** Network failure, an unexpected reply or another HTTP status. */
        data class Failed(val message: String) : Result
    }

    /** Execute the registration against the worker (blocking; call off the main thread). */
    fun register(publicKeyB64: String, info: DeviceInfo): Result {
        // Only name is trimmed. A blank name such as "   " becomes "Android", while the other
        // fields are just capped.
        val body = JSONObject()
            .put("public_key", publicKeyB64)
            .put("name", info.name.trim().take(64).ifEmpty { "Android" })
            .put("model", info.model.take(64))
            .put("android_version", info.androidVersion.take(32))
            .put("app_version", info.appVersion.take(32))
            .apply { if (!info.fingerprint.isNullOrBlank()) put("fingerprint", info.fingerprint) }
        val request = Request.Builder()
            .url(endpoints.register)
            .post(body.toString().toRequestBody(JSON))
            .header("Accept", "application/json")
            .apply {
                // A blank token omits the header entirely rather than sending a bare "Bearer ".
                if (!info.authToken.isNullOrBlank()) {
                    header("Authorization", "Bearer ${info.authToken}")
                }
            }
            .build()
        return try {
            // use closes the response, releasing the connection even when reading or parsing the
            // body fails.
            http.newCall(request).execute().use { resp ->
                val responseBody = resp.body?.string().orEmpty()
                // A body that is not JSON, such as an empty or HTML error page, gives a null json
                // instead of throwing. Every branch below must tolerate null.
                val json = runCatching { JSONObject(responseBody) }.getOrNull()
                // 429 is matched before the 400..499 range, so rate limiting is never reported as
                // Rejected.
                when (resp.code) {
                    200, 201 -> {
                        val id = json?.optString("device_id").orEmpty()
                        val st = DeviceStatus.of(json?.optString("status"))
                        // A 200/201 still counts as Failed when the id fails DeviceIds.isValid or
                        // the status is unknown. Only 201 marks the device as newly created.
                        if (DeviceIds.isValid(id) && st != null) Result.Registered(id, st, created = resp.code == 201)
                        else Result.Failed("unexpected reply: $responseBody")
                    }
                    // Falls back to 60 seconds when the body is unparsable or retry_after is
                    // missing.
                    429 -> Result.RateLimited(json?.optLong("retry_after", 60L) ?: 60L)
                    in 400..499 -> Result.Rejected(
                        code = json?.optString("error")?.ifEmpty { null } ?: "http_${resp.code}",
                        message = json?.optString("message")?.ifEmpty { null } ?: responseBody.take(200),
                    )
                    else -> Result.Failed("HTTP ${resp.code}")
                }
            }
        } catch (e: IOException) {
            // Only IOException is mapped to Failed; other exceptions reach the caller. The class
            // name stands in when the message is null.
            Result.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
