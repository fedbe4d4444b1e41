/*
 * Fetches the latest-release JSON from an update endpoint on the IO dispatcher. It returns an
 * UpdateInfo only when the reported version_code is above the running build's, and null otherwise.
 * The endpoint base is read from a system property on every access. The forced flag comes from a
 * numeric comparison of dotted version strings.
 */
package com.cybetro.remotedesk.update

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Checks the updates API for a newer release than the running build.
 */
object UpdateChecker {
    private const val TAG = "UpdateChecker"
    /**
     * Trailing slashes are trimmed so each appended path gets exactly one separator.
     */
    private val base get() = (System.getProperty("rd.update.base") ?: "https://updates.example").trimEnd('/')
    private val latestUrl get() = "$base/api/v1/app/latest"

    data class UpdateInfo(
        val version: String,
        val notes: String,
        val url: String,
        val sha256: String,
        val forced: Boolean,
    )

    // Client is created lazily on first use.
    private val http by lazy {
        /**
         * Connect and read each time out after 20 seconds; a timeout throws, and check turns it
         * into a logged null.
         */
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Non-numeric parts become 0, so "1.a.3" gives [1, 0, 3].
     */
    private fun versionKey(v: String): List<Int> =
        v.split(".").map { it.toIntOrNull() ?: 0 }

    // Element-wise numeric compare (0.1.27 < 0.1.302).
    internal fun isBelow(a: String, b: String): Boolean {
        val x = versionKey(a); val y = versionKey(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            // Missing trailing parts count as 0. For "0.2.0" vs "0.10", index 1 compares 2 with 10
            // and returns true; "1.2" vs "1.2.0" comes out equal, so false.
            val d = (x.getOrElse(i) { 0 }) - (y.getOrElse(i) { 0 })
            if (d != 0) return d < 0
        }
        return false
    }

    /** Returns release info if a newer build is available, else null. */
    suspend fun check(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        // Network, client and JSON parse exceptions are logged and become null, the same result as
        // having no update.
        runCatching {
            http.newCall(Request.Builder().url(latestUrl).build()).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val json = JSONObject(r.body?.string() ?: return@withContext null)
                // A missing version_code reads as 0 and so never reports an update.
                val latestCode = json.optInt("version_code", 0)
                // 2 / "0.2.0" are the running build's version code and name.
                if (latestCode <= 2) return@withContext null
                val apkUrl = json.optString("url", "")
                UpdateInfo(
                    version = json.optString("version", ""),
                    notes = json.optString("notes", ""),
                    // Fallback download when the API gives no URL.
                    url = if (apkUrl.isNotBlank()) apkUrl
                          else "$base/download/latest.apk",
                    sha256 = json.optString("sha256", ""),
                    forced = isBelow("0.2.0",
                        json.optString("min_version", "0.0.0")),
                )
            }
        }.onFailure { Log.w(TAG, "update check failed", it) }.getOrNull()
    }
}
