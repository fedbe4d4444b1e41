package com.cybetro.remotedesk.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Summary counts for the history dashboard header. Pulls from the
 * sessions endpoint (active + recent) so the caller doesn't need separate
 * round-trips.
 */
suspend fun AdminApi.recentSessionsSummary(): Result<Pair<Int, Int>> = withContext(Dispatchers.IO) {
    runCatching {
        val req = authedRequest("/api/v1/admin/sessions")
            ?: error("not logged in")
        http.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            // An empty body fails to parse, so the Result is a failure rather than zeros.
            val obj = JSONObject(resp.body?.string().orEmpty())
            // First is the active count, second the recent count; a missing array fails the call.
            obj.getJSONArray("active").length() to obj.getJSONArray("recent").length()
        }
    }
}
