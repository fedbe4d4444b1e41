/*
 * Shows a scrollable setup screen that reports how many of four SetupStatus checks pass on this
 * phone and offers a button to fix each one that doesn't. The four results are held in Compose
 * state, read once on first composition, and read again on every resume, so coming back from a
 * Settings screen updates the cards. Each StepRow gets one of those flags and hides its action
 * button once that flag is true. Most actions go through openSettings, which starts a system
 * Settings intent and ignores any failure. Notifications on newer Android instead use a runtime
 * permission prompt whose callback re-runs the same check. Two more cards, for auto-start and the
 * app details page, have no status and always show their button.
 */
package com.cybetro.remotedesk.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.cybetro.remotedesk.cloud.BackgroundGuide
import com.cybetro.remotedesk.ui.theme.PillTone
import com.cybetro.remotedesk.ui.theme.RdCard
import com.cybetro.remotedesk.ui.theme.SectionTitle
import com.cybetro.remotedesk.ui.theme.StatusPill
import com.cybetro.remotedesk.ui.theme.LocalRdPalette

/**
 * Guided permission flow, run on the phone that is to be controlled.
 *
 * Every permission the app needs is laid out in plain language with a one-tap
 * jump to the right Settings screen, plus the vendor auto-start exemption for
 * unattended reboot survival.
 */
