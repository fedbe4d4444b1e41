/*
 * Copies a picked APK into a fixed cache file and checks that it is an archive for this same app.
 * On success it returns the file's label, version, size and SHA-256 as PickResult.Ok; otherwise it
 * returns a short error code. Any exception becomes read_failed.
 */
package com.cybetro.remotedesk.auth

import android.content.Context
import android.net.Uri
import com.cybetro.remotedesk.auth.AdminApi.PickResult
import com.cybetro.remotedesk.auth.AdminApi.PickedApk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Copy a picked .apk to cache + read fields + sha256. Off main thread. */
suspend fun AdminApi.pickApk(context: Context, apkUri: Uri): PickResult =
    withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(context.cacheDir, "release-upload").apply { mkdirs() }
            // Clear any previous staged file.
            dir.listFiles()?.forEach { it.delete() }
            val dest = File(dir, "staged.apk")
            // If openInputStream returns null, the result is read_failed before the archive is
            // parsed.
            context.contentResolver.openInputStream(apkUri)?.use { input ->
                dest.outputStream().use { out -> input.copyTo(out) }
            } ?: return@withContext PickResult.Error("read_failed")

            val pm = context.packageManager
            val info = pm.getPackageArchiveInfo(dest.path, 0)
                ?: return@withContext PickResult.Error("not_an_apk")
            if (info.packageName != context.packageName) {
                return@withContext PickResult.Error("wrong_app")
            }
            val appInfo = info.applicationInfo
            // With no application info, the label falls back to the file name, staged.apk.
            val name = appInfo?.loadLabel(pm)?.toString() ?: dest.name
            val versionName = info.versionName ?: "0.0.0"
            // The long version code is narrowed to Int, which keeps only its low 32 bits.
            val versionCode = info.longVersionCode.toInt()
            PickResult.Ok(
                PickedApk(
                    file = dest,
                    name = name,
                    version = versionName,
                    versionCode = versionCode,
                    size = dest.length(),
                    sha256 = sha256(dest),
                ),
            )
        }.getOrElse { PickResult.Error("read_failed") }
    }
