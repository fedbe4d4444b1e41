/*
 * Sends an authenticated DELETE for a staged upload version off the main thread, and ignores every
 * failure.
 */
package com.cybetro.remotedesk.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Discard a never-published staged upload (best-effort). */
suspend fun AdminApi.discardUpload(version: String): Unit = withContext(Dispatchers.IO) {
    runCatching {
        val req = authedRequest("/api/v1/admin/releases/upload/$version") ?: return@withContext
        // The response is closed unread, so its status is never checked.
        uploadHttp.newCall(req.delete().build()).execute().close()
    }
}
