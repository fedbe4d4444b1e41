package com.cybetro.remotedesk.ui

import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import android.provider.Settings

/**
 * Read-only checks of which Android settings this host needs.
 *
 * It only *reports* state; it never opens any system settings screen.
 */
object SetupStatus {

    /** The system Accessibility service that performs tap/scroll/drag gestures ([RemoteInputService]). */
    fun remoteControlEnabled(context: Context): Boolean {
        // The setting is a colon-separated list of "package/class" entries, and it is null when
        // nothing was ever enabled, which reports false.
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        // Matching is on the class suffix only, so the package is not checked. An entry without
        // '/' is tested whole.
        return enabled.split(':').any { it.substringAfter('/').endsWith(".host.RemoteInputService") }
    }

    /** "Draw over other apps" permission. */
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Notifications — uses the platform's own state; false when the service is unavailable. */
    fun notificationsEnabled(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() ?: false

    /** Battery optimization exemption; true when the service is unavailable. */
    fun ignoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) ?: true
}
