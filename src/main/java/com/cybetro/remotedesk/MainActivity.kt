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
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChecklistRtl
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.cybetro.remotedesk.cloud.CloudSession
import com.cybetro.remotedesk.cloud.CloudCard
import com.cybetro.remotedesk.host.HostService
import com.cybetro.remotedesk.ui.AdbCard
import com.cybetro.remotedesk.ui.AppSplash
import com.cybetro.remotedesk.ui.LoginGateScreen
import com.cybetro.remotedesk.ui.ProfileScreen
import com.cybetro.remotedesk.ui.UpdateCard
import com.cybetro.remotedesk.ui.ForceUpdateScreen
import com.cybetro.remotedesk.ui.theme.LocalRdPalette
import com.cybetro.remotedesk.ui.theme.HomeTab
import com.cybetro.remotedesk.ui.theme.PillTone
import com.cybetro.remotedesk.ui.theme.RdListItem
import com.cybetro.remotedesk.ui.theme.StatusPill
import com.cybetro.remotedesk.ui.theme.ThemeToggleButton
import com.cybetro.remotedesk.update.UpdateChecker
import com.cybetro.remotedesk.viewer.WebRtcViewerActivity
import kotlinx.coroutines.delay
import com.cybetro.remotedesk.ui.theme.AppTheme

