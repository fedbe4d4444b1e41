/*
 * Sends an authenticated POST to the admin rename path for the given device id, with the new name
 * in a JSON body, on the IO dispatcher, and returns thrown failures inside the Result.
 */
package com.cybetro.remotedesk.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Rename a device. Failures are returned in the [Result]. */
suspend fun rename(id: String, name: String): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val request = AdminApi.authedRequest("/api/v1/admin/devices/$id/rename")
            ?: error("not logged in")
        val body = JSONObject().put("name", name).toString()
            .toRequestBody(AdminApi.jsonType)
        // use closes the response even when the status check throws, and a non-2xx reply reports
        // only its status code.
        AdminApi.http.newCall(request.post(body).build()).execute().use { r ->
            if (!r.isSuccessful) error("HTTP ${r.code}")
        }
    }
}
