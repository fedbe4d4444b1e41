/*
 * Reads the admin audit log through an authenticated request on the IO dispatcher, turning each
 * JSON row into an AuditRow and any failure into a failed Result.
 */
package com.cybetro.remotedesk.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetches the admin audit log. */
internal suspend fun AdminApi.auditRows(): Result<List<AdminApi.AuditRow>> = withContext(Dispatchers.IO) {
    runCatching {
        val req = AdminApi.authedRequest("/api/v1/admin/audit")?.build() ?: error("not logged in")
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("HTTP ${r.code}")
            // A missing body becomes an empty string, which JSONObject rejects, so that case fails
            // the Result just as a non-2xx status does.
            val arr = JSONObject(r.body?.string().orEmpty()).getJSONArray("rows")
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        AdminApi.AuditRow(
                            id = o.optLong("id"),
                            at = o.optLong("at"),
                            actorType = o.optString("actor_type"),
                            actor = if (o.isNull("actor")) null else o.optString("actor"),
                            action = o.optString("action"),
                            target = if (o.isNull("target")) null else o.optString("target"),
                        )
                    )
                }
            }
        }
    }
}
