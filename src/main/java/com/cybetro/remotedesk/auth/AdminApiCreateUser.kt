/*
 * Creates a user account by posting the username and password as a JSON body to the admin users
 * endpoint, returning the outcome as a Result.
 */
package com.cybetro.remotedesk.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Creates a user account. */
internal suspend fun AdminApi.createUser(username: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val json = JSONObject()
            .put("username", username)
            .put("password", password)
            .toString()
        val req = AdminApi.authedRequest("/api/v1/admin/users")
            ?.post(json.toRequestBody(jsonType))
            ?.build()
            ?: error("not logged in")
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error(errorMessage(r) ?: "HTTP ${r.code}")
        }
    }
}
