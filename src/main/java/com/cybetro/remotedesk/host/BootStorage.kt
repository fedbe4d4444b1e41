package com.cybetro.remotedesk.host

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Storage that is readable before the first unlock after a reboot (the device-protected storage
 * area), so the reachability service can come up on boot with its device ID, key and settings.
 */
object BootStorage {
    private fun deviceProtected(context: Context): Context = context.createDeviceProtectedStorageContext()

    /** Preferences [name] in device-protected storage; a copy left in the normal area moves over once. */
    fun prefs(context: Context, name: String): SharedPreferences {
        val storage = deviceProtected(context)
        // Fails harmlessly (false) while the normal area is still locked or holds nothing.
        runCatching { storage.moveSharedPreferencesFrom(context, name) }
        return storage.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun filesDir(context: Context): File = deviceProtected(context).filesDir

    fun noBackupFilesDir(context: Context): File = deviceProtected(context).noBackupFilesDir

    /** Moves [from] to [to] unless [to] already exists; a missing [from] is nothing to do. */
    fun migrateFile(from: File, to: File) {
        if (!from.exists() || to.exists()) return
        to.parentFile?.mkdirs()
        // A rename across storage areas may fail; then copy and delete.
        if (!from.renameTo(to)) runCatching { from.copyTo(to); from.delete() }
    }
}
