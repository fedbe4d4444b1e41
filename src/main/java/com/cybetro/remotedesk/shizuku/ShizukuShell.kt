package com.cybetro.remotedesk.shizuku

import android.content.pm.PackageManager
import android.util.Log
import com.cybetro.remotedesk.adb.AdbManager
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku

/**
 * Privileged shell: runs a command through Shizuku when it answers and permits us, otherwise
 * through the in-process ADB connection ([AdbManager.exec]).
 */
object ShizukuShell {
    private const val TAG = "Rd.ShizukuShell"

    /** Shizuku's binder answers and the user granted us its permission. */
    val available: Boolean
        get() = runCatching {
            Shizuku.pingBinder() && !Shizuku.isPreV11() &&
                Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)

    /** Runs [args] as one command; true when it exited with status 0. Blocking. */
    fun sh(vararg args: String): Boolean {
        if (available) {
            return runCatching {
                // Shizuku.newProcess is hidden in API 13; the service's own AIDL call is public.
                IShizukuService.Stub.asInterface(Shizuku.getBinder())
                    .newProcess(arrayOf(*args), null, null).waitFor() == 0
            }.getOrElse { Log.w(TAG, "shizuku sh failed", it); false }
        }
        // Each argument is single-quoted so the shell sees the same words; the last line is the status.
        val line = args.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }
        val out = AdbManager.exec("$line; echo \$?") ?: return false
        return out.trimEnd().substringAfterLast('\n').trim() == "0"
    }
}
