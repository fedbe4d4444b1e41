/*
 * Posts the new password as JSON to the admin reset path for the user id on the IO dispatcher, in
 * the same way as rename but with a server-supplied error message.
 */
package com.cybetro.remotedesk.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Admin-only: reset a user's password. */
suspend fun resetUserPassword(userId: Int, password: String): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // A null request means no login, and error turns it into a failed Result.
        val request = AdminApi.authedRequest("/api/v1/admin/users/$userId/reset_password")
            ?: error("not logged in")
        val body = JSONObject().put("password", password).toString()
            .toRequestBody(AdminApi.jsonType)
        AdminApi.http.newCall(request.post(body).build()).execute().use { r ->
            if (!r.isSuccessful) {
                // The message comes from AdminApi.errorMessage, and the bare status code is used
                // when that returns null.
                error(AdminApi.errorMessage(r) ?: "HTTP ${r.code}")
            }
        }
    }
}
