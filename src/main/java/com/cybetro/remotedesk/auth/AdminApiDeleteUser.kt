/*
 * Deletes the user with the given numeric id through the admin API and reports any failure in the
 * returned Result.
 */
package com.cybetro.remotedesk.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/** Deletes a user account. */
internal suspend fun AdminApi.deleteUser(userId: Int): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val req = AdminApi.authedRequest("/api/v1/admin/users/$userId/delete")
            ?.post("".toRequestBody(null))
            ?.build()
            ?: error("not logged in")
        http.newCall(req).execute().use { r -> if (!r.isSuccessful) error("HTTP ${r.code}") }
    }
}