/**
 * Setup runs before setContent, so the UI never sees these singletons uninitialised.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        ThemeController.init(this)
        CloudClient.get(this).reachability = { ctx, outbound ->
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

/** The app: the theme around the home screen. */
@Composable
fun App() {
    AppTheme { HomeScreen() }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen() {
    val context = LocalContext.current
    val palette = LocalRdPalette.current
    var showSplash by remember { mutableStateOf(true) }
    // The splash stays up for 650 ms. The early return below keeps every later remember, launcher
    // and effect from running until it ends.
    LaunchedEffect(Unit) { delay(650); showSplash = false }
    if (showSplash) { AppSplash(); return }
    // Remembered so recompositions reuse one client rather than calling get again.
    val client = remember { CloudClient.get(context) }
    val hostState by HostService.state.collectAsState()
    val authState by AuthManager.state.collectAsState()
    val unattendedEnabled by client.unattendedEnabled.collectAsState()

    // Tell the cloud client each time the app comes back to the foreground.
    LifecycleResumeEffect(Unit) {
        // Fires on every resume, not only the first, because the effect key is Unit and resume
        // re-runs the block.
        client.onForeground()
        // Nothing is undone when the home screen pauses or leaves composition, so the cleanup block
        // is empty but still required by LifecycleResumeEffect.
        onPauseOrDispose {}
    }

    // Screen capture is requested only when a viewer starts a session. If
    // we're already sharing, the session is accepted directly and this
    // launcher isn't used.
    var pendingAccept by remember { mutableStateOf<CloudSession?>(null) }
    // On success, pendingAccept is left in place. It is accepted later by the effect below once
    // HostService reports Sharing, not here.
    val captureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A cancelled prompt returns a non-OK code or null data. Either way the waiting session is
        // refused.
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            HostService.start(context, result.resultCode, data)
        } else {
            // Cleared after declining so a later Sharing state cannot accept a session that was
            // already refused.
            pendingAccept?.decline("no_capture"); pendingAccept = null
        }
    }
    // Once sharing is live (after the user granted capture), accept the WebRTC
    // session that triggered the request.
    LaunchedEffect(hostState, pendingAccept) {
        // Keyed on both values, so this runs when capture finishes or a new session is stored,
        // whichever comes last.
        if (pendingAccept != null && hostState is HostService.State.Sharing) {
            // The !! is needed because a delegated var cannot be smart-cast after the null check.
            pendingAccept!!.accept()
            pendingAccept = null
        }
    }
    // On Android 13+ POST_NOTIFICATIONS is asked for first; whatever the
    // answer, the screen-capture prompt follows.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Short pause before the next dialog.
        Handler(Looper.getMainLooper()).postDelayed({
            requestProjection(context, captureLauncher)
        }, 400)
    }

    // ── Update gate ─────────────────────────────────────────────────────
    // Checked once on launch. On a forced update the entire app is replaced
    // with ForceUpdateScreen, so it can't be used until the user installs.
    var updateInfo by remember { mutableStateOf<UpdateChecker.UpdateInfo?>(null) }
    // updateInfo stays null until the check returns, so the app is usable during the check and the
    // gate applies only afterwards.
    LaunchedEffect(Unit) {
        updateInfo = UpdateChecker.check(context)
    }
    // This runs before the login gate, so a forced update hides the app even when logged out.
    updateInfo?.let { if (it.forced) { ForceUpdateScreen(it); return } }

    // ── Login gate ──────────────────────────────────────────────────────
    // While logged out the sign-in screen is shown instead of the app.
    if (authState is AuthManager.State.LoggedOut) { LoginGateScreen(); return }

    // Setup sub-screen (opened from the "Set up this phone" card on the Device tab).
    var showSetup by remember { mutableStateOf(false) }
    // Setup is checked before Admin. If both flags were true, Setup would be shown.
    if (showSetup) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Setup", color = palette.text) },
                    navigationIcon = {
                        IconButton(onClick = { showSetup = false }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = palette.text)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            },
            containerColor = Color.Transparent,
        ) { padding ->
            Box(Modifier.padding(padding)) { EnrollScreen() }
        }
        // Returning here skips the tab Scaffold entirely while Setup is open.
        return
    }

    // Admin sub-screen (opened from Profile). Full-screen like Setup.
    var showAdmin by remember { mutableStateOf(false) }
    if (showAdmin) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Admin", color = palette.text) },
                    navigationIcon = {
                        IconButton(onClick = { showAdmin = false }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = palette.text)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            },
            containerColor = Color.Transparent,
        ) { padding ->
            Box(Modifier.padding(padding)) { com.cybetro.remotedesk.admin.AdminScreen() }
        }
        // Same as Setup: the tab Scaffold is not composed while Admin is open.
        return
    }

    // This sits below the Setup and Admin returns. While either is shown, this state is not
    // composed and is created again as CONNECT afterwards.
    var tab by remember { mutableStateOf(HomeTab.CONNECT) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Box(
                            Modifier.size(38.dp).background(
                                brush = Brush.linearGradient(listOf(palette.gold, palette.goldDeep)),
                                shape = RoundedCornerShape(12.dp),
                            ),
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Default.Monitor, null, modifier = Modifier.size(20.dp), tint = palette.onGold) }
                        Column {
                            Text("RemoteDesk", color = palette.text, fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleLarge)
                            Text("v0.2.0", color = palette.textDim, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                },
                actions = {
                    val sharing = hostState is HostService.State.Sharing
                    StatusPill(if (sharing) "Sharing" else "Idle",
                        if (sharing) PillTone.Good else PillTone.Neutral)
                    ThemeToggleButton()
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = palette.card, contentColor = palette.text) {
                NavigationBarItem(
                    selected = tab == HomeTab.CONNECT,
                    onClick = { tab = HomeTab.CONNECT },
                    icon = { Icon(Icons.Default.Link, contentDescription = null) },
                    label = { Text("Connect") },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = palette.onGold, selectedTextColor = palette.gold,
                        indicatorColor = palette.gold,
                        unselectedIconColor = palette.textDim, unselectedTextColor = palette.textDim,
                    ),
                )
                NavigationBarItem(
                    selected = tab == HomeTab.DEVICE,
                    onClick = { tab = HomeTab.DEVICE },
                    icon = { Icon(Icons.Default.PhoneAndroid, contentDescription = null) },
                    label = { Text("Device") },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = palette.onGold, selectedTextColor = palette.gold,
                        indicatorColor = palette.gold,
                        unselectedIconColor = palette.textDim, unselectedTextColor = palette.textDim,
                    ),
                )
                NavigationBarItem(
                    selected = tab == HomeTab.PROFILE,
                    onClick = { tab = HomeTab.PROFILE },
                    icon = { Icon(Icons.Default.Person, contentDescription = null) },
                    label = { Text("Profile") },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = palette.onGold, selectedTextColor = palette.gold,
                        indicatorColor = palette.gold,
                        unselectedIconColor = palette.textDim, unselectedTextColor = palette.textDim,
                    ),
                )
            }
        },
        containerColor = Color.Transparent,
    ) { inner ->

    Column(
        modifier = Modifier.fillMaxSize().padding(inner)
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // CloudCard is shown on every tab. The Device tab adds the
        // "Set up this phone" card and the update card above it.
        if (tab == HomeTab.DEVICE) {
            RdListItem(
                "Set up this phone", Icons.Default.ChecklistRtl,
                "Permissions this phone needs to be controlled",
                onClick = { showSetup = true },
            )
            // Update status on the Device tab.
            UpdateCard(updateInfo)
        }

        // CloudCard receives the current tab so it can vary its content per tab. It is composed on
        // every tab.
        CloudCard(
            tab = tab,
            onViewCloudSession = { sess, _ ->
                context.startActivity(
                    Intent(context, WebRtcViewerActivity::class.java)
                        .putExtra("cloudSession", sess.id)
                )
            },
            // If we're already sharing, accept right away; otherwise store the
            // session and request capture now (the launcher's result →
            // HostService.start → state → Sharing → accept, handled by the
            // LaunchedEffect above).
            onHostCloudSession = { sess ->
                if (hostState is HostService.State.Sharing) {
                    // Capture is already running, so no prompt is needed and pendingAccept is not
                    // touched.
                    sess.accept()
                } else {
                    // Stored before any prompt so that both the success and the failure handlers
                    // can find this session.
                    pendingAccept = sess
                    // Grant POST_NOTIFICATIONS first (Android 13+), then capture;
                    // on older Android go straight to capture.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // This launcher's callback then requests capture after a short delay. The
                        // two dialogs therefore always appear in this order.
                        notificationLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Below Android 13 no runtime notification permission exists, so capture
                        // is requested directly.
                        requestProjection(context, captureLauncher)
                    }
                }
            },
        )

        // ADB connect/status — only for unattended devices, hidden otherwise.
        if (tab == HomeTab.DEVICE && unattendedEnabled) {
            // Shown only on the Device tab, and only while unattended mode is enabled.
            AdbCard()
        }

        // Profile tab content.
        if (tab == HomeTab.PROFILE) {
            ProfileScreen(onOpenAdmin = { showAdmin = true })
        }
    }
    } // Scaffold
}

/**
 * Shared by the notification callback and the pre-Android-13 path. The result always goes to
 * captureLauncher.
 */
private fun requestProjection(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    val mpm = context.getSystemService(MediaProjectionManager::class.java)
    // On API 34+ the capture request is preset to the whole default display.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // API 34 is Android 14, where MediaProjectionConfig first appears. This config limits the
        // prompt to the whole default display rather than letting the user pick a single app.
        mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
    } else {
        // Older versions use the plain intent with no config.
        mpm.createScreenCaptureIntent()
    }
    launcher.launch(intent)
}