/*
 * Posts a named admin action for one device with an empty body, and fails the Result when there is
 * no session or the status is not 2xx.
 */
package com.cybetro.remotedesk.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts an admin action for a device, with an optional query string. */
internal suspend fun AdminApi.deviceAction(id: String, action: String, query: String): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // For id abc, action lock and query x=1 the path is /api/v1/admin/devices/abc/lock?x=1; an
        // empty query adds no question mark.
        val path = "/api/v1/admin/devices/$id/$action" + if (query.isNotEmpty()) "?$query" else ""
        val req = AdminApi.authedRequest(path)
            ?.post("".toRequestBody(null))
            ?.build()
            ?: error("not logged in")
        http.newCall(req).execute().use { r -> if (!r.isSuccessful) error("HTTP ${r.code}") }
    }
}
