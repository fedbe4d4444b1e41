/*
 * Deletes the release named by version through the admin API and reports any failure in the
 * returned Result.
 */
package com.cybetro.remotedesk.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/** Deletes a release by version. */
internal suspend fun AdminApi.deleteRelease(version: String): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val req = AdminApi.authedRequest("/api/v1/admin/releases/$version/delete")
            ?.post("".toRequestBody(null))
            ?.build()
            ?: error("not logged in")
        http.newCall(req).execute().use { r -> if (!r.isSuccessful) error("HTTP ${r.code}") }
    }
}
