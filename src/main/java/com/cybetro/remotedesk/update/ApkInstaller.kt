package com.cybetro.remotedesk.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.cybetro.remotedesk.auth.AdminApi
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Verified in-app update: download the APK into the app's cache, check its SHA-256 against the
 * announced one, then hand it to the system installer through a [PackageInstaller] session.
 *
 * [installUpdate] returns null once the installer is started, else a reason code: "network",
 * "checksum_mismatch" or "install_failed". Its caller asks for the install permission first.
 */
object ApkInstaller {
    private const val TAG = "ApkInstaller"
    private const val ACTION_STATUS = "com.cybetro.remotedesk.INSTALL_STATUS"

    sealed interface Phase {
        data class Downloading(val percent: Int) : Phase
        data object Verifying : Phase
        data object Installing : Phase
    }

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    @Volatile
    private var receiverRegistered = false

    /** Whether the user allowed this app to "Install unknown apps". */
    fun canRequestInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** Opens this app's "Install unknown apps" settings page. */
    fun openInstallPermissionSettings(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    suspend fun installUpdate(
        context: Context,
        url: String,
        sha256: String,
        onPhase: (Phase) -> Unit,
    ): String? = withContext(Dispatchers.IO) {
        val apk = File(context.cacheDir, "update.apk")
        if (!download(url, apk, onPhase)) return@withContext "network"

        onPhase(Phase.Verifying)
        if (!AdminApi.sha256(apk).equals(sha256.trim(), ignoreCase = true)) {
            // A file that does not match what the server announced is never kept.
            apk.delete()
            return@withContext "checksum_mismatch"
        }

        onPhase(Phase.Installing)
        runCatching { commitSession(context, apk) }
            .onFailure { Log.w(TAG, "installer session failed", it) }
            .fold({ null }, { "install_failed" })
    }

    /** Streams [url] into [dest], reporting whole percents as they change. False on any failure. */
    private fun download(url: String, dest: File, onPhase: (Phase) -> Unit): Boolean = runCatching {
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return false
            val body = resp.body ?: return false
            val total = body.contentLength()
            var done = 0L
            var last = -1
            onPhase(Phase.Downloading(0))
            body.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // An unknown length (-1) reports 0% until the end.
                        val pct = if (total > 0) (done * 100 / total).toInt() else 0
                        if (pct != last) { last = pct; onPhase(Phase.Downloading(pct)) }
                    }
                }
            }
            true
        }
    }.onFailure { Log.w(TAG, "download failed", it); dest.delete() }.getOrDefault(false)

    /** Writes [apk] into a new install session and commits it; the status comes back to [onStatus]. */
    private fun commitSession(context: Context, apk: File) {
        val app = context.applicationContext
        registerStatusReceiver(app)
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = PendingIntent.getBroadcast(
                app, id, Intent(ACTION_STATUS).setPackage(app.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
    }

    private fun registerStatusReceiver(app: Context) {
        if (receiverRegistered) return
        receiverRegistered = true
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) = onStatus(ctx, intent)
        }, IntentFilter(ACTION_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** The system asks the user to confirm an update through the intent it hands back. */
    private fun onStatus(ctx: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            runCatching { ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            Log.w(TAG, "install status $status: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
        }
    }
}
