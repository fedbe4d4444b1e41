/*
 * Fetches the admin account list on the IO dispatcher and parses the response's "users" array into
 * AdminUser values, returning any failure as a failed Result.
 */
package com.cybetro.remotedesk.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** GET /api/v1/admin/users — list all accounts. */
suspend fun AdminApi.users(): Result<List<AdminApi.AdminUser>> = withContext(Dispatchers.IO) {
    runCatching {
        // A null builder from authedRequest fails the call as not logged in.
        val request = authedRequest("/api/v1/admin/users")
            ?.build()
            ?: error("not logged in")
        // The response is closed even when parsing throws.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            val json = JSONObject(response.body?.string().orEmpty())
            // A missing "users" key throws, failing the call instead of giving an empty list.
            val arr = json.getJSONArray("users")
            val out = mutableListOf<AdminApi.AdminUser>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // last_login_at becomes null when absent or JSON null; other missing fields fall
                // back to 0 or an empty string.
                out += AdminApi.AdminUser(
                    obj.optInt("id"),
                    obj.optString("username"),
                    obj.optInt("device_count"),
                    obj.takeIf { !it.isNull("last_login_at") }
                        ?.optLong("last_login_at"),
                    obj.optLong("created_at"),
                )
            }
            out.toList()
        }
    }
}
