package com.cybetro.remotedesk.host

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.cybetro.remotedesk.MainActivity
import com.cybetro.remotedesk.adb.AdbManager
import com.cybetro.remotedesk.cloud.CloudClient
import com.cybetro.remotedesk.cloud.DeviceIds
import com.cybetro.remotedesk.shizuku.ShizukuShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Foreground "reachability" service: keeps THIS phone reachable for unattended remote access while the app
 * is in the background.
 *
 * It only runs while unattended access is enabled (checked in onStartCommand) and stops itself as soon as
 * that is turned off. While running it shows a sticky notification with the current reachability state,
 * e.g. "Reachable as <id>".
 *
 * Runs as a special-use foreground service on Android 14+.
 */
class ReachabilityService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main.immediate keeps
     * notification updates on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val cloud: CloudClient by lazy { CloudClient.get(this) }
    private var watch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop request sent by [stop].
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Only run while unattended access is enabled.
        if (!CloudClient.unattendedEnabledFlag(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForegroundWith(buildNotification("Starting…"))    // satisfies the startForeground() deadline
        cloud.onForeground()
        warmUpPrivilegedShell()                                // so the session never hits the cold first-connect path
        IncomingRequestNotifier.start(this)
        // Only one collector per service instance: repeated start() calls re-deliver
        // onStartCommand, and without this guard each would add another collector posting
        // notifications.
        if (watch == null) {
            watch = scope.launch {
                // combine emits only once both flows have a value, then again on every change of
                // either one.
                cloud.state.combine(cloud.unattendedEnabled) { s, on -> s to on }.collect { (state, enabled) ->
                    if (!enabled) {                            // unattended access turned off → stop
                        stopSelf()
                        // This ends only the current emission. The collector keeps running until
                        // onDestroy cancels the scope.
                        return@collect
                    }
                    updateNotification(state)
                }
            }
        }
        return START_STICKY    // self-heal if the system kills us under memory pressure
    }

    /**
     * Pre-warm the in-process privileged shell (AdbManager) so a later session doesn't pay the cost of the
     * first cold adb connect. Skipped when Shizuku is already available.
     */
    private fun warmUpPrivilegedShell() {
        if (ShizukuShell.available) return
        val appCtx = applicationContext
        // The adb connect blocks, so it runs off the main thread. As a daemon thread it never
        // holds up process exit.
        Thread({
            AdbManager.init(appCtx)
            // A failed autoConnect is swallowed and only a success is logged.
            runCatching { AdbManager.autoConnect() }
                .onSuccess { Log.i(TAG, "privileged-shell warm-up: adb autoConnect = $it") }
        }, "reachability-adb-warmup").apply { isDaemon = true }.start()
    }

    /** (Re)draw the notification to reflect [state]. */
    internal fun updateNotification(state: CloudClient.CloudState) {
        // This when is used as a value, so it must cover every CloudState. A new state needs a
        // branch here.
        val text = when (state) {
            is CloudClient.CloudState.Online -> "Reachable as ${DeviceIds.format(state.id)}"
            is CloudClient.CloudState.Connecting -> "Connecting…"
            is CloudClient.CloudState.PendingApproval -> "Waiting for owner approval"
            is CloudClient.CloudState.Disabled -> "This device is disabled in the admin panel"
            is CloudClient.CloudState.Offline -> "Offline — will keep retrying"
            is CloudClient.CloudState.Registering, is CloudClient.CloudState.Starting,
            is CloudClient.CloudState.NeedsName -> "Starting…"
        }
        (getSystemService(NotificationManager::class.java)).notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun startForegroundWith(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On Android 14+ this type must also be declared for the service in the manifest.
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            @Suppress("DEPRECATION") run { startForeground(NOTIFICATION_ID, n) }
        }
    }

    private fun buildNotification(status: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating an existing channel id only updates it, so calling this on every build makes
        // sure the channel exists before the first startForeground.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "Remote access", NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown while this phone is reachable for unattended remote access."
            },
        )
        // The same request code and intent each time mean the same PendingIntent is reused across
        // rebuilds.
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("Remote access is on")
            .setContentText(status)
            .setOngoing(true)
            .setContentIntent(tap)
            // The action only opens the app, where remote access is turned off.
            .addAction(Notification.Action.Builder(null, "Turn off in app", tap).build())
            .build()
    }

    override fun onDestroy() {
        watch?.cancel(); watch = null
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ReachabilityService"
        private const val CHANNEL_ID = "reachability"
        /**
         * startForeground and notify use the same id, so each status update replaces the
         * foreground notification instead of posting a second one.
         */
        private const val NOTIFICATION_ID = 2
        const val ACTION_STOP = "com.cybetro.remotedesk.REACHABILITY_STOP"

        /** Start the service if the owner has unattended access enabled (otherwise no-op). Safe to call
         *  repeatedly — startForegroundService on a running service just re-delivers onStartCommand. */
        fun start(ctx: Context) {
            // Checking first avoids starting a foreground service that would stop at once.
            if (!CloudClient.unattendedEnabledFlag(ctx)) return
            try {
                ctx.startForegroundService(Intent(ctx, ReachabilityService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "could not start reachability service: $e")   // e.g. background-start restriction
            }
        }

        /** Ask the running service to stop. */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, ReachabilityService::class.java).setAction(ACTION_STOP))
        }
    }
}
