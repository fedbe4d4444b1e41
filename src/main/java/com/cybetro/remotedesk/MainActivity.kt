package com.cybetro.remotedesk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.cybetro.remotedesk.adb.AdbManager
import com.cybetro.remotedesk.auth.AuthManager
import com.cybetro.remotedesk.cloud.CloudClient
import com.cybetro.remotedesk.host.IncomingRequestNotifier
import com.cybetro.remotedesk.host.ReachabilityService
import com.cybetro.remotedesk.shizuku.ShizukuManager
import com.cybetro.remotedesk.ui.theme.ThemeController
import com.cybetro.remotedesk.webrtc.RtcEnvironment

/**
 * Setup runs before setContent, so the UI never sees these singletons uninitialised.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        ThemeController.init(this)
        CloudClient.get(this).setReachability { ctx, outbound ->
            if (outbound) ReachabilityService.start(ctx) else ReachabilityService.stop(ctx)
        }
        IncomingRequestNotifier.start(this)
        ShizukuManager.init(this)
        // The background threads capture the application context rather than the activity, so they
        // do not keep the activity alive.
        val appContext = applicationContext
        // Initialised on this thread before the auto-connect thread starts, so that thread sees it
        // set up.
        AdbManager.init(appContext)
        // Try to reconnect ADB in the background; failures are ignored.
        Thread({ runCatching { AdbManager.autoConnect() } }, "adb-autoconnect").start()
        AuthManager.init(appContext)
        // Pre-warm WebRTC off the UI thread; failures are ignored.
        Thread({ runCatching { RtcEnvironment.get(appContext) } }, "rtc-prewarm").start()
        setContent { App() }
    }
}
