/*
 * Fetches the account's device list with an authenticated GET and maps each JSON entry to a
 * Device. A missing login, a non-2xx status or malformed JSON becomes a failed Result instead of a
 * throw.
 */
package com.cybetro.remotedesk.auth

import com.cybetro.remotedesk.auth.AdminApi.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Admin lists the account's devices. */
suspend fun AdminApi.devices(): Result<List<Device>> = withContext(Dispatchers.IO) {
    runCatching {
        val req = authedRequest("/api/v1/admin/devices")
            ?: error("not logged in")
        http.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            // A missing body turns into empty text, which JSONObject rejects, so it fails the
            // Result just as a missing devices array does.
            val arr = JSONObject(resp.body?.string().orEmpty()).getJSONArray("devices")
            val out = mutableListOf<Device>()
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                out.add(Device(
                    id = d.optString("id"),
                    name = d.optString("name"),
                    status = d.optString("status"),
                    model = d.optString("model"),
                    androidVersion = d.optString("android_version"),
                    appVersion = d.optString("app_version"),
                    online = d.optBoolean("online"),
                    inSession = d.optBoolean("in_session"),
                    lastSeenAt = if (d.isNull("last_seen_at")) null
                                 else d.optLong("last_seen_at"),
                ))
            }
            out
        }
    }
}
