/*
 * Compose UI for offering an in-app update, either as a compact card or as a full-screen blocker.
 * Both render UpdateActions, which keeps its own busy flag and status line and calls install when
 * the button is tapped. install first checks the "Install unknown apps" permission. If it is
 * granted, install launches a coroutine that runs ApkInstaller.installUpdate with the update's url
 * and sha256. Progress phases become text through phaseLabel, and failure codes become text
 * through message. The status line disappears when its value is null.
 */
package com.cybetro.remotedesk.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cybetro.remotedesk.ui.theme.LocalRdPalette
import com.cybetro.remotedesk.ui.theme.RdCard
import com.cybetro.remotedesk.ui.theme.SectionTitle
import com.cybetro.remotedesk.update.ApkInstaller
import com.cybetro.remotedesk.update.UpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Friendly wording for ApkInstaller's reason codes. */
private fun message(code: String): String = when (code) {
    "install_permission" ->
        "Android needs your permission first. On the screen that just opened, allow \"Install unknown apps\" for RemoteDesk, come back, and tap Update again."
    "checksum_mismatch" ->
        "The downloaded file didn't match what the server announced, so it was discarded. Try again."
    "install_failed" -> "Android could not start the installer. Try again."
    "network" -> "The download failed. Check your internet connection and try again."
    else -> "The update failed. Try again."
}

/**
 * Turns each installer phase into the text of the status line; for example, Downloading with
 * percent 42 gives "Downloading… 42%". The when has no else branch, so it compiles only while
 * these three cases cover every Phase, and a new Phase type needs a branch here.
 */
private fun phaseLabel(p: ApkInstaller.Phase): String = when (p) {
    is ApkInstaller.Phase.Downloading -> "Downloading… ${p.percent}%"
    ApkInstaller.Phase.Verifying -> "Checking the file…"
    ApkInstaller.Phase.Installing -> "Starting the installer…"
}

/**
 * Fire the verified in-app update: gate on the "Install unknown apps"
 * permission first (opening its settings page if missing), then run
 * [ApkInstaller] and surface progress + any failure inline.
 */
private fun install(
    context: Context,
    scope: CoroutineScope,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
    info: UpdateChecker.UpdateInfo,
) {
    // When the permission is missing, this path explains why and opens the settings page, then
    // returns without setting busy. The button therefore stays enabled, so the user can come back
    // and tap Update again.
    if (!ApkInstaller.canRequestInstall(context)) {
        status.value = message("install_permission")
        ApkInstaller.openInstallPermissionSettings(context)
        return
    }
    // busy is set before the coroutine starts, which disables the button right away so a second
    // tap cannot start another download. The status is preset to 0% so the line shows before the
    // first progress callback arrives.
    busy.value = true
    status.value = "Downloading… 0%"
    // The scope comes from rememberCoroutineScope in UpdateActions, so this job is cancelled if
    // that composable leaves the composition.
    scope.launch {
        // The callback writes status on each phase change, and each write recomposes the status
        // line.
        val reason = ApkInstaller.installUpdate(
            context, info.url, info.sha256,
        ) { p -> status.value = phaseLabel(p) }
        // busy is cleared after both success and failure, so the button is enabled again for a
        // retry.
        busy.value = false
        // A null reason means success; only a failure stays on-screen.
        status.value = reason?.let(::message)
    }
}

/**
 * The shared "Update now" button + its inline progress/failure line, used by
 * both the compact card and the whole-app blocker.
 */
@Composable
private fun UpdateActions(info: UpdateChecker.UpdateInfo, outlined: Boolean = true) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = LocalRdPalette.current
    // Both states are remembered per call site, so every UpdateActions instance tracks its own
    // progress independently.
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }

    // outlined changes only the button style. Both branches run the same install call and use the
    // same enabled rule and label.
    if (outlined) {
        OutlinedButton(
            onClick = { install(context, scope, status, busy, info) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text(if (busy.value) "Updating…" else "Update now") }
    } else {
        Button(
            onClick = { install(context, scope, status, busy, info) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text(if (busy.value) "Updating…" else "Update now") }
    }
    // The status line is composed only while status is non-null. It is set when an install starts,
    // replaced by phase labels as they arrive, and cleared to null on success.
    status.value?.let {
        Text(text = it, style = MaterialTheme.typography.bodySmall, color = palette.textDim)
    }
}

/**
 * Compact "update available" prompt shown inside the normal app UI. Renders
 * nothing when there's no newer version, so callers can drop it in
 * unconditionally and let [info] drive visibility.
 */
@Composable
fun UpdateCard(info: UpdateChecker.UpdateInfo?) {
    // A null info composes nothing at all, so the card takes no space in the caller's layout.
    if (info == null) return
    val palette = LocalRdPalette.current
    RdCard(modifier = Modifier.fillMaxWidth()) {
        SectionTitle("Update available", Icons.Default.SystemUpdate)
        Text(
            text = "v${info.version}",
            style = MaterialTheme.typography.bodyMedium,
            color = palette.textDim,
        )
        // isNotBlank hides notes that are empty or only whitespace.
        if (info.notes.isNotBlank()) {
            Text(
                text = info.notes,
                style = MaterialTheme.typography.bodySmall,
                color = palette.textDim,
            )
        }
        UpdateActions(info)
    }
}

/**
 * Whole-app blocker for a *forced* update: it offers no way to skip, only
 * the update action.
 */
@Composable
fun ForceUpdateScreen(update: UpdateChecker.UpdateInfo) {
    val palette = LocalRdPalette.current
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The column fills the screen and scrolls, so long notes stay reachable.
        // Arrangement.Center centres the content vertically only when it is shorter than the
        // screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(palette.cardAlt, RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = palette.gold,
                )
            }
            Text(
                text = "Update required",
                style = MaterialTheme.typography.headlineMedium,
                color = palette.text,
                modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
            )
            Text(
                text = "This version of RemoteDesk is no longer supported. Update to v${update.version} to keep using it.",
                style = MaterialTheme.typography.bodyMedium,
                color = palette.textDim,
                textAlign = TextAlign.Center,
            )
            // These notes use the same non-blank rule as the compact card.
            if (update.notes.isNotBlank()) {
                Text(
                    text = update.notes,
                    style = MaterialTheme.typography.bodySmall,
                    color = palette.textDim,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // The full-width box gives the action a 24dp gap above it. outlined = false selects
            // the filled Button style here.
            Box(modifier = Modifier.padding(top = 24.dp).fillMaxWidth()) {
                UpdateActions(update, outlined = false)
            }
        }
    }
}
