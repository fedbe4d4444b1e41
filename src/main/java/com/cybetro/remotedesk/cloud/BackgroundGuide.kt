package com.cybetro.remotedesk.cloud

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import java.util.Locale

/**
 * Helps users keep the cloud tunnel alive in the background on phones whose OEMs kill
 * background services. Only opens system and vendor settings screens, falling back down a
 * chain that ends at the app-details page.
 */
object BackgroundGuide {

    private const val TAG = "BackgroundGuide"

    /**
     * A missing PowerManager is reported as already exempt, so callers show no prompt.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) ?: true

    /**
     * The most direct route: opens the system "unrestricted" dialog for this app. Falls back to
     * the generic optimization list if that screen cannot be opened.
     */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"))
        // start returns false when no activity handles the intent or the launch is refused, e.g.
        // on builds without the direct dialog.
        if (!start(context, direct)) {
            start(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
    }

    /** Direct route to this app's settings page. */
    fun openAppSettings(context: Context) {
        start(context, Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")))
    }

    /**
     * Best-effort jump to the OEM autostart manager. Tries the major vendors' activities by
     * component, then an OEM generic action, then the app-details page.
     */
    fun openAutostart(context: Context) {
        // Order matters: the first entry that resolves and starts wins. Huawei has two activities,
        // so the second is tried when the first is absent.
        val vendor = listOf(
            "com.miui.securitycenter" to
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.coloros.safecenter" to
                "com.coloros.safecenter.startupapp.StartupAppListActivity",
            "com.oppo.safe" to
                "com.oppo.safe.permission.startup.StartupAppListActivity",
            "com.vivo.permissionmanager" to
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
            "com.huawei.systemmanager" to
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to
                "com.huawei.systemmanager.optimize.process.ProtectActivity",
            // Letv/LeEco
            "com.letv.android.letvsafe" to
                "com.letv.android.letvsafe.AutobootManageActivity",
            // Transsion family (Infinix/TECNO/itel)
            "com.transsion.phonemaster" to
                "com.cyin.himgr.autostart.AutoStartActivity",
            "com.cyin.himgr" to "com.cyin.himgr.autostart.AutoStartActivity",
        )
        for ((pkg, cls) in vendor) {
            val i = withPkg(Intent().setClassName(pkg, cls), context)
            // Resolving first skips absent vendor packages without a thrown launch. A resolved
            // screen that still fails to start moves on to the next entry.
            if (i.resolveActivity(context.packageManager) != null && start(context, i)) return
        }
        // OEM generic entry
        val generic = withPkg(
            Intent("com.cyin.himgr.applicationmanager.view.activities.AUTO_START_ACTIVITY"),
            context)
        if (generic.resolveActivity(context.packageManager) != null &&
            start(context, generic)) return

        // These Settings extras are keyed by the package; the details page still opens if they are
        // ignored.
        val fragmentArgs = Bundle().apply {
            putString(":settings:fragment_args_key", context.packageName)
        }
        val fallback = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            .putExtra(":settings:fragment_args_key", context.packageName)
            .putExtra(":settings:show_fragment_args", fragmentArgs)
        // If that launch fails, retry plain, without the extras.
        if (!start(context, fallback)) openAppSettings(context)
    }

    /** OEM extras the vendor screens read the package from. */
    private fun withPkg(i: Intent, context: Context): Intent = i.apply {
        // Vendors read the package under different keys, so all of them are set; screens ignore
        // the extras they don't use.
        val pkg = context.packageName
        putExtra("package_name", pkg)
        putExtra("packageName", pkg)
        putExtra("pkg_name", pkg)
        putExtra(Intent.EXTRA_PACKAGE_NAME, pkg)
    }

    /**
     * One extra, brand-specific sentence for the background guide; null for manufacturers
     * without a known hint.
     */
    fun oemHint(manufacturer: String = Build.MANUFACTURER ?: ""): String? =
        when (manufacturer.lowercase(Locale.ROOT)) {
            "huawei", "honor" ->
                "On this phone also open app settings → Battery → App launch: manage " +
                    "manually, all three switches on."
            "realme" ->
                "On this phone also open app settings → Battery → allow background " +
                    "activity and auto-launch."
            "oneplus", "oppo" ->
                "On this phone also open app settings → Battery → allow background " +
                    "activity and auto-launch."
            "vivo", "iqoo" ->
                "On this phone also open app settings → Battery → allow high background " +
                    "power use and auto-start."
            "xiaomi", "redmi", "poco" ->
                "On this phone also open app settings → Autostart: on, and Battery saver: " +
                    "\"No restrictions\"."
            "itel", "tecno", "infinix" ->
                "On this phone also open app settings → Battery → turn off \"Auto-manage\" " +
                    "and allow \"Auto-start\" / \"Run in background\"."
            "samsung" ->
                "On this phone also open app settings → Battery → \"Unrestricted\", and keep " +
                    "it out of \"Sleeping apps\"."
            else -> null
        }

    private fun start(context: Context, intent: Intent): Boolean = try {
        // Callers may pass a non-Activity context, and starting an activity from one needs
        // NEW_TASK.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        // Component-only intents have no action, so this logs null for vendor screens.
        Log.w(TAG, "cannot open ${intent.action}: $e")
        false
    }
}
