/*
 * Fetches the release manifest with an authenticated GET and turns each entry into a Release.
 * Login, HTTP and parse failures are wrapped in a failed Result.
 */
package com.cybetro.remotedesk.auth

import com.cybetro.remotedesk.auth.AdminApi.Release
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetch the release manifest. */
suspend fun AdminApi.releases(): Result<List<Release>> = withContext(Dispatchers.IO) {
    runCatching {
        val req = authedRequest("/api/v1/admin/releases") ?: error("not logged in")
        http.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val arr = JSONObject(resp.body?.string().orEmpty()).getJSONArray("releases")
            val out = mutableListOf<Release>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // mandatory is true for any nonzero number, so 1 gives true and 0 or a missing key
                // gives false. versionCode is null when the key is absent or null, while size and
                // uploadedAt default to 0.
                out.add(
                    Release(
                        version = o.optString("version"),
                        versionCode = if (o.isNull("version_code")) null else o.optInt("version_code"),
                        size = o.optLong("size"),
                        mandatory = o.optInt("mandatory") != 0,
                        uploadedAt = o.optLong("uploaded_at"),
                        notes = o.optString("notes"),
                    ),
                )
            }
            out
        }
    }
}