@Composable
fun SetupGuide() {
    // The same context is used for the status checks and for starting every Settings intent below.
    val ctx = LocalContext.current
    val palette = LocalRdPalette.current

    // remember keeps these across recompositions, and because they are mutable state, the
    // reassignments in the resume effect and in the permission callback make the screen recompose.
    var remote by remember { mutableStateOf(SetupStatus.remoteControlEnabled(ctx)) }
    var overlay by remember { mutableStateOf(SetupStatus.canDrawOverlays(ctx)) }
    var notify by remember { mutableStateOf(SetupStatus.notificationsEnabled(ctx)) }
    var battery by remember { mutableStateOf(SetupStatus.ignoringBatteryOptimizations(ctx)) }

    // Re-check every time we return from a Settings screen, so a freshly-granted
    // step flips to "done" without the user having to do anything else.
    LifecycleResumeEffect(Unit) {
        // The Unit key means recomposition never restarts the effect. It runs on each ON_RESUME,
        // including the first, so values are read twice on the way in and again after returning
        // from any Settings screen.
        remote = SetupStatus.remoteControlEnabled(ctx)
        overlay = SetupStatus.canDrawOverlays(ctx)
        notify = SetupStatus.notificationsEnabled(ctx)
        battery = SetupStatus.ignoringBatteryOptimizations(ctx)
        // LifecycleResumeEffect needs this block to be returned. Nothing needs undoing on pause
        // because the effect only reads state.
        onPauseOrDispose {}
    }

    // Runtime prompt for notifications (Android 13+).
    val notifyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The Boolean result of the contract is ignored and the status is queried again, so a
        // grant, a denial or a dialog the system never showed all end in the same check.
        notify = SetupStatus.notificationsEnabled(ctx)
    }

    // The order matches the cards below. The auto-start and restricted-settings cards are not
    // counted because they have no status.
    val steps = listOf(remote, overlay, notify, battery)
    // For example, if only remote and notify are true, done is 2 and the pill reads "2 of 4 done".
    val done = steps.count { it }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Set up this phone", color = palette.text, style = MaterialTheme.typography.headlineSmall)
            Text(
                "Grant these so another phone can control this one. Nothing is hidden — while you " +
                    "are being controlled a red indicator is always on screen.",
                color = palette.textDim, style = MaterialTheme.typography.bodyMedium,
            )
            // The pill turns Good only when every one of the four checks passes, so 4 of 4 gives
            // Good and 3 of 4 still gives Warn.
            StatusPill("$done of ${steps.size} done", if (done == steps.size) PillTone.Good else PillTone.Warn)
        }

        // ---- Remote control (accessibility) ----------------------------------
        StepRow(
            title = "Remote control",
            icon = Icons.Default.TouchApp,
            why = "Lets the other phone tap, swipe and type. Without it they can only watch.",
            granted = remote,
            actionLabel = "Open Accessibility",
            onAction = { openSettings(ctx, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
        )

        // ---- Always-visible overlay ------------------------------------------
        StepRow(
            title = "\"Being controlled\" indicator",
            icon = Icons.Default.Visibility,
            why = "Shows the always-on red indicator over every app while someone controls this " +
                "phone, with a one-tap Stop.",
            granted = overlay,
            actionLabel = "Allow display over apps",
            onAction = {
                openSettings(
                    ctx,
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${ctx.packageName}"),
                    ),
                )
            },
        )

        // ---- Notifications ----------------------------------------------------
        StepRow(
            title = "Notifications",
            icon = Icons.Default.Notifications,
            why = "Shows the ongoing \"this phone is being shared\" notification and " +
                "incoming-request alerts.",
            granted = notify,
            actionLabel = "Allow notifications",
            onAction = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and above, notifications need a runtime grant, so this shows the
                    // system dialog instead of leaving the app. If the system skips the dialog,
                    // the callback still fires, the flag stays false and the button remains.
                    notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // Below API 33 there is no runtime prompt, so this opens this app's
                    // notification page instead. The resume effect picks up any change when the
                    // user comes back.
                    openNotificationSettings(ctx)
                }
            },
        )

        // ---- Battery / background --------------------------------------------
        StepRow(
            title = "Stay reachable in the background",
            icon = Icons.Default.BatteryChargingFull,
            why = "Exempts the app from Doze so it stays connected when the screen is off and " +
                "can be reached unattended.",
            granted = battery,
            actionLabel = "Allow background running",
            onAction = {
                openSettings(
                    ctx,
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${ctx.packageName}"),
                    ),
                )
            },
        )

        // ---- Vendor auto-start (reboot survival) -----------------------------
        RdCard(Modifier.fillMaxWidth()) {
            // No check here reports whether auto-start is allowed, so this card has no pill and
            // its button is always shown.
            SectionTitle("Start automatically after reboot", Icons.Default.RestartAlt)
            Text(
                "For unattended access to come back on its own after the phone restarts, this " +
                    "phone must allow the app to auto-start. Many phones (Infinix, Xiaomi, Oppo, " +
                    "Vivo…) block this by default. Open the setting below and turn on " +
                    "\"Auto-start\" / \"Auto-launch\" for RemoteDesk — then it reconnects by itself " +
                    "after every reboot (just unlock the screen once).",
                color = palette.textDim, style = MaterialTheme.typography.bodyMedium,
            )
            // The whole job of opening the right screen for each phone maker is handed to
            // BackgroundGuide.
            Button(
                onClick = { BackgroundGuide.openAutostart(ctx) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Open auto-start setting") }
        }

        // ---- Restricted-settings escape hatch --------------------------------
        RdCard(Modifier.fillMaxWidth()) {
            SectionTitle("Can't turn on remote control?", Icons.Default.Help)
            Text(
                "Because this app is installed from a link rather than the Play Store, Android " +
                    "may grey out its Accessibility switch (\"Restricted setting\"). Open the app's " +
                    "details, tap the ⋮ menu, choose \"Allow restricted settings\", then try the " +
                    "Remote control step again.",
                color = palette.textDim, style = MaterialTheme.typography.bodyMedium,
            )
            // This opens this app's own details page, where the text above tells the user to find
            // the menu option.
            OutlinedButton(
                onClick = {
                    openSettings(
                        ctx,
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${ctx.packageName}"),
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Open app details") }
        }
    }
}

/**
 * Renders one permission step as a card with a Granted or Not yet pill. The action button appears
 * only while granted is false, so the caller's state alone decides whether the step can be acted
 * on.
 */
@Composable
private fun StepRow(
    title: String,
    icon: ImageVector,
    why: String,
    granted: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
) {
    val palette = LocalRdPalette.current
    RdCard(Modifier.fillMaxWidth()) {
        SectionTitle(
            title, icon,
            trailing = {
                StatusPill(
                    if (granted) "Granted" else "Not yet",
                    if (granted) PillTone.Good else PillTone.Bad,
                )
            },
        )
        Text(why, color = palette.textDim, style = MaterialTheme.typography.bodyMedium)
        // Once the caller's flag flips after a resume or a callback, the button goes away on the
        // next recomposition.
        if (!granted) {
            Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) { Text(actionLabel) }
        }
    }
}

/**
 * Failures are swallowed, so a missing Settings activity or a refused intent leaves the screen as
 * it was and the step stays "Not yet".
 */
private fun openSettings(ctx: Context, intent: Intent) {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even if ctx is not an Activity context.
    // Without it, a non-Activity context would throw, and runCatching would hide that.
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

private fun openNotificationSettings(ctx: Context) {
    // EXTRA_APP_PACKAGE tells the notification settings screen to open on this app instead of a
    // general list.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
    openSettings(ctx, intent)
}
