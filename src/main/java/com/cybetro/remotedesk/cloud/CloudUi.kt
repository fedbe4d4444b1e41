/*
 * Builds the cloud part of the home screen from one shared CloudClient, collecting its state flows
 * into Compose state. CloudCard owns the outgoing session request, so it lives across tab
 * switches. It listens to that session's events only while the session is current, and hands it on
 * once it is ready for WebRTC. An incoming request is drawn above the tab content on every tab.
 * The Device tab shows this phone's identity, the unattended password and the session log. The
 * Connect tab starts sessions through requestSession and shows each session state as it changes.
 */
package com.cybetro.remotedesk.cloud

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.cybetro.remotedesk.cloud.CloudUiTexts.AcceptText
import com.cybetro.remotedesk.cloud.CloudUiTexts.AllowBackgroundText
import com.cybetro.remotedesk.cloud.CloudUiTexts.AllowIndicatorText
import com.cybetro.remotedesk.cloud.CloudUiTexts.AllowRemoteControlTitle
import com.cybetro.remotedesk.cloud.CloudUiTexts.CancelPasswordText
import com.cybetro.remotedesk.cloud.CloudUiTexts.CancelRequestText
import com.cybetro.remotedesk.cloud.CloudUiTexts.ChangePasswordText
import com.cybetro.remotedesk.cloud.CloudUiTexts.ConnectText
import com.cybetro.remotedesk.cloud.CloudUiTexts.ConnectWithPasswordText
import com.cybetro.remotedesk.cloud.CloudUiTexts.DeclineText
import com.cybetro.remotedesk.cloud.CloudUiTexts.GetMyIdText
import com.cybetro.remotedesk.cloud.CloudUiTexts.NoContent
import com.cybetro.remotedesk.cloud.CloudUiTexts.OpenAppSettingsText
import com.cybetro.remotedesk.cloud.CloudUiTexts.OpenAutostartText
import com.cybetro.remotedesk.cloud.CloudUiTexts.PartnerIdLabel
import com.cybetro.remotedesk.cloud.CloudUiTexts.PasswordLabel
import com.cybetro.remotedesk.cloud.CloudUiTexts.PhoneNameHint
import com.cybetro.remotedesk.cloud.CloudUiTexts.PhoneNameLabel
import com.cybetro.remotedesk.cloud.CloudUiTexts.RefuseText
import com.cybetro.remotedesk.cloud.CloudUiTexts.RepeatLabel
import com.cybetro.remotedesk.cloud.CloudUiTexts.RetryNowText
import com.cybetro.remotedesk.cloud.CloudUiTexts.SaveNameText
import com.cybetro.remotedesk.cloud.CloudUiTexts.SaveOverrideText
import com.cybetro.remotedesk.cloud.CloudUiTexts.SavePasswordText
import com.cybetro.remotedesk.cloud.CloudUiTexts.ServerOverrideLabel
import com.cybetro.remotedesk.cloud.CloudUiTexts.UnattendedConnectionLabel
import com.cybetro.remotedesk.cloud.CloudUiTexts.UnattendedPasswordLabel
import com.cybetro.remotedesk.ui.theme.HomeTab
import com.cybetro.remotedesk.ui.theme.LocalRdPalette
import com.cybetro.remotedesk.ui.theme.PillTone
import com.cybetro.remotedesk.ui.theme.RdCard
import com.cybetro.remotedesk.ui.theme.RdListItem
import com.cybetro.remotedesk.ui.theme.RdPalette
import com.cybetro.remotedesk.ui.theme.SectionTitle
import com.cybetro.remotedesk.ui.theme.StatusPill
import com.cybetro.remotedesk.webrtc.IceServerSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This phone in the cloud. On every tab: an incoming request. Device tab: name, ID and state,
 * the server override, unattended access and the background guide. Connect tab: a session to a
 * partner by ID and the remembered devices.
 *
 * A viewer session that becomes ready goes to [onViewCloudSession] with its ICE servers; an
 * accepted incoming request goes to [onHostCloudSession], which accepts it once capture runs.
 */
@Composable
fun CloudCard(
    tab: HomeTab,
    onViewCloudSession: (CloudSession, List<IceServerSpec>) -> Unit,
    onHostCloudSession: (CloudSession) -> Unit,
) {
    val context = LocalContext.current
    // Remembered, so the client is looked up once and the same instance backs every flow collected
    // below.
    val client = remember { CloudClient.get(context) }
    val palette = LocalRdPalette.current
    val incoming by client.incoming.collectAsState()

    // Kept here rather than on the Connect tab, so a request outlives a tab switch.
    var request by remember { mutableStateOf<CloudSession?>(null) }
    var ready by remember { mutableStateOf<List<IceServerSpec>?>(null) }
    var wrongPassword by remember { mutableStateOf(false) }
    // Keyed on the request: replacing it removes the listener from the old session before one is
    // added to the new, so a stale session cannot set ready or wrongPassword.
    DisposableEffect(request) {
        val s = request
        val events = object : CloudSession.Events {
            override fun onReadyForWebRtc(session: CloudSession, iceServers: List<IceServerSpec>) {
                // The peer is saved to the device book before ready is set, so it joins the
                // remembered devices by the time the viewer starts.
                client.deviceBook.upsert(session.peerId, session.peerName)
                ready = iceServers
            }
            // retry is true when a previously submitted password was rejected; Connect then shows
            // the bad-password message.
            override fun onPasswordRequired(session: CloudSession, retry: Boolean) { wrongPassword = retry }
        }
        s?.addEvents(events)
        onDispose { s?.removeEvents(events) }
    }
    // Runs when ready changes and needs both a request and ICE servers. New requests reset ready
    // to null first, so an identical ICE list from a later session still changes the key and fires
    // again.
    LaunchedEffect(ready) {
        val s = request
        val ice = ready
        if (s != null && ice != null) onViewCloudSession(s, ice)
    }

    // Presence of the remembered devices is asked again whenever the app comes back.
    LifecycleResumeEffect(client) {
        // Uses a snapshot of the remembered IDs at resume time; Connect queries again as the list
        // or online state changes.
        client.queryPresence(client.deviceBook.devices.value.map { it.id })
        // Nothing to release on pause or dispose.
        onPauseOrDispose {}
    }

    // Drawn before the tab content, so an incoming request appears on the Profile tab as well.
    incoming?.let { IncomingRequest(it, palette, onHostCloudSession) }
    when (tab) {
        HomeTab.DEVICE -> {
            ThisPhone(client, palette)
            Unattended(client, palette)
            SessionLog(client, palette)
        }
        // Clears the previous ready list and wrong-password flag before storing the new session,
        // so neither leaks from an earlier attempt.
        HomeTab.CONNECT -> Connect(client, palette, request, wrongPassword) { s ->
            ready = null
            wrongPassword = false
            request = s
        }
        HomeTab.PROFILE -> Unit
    }
}

@Composable
private fun IncomingRequest(s: CloudSession, palette: RdPalette, onHostCloudSession: (CloudSession) -> Unit) {
    // Example: a peer with an empty name and no viewer name reads "A device (<formatted id>)"; a
    // viewer name is appended after a comma.
    val state by s.state.collectAsState()
    val who = "${s.peerName.ifEmpty { "A device" }} (${DeviceIds.format(s.peerId)})" +
        if (s.viewerName.isNotEmpty()) ", ${s.viewerName}" else ""
    RdCard(Modifier.fillMaxWidth()) {
        // While the password is being checked, only Refuse is offered, and the early return skips
        // the accept and decline row.
        if (state == CloudSession.State.VERIFYING) {
            Text("$who is connecting with the unattended password…", color = palette.text)
            Button(onClick = { s.decline() }, content = RefuseText)
            return@RdCard
        }
        AllowRemoteControlTitle()
        Text(who, color = palette.textDim)
        // Set when the caller asked for unattended access that this phone has switched off, so it
        // falls back to asking here.
        if (s.unattendedFallback) {
            Text("It asked for unattended access, which is off here.", color = palette.textDim)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Accept only hands the session to the host callback; declining goes straight to the
            // session.
            Button(onClick = { onHostCloudSession(s) }, content = AcceptText)
            OutlinedButton(onClick = { s.decline() }, content = DeclineText)
        }
    }
}

@Composable
private fun ThisPhone(client: CloudClient, palette: RdPalette) {
    val state by client.state.collectAsState()
    val myId by client.myId.collectAsState()
    // NeedsName is matched as an object and the other cases by type; any remaining state shows as
    // "Connecting…".
    val (pill, tone) = when (state) {
        is CloudClient.CloudState.Online -> "Online" to PillTone.Good
        is CloudClient.CloudState.PendingApproval -> "Pending approval" to PillTone.Warn
        is CloudClient.CloudState.Disabled -> "Disabled" to PillTone.Bad
        is CloudClient.CloudState.Offline -> "Offline" to PillTone.Bad
        CloudClient.CloudState.NeedsName -> "No ID yet" to PillTone.Neutral
        else -> "Connecting…" to PillTone.Neutral
    }
    // Both fields are seeded once from the client when first composed, so later changes made
    // elsewhere do not overwrite text being edited.
    var name by remember { mutableStateOf(client.deviceName) }
    var override by remember { mutableStateOf(client.serverOverride ?: "") }
    RdCard(Modifier.fillMaxWidth()) {
        SectionTitle("This phone", Icons.Default.PhoneAndroid) { StatusPill(pill, tone) }
        OutlinedTextField(
            name, { name = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = PhoneNameLabel, placeholder = PhoneNameHint,
        )
        // Until the phone has a name and ID, only the register button shows; the early return
        // hides the ID, status text and override.
        if (state == CloudClient.CloudState.NeedsName) {
            Button(onClick = { client.register(name) }, enabled = name.isNotBlank(), content = GetMyIdText)
            return@RdCard
        }
        // Assigns the property with the text untrimmed; saving is blocked only for a blank name.
        OutlinedButton(onClick = { client.deviceName = name }, enabled = name.isNotBlank(), content = SaveNameText)
        myId?.let {
            Text(
                DeviceIds.format(it), color = palette.gold, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        when (val s = state) {
            is CloudClient.CloudState.Online -> Text("Reachable as \"${s.name}\"", color = palette.textDim)
            is CloudClient.CloudState.PendingApproval ->
                Text("Waiting for the owner to approve this phone.", color = palette.textDim)
            is CloudClient.CloudState.Disabled -> Text("The owner disabled this phone.", color = palette.red)
            is CloudClient.CloudState.Offline -> {
                // Integer division truncates: a retryInMs of 15,500 reads "retrying in 15 s"; a
                // null delay drops the suffix.
                Text(
                    CloudErrors.describe(s.reason) + (s.retryInMs?.let { " · retrying in ${it / 1000} s" } ?: ""),
                    color = palette.textDim,
                )
                Button(onClick = { client.retry() }, content = RetryNowText)
            }
            else -> Unit
        }
        OutlinedTextField(
            override, { override = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = ServerOverrideLabel, placeholder = NoContent,
        )
        // Saves the field as typed, an empty string included.
        OutlinedButton(onClick = { client.setServerOverride(override) }, content = SaveOverrideText)
    }
}

/** The last lines of the session log, read again whenever the cloud state changes. */
@Composable
private fun SessionLog(client: CloudClient, palette: RdPalette) {
    val state by client.state.collectAsState()
    // produceState restarts on every state change, reading the last 20 lines on the IO dispatcher;
    // it shows an empty list until the first read finishes.
    val lines by produceState(emptyList<String>(), state) { value = withContext(Dispatchers.IO) { client.sessionLog(20) } }
    RdCard(Modifier.fillMaxWidth()) {
        SectionTitle("Session log", Icons.Default.History)
        // Shows keyStorage through string interpolation, that is, its toString.
        Text("Device key: ${client.keyStorage}", color = palette.textDim)
        if (lines.isNotEmpty()) {
            Text(lines.joinToString("\n"), color = palette.textDim, fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun Unattended(client: CloudClient, palette: RdPalette) {
    val context = LocalContext.current
    val enabled by client.unattendedEnabled.collectAsState()
    val hasPassword by client.hasUnattendedPassword.collectAsState()
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    RdCard(Modifier.fillMaxWidth()) {
        SectionTitle("Unattended access", Icons.Default.Lock) {
            // The on/off switch appears only once a password exists, so access cannot be turned on
            // without one.
            if (hasPassword) Switch(checked = enabled, onCheckedChange = { client.setUnattendedEnabled(it) })
        }
        Text(
            "Your other devices can connect with this password, without anyone accepting here.",
            color = palette.textDim,
        )
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = UnattendedPasswordLabel, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        OutlinedTextField(
            repeat, { repeat = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = RepeatLabel, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A mismatch is caught locally without calling the client. The callback's null error
            // means saved: the success text shows and both fields clear. Otherwise the error shows
            // and the fields keep their text. An empty repeat field counts as a mismatch.
            Button(
                onClick = {
                    if (password != repeat) message = "The two passwords differ"
                    else client.setUnattendedPassword(password) { err ->
                        message = err ?: "Password saved"
                        if (err == null) { password = ""; repeat = "" }
                    }
                },
                enabled = password.isNotEmpty(),
                content = if (hasPassword) ChangePasswordText else SavePasswordText,
            )
            if (hasPassword) {
                // Also clears the message, so a stale "Password saved" does not remain after
                // removal.
                IconButton(onClick = { client.clearUnattendedPassword(); message = null }) {
                    Icon(Icons.Default.Delete, contentDescription = "Remove password", tint = palette.red)
                }
            }
        }
        message?.let { Text(it, color = palette.textDim) }
        // The background and overlay guidance below shows only while unattended access is on.
        if (!enabled) return@RdCard
        // While unattended access is on, the phone must stay reachable in the background and show
        // the indicator over other apps during a session.
        Text("Keep this phone reachable in the background:", color = palette.text)
        BackgroundGuide.oemHint()?.let { Text(it, color = palette.textDim) }
        // Checked during composition, so the button disappears on the next recomposition after the
        // exemption is granted.
        if (!BackgroundGuide.isIgnoringBatteryOptimizations(context)) {
            Button(onClick = { BackgroundGuide.requestIgnoreBatteryOptimizations(context) }, content = AllowBackgroundText)
        }
        OutlinedButton(onClick = { BackgroundGuide.openAutostart(context) }, content = OpenAutostartText)
        OutlinedButton(onClick = { BackgroundGuide.openAppSettings(context) }, content = OpenAppSettingsText)
        // The package URI opens this app's own overlay setting, and NEW_TASK allows starting it
        // from any context.
        if (!Settings.canDrawOverlays(context)) {
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
                content = AllowIndicatorText,
            )
        }
    }
}

@Composable
private fun Connect(
    client: CloudClient,
    palette: RdPalette,
    request: CloudSession?,
    wrongPassword: Boolean,
    onRequest: (CloudSession) -> Unit,
) {
    val cloud by client.state.collectAsState()
    val saved by client.deviceBook.devices.collectAsState()
    val presence by client.presence.collectAsState()
    // key(request) makes collectAsState subscribe to the new session's flow whenever the request
    // changes; with no request the state is null.
    val state = key(request) { request?.state?.collectAsState()?.value }
    // Any state except ENDED blocks a new request, so one session runs at a time; with no request,
    // or an ended one, connecting is allowed.
    val busy = state != null && state != CloudSession.State.ENDED
    var partner by remember { mutableStateOf("") }
    var unattended by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    val online = cloud is CloudClient.CloudState.Online
    // Re-queries presence on going online or when the saved list changes; while offline nothing is
    // sent and the last presence map stays.
    LaunchedEffect(online, saved) { if (online) client.queryPresence(saved.map { it.id }) }
    // Guarded by busy as well as the button's enabled flag, because the saved-device rows call
    // this too. The mode comes from the checkbox at the moment of the tap.
    val start = { id: String ->
        if (!busy) onRequest(client.requestSession(id, if (unattended) SessionMode.UNATTENDED else SessionMode.ATTENDED))
    }

    RdCard(Modifier.fillMaxWidth()) {
        SectionTitle("Connect to a device", Icons.Default.Link)
        OutlinedTextField(
            partner, { partner = it }, Modifier.fillMaxWidth(), singleLine = true, label = PartnerIdLabel,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = unattended, onCheckedChange = { unattended = it })
            UnattendedConnectionLabel()
        }
        // The partner ID is passed as typed; blank input keeps the button disabled.
        Button(onClick = { start(partner) }, enabled = partner.isNotBlank() && !busy, content = ConnectText)
        // Nothing about a session is drawn until a request exists and its state has been
        // collected.
        if (request == null || state == null) return@RdCard
        val peer = DeviceIds.format(request.peerId)
        when (state) {
            CloudSession.State.REQUESTING -> Text("Contacting $peer…", color = palette.textDim)
            CloudSession.State.WAITING_FOR_HOST ->
                Text("Waiting for $peer to accept…", color = palette.textDim)
            CloudSession.State.VERIFYING -> Text("Checking the password…", color = palette.textDim)
            CloudSession.State.PASSWORD_REQUIRED -> {
                // Shown only after a rejected attempt, and uses the same description table as the
                // other errors.
                if (wrongPassword) Text(CloudErrors.describe("bad_password"), color = palette.red)
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = PasswordLabel, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The field is cleared on submit, so a retry starts empty.
                    Button(
                        onClick = { request.submitPassword(password); password = "" },
                        enabled = password.isNotEmpty(), content = ConnectWithPasswordText,
                    )
                    OutlinedButton(onClick = { request.end() }, content = CancelPasswordText)
                }
            }
            CloudSession.State.ACTIVE -> Text("Connected to $peer", color = palette.green)
            // An ended session stays on screen with its end reason until the next request replaces
            // it.
            CloudSession.State.ENDED -> Text(CloudErrors.describe(request.endReason), color = palette.textDim)
            CloudSession.State.AWAITING_DECISION -> Unit
        }
        // Cancel is offered only before the session becomes active or asks for a password; the
        // password state has its own cancel button.
        if (state in setOf(CloudSession.State.REQUESTING, CloudSession.State.WAITING_FOR_HOST, CloudSession.State.VERIFYING)) {
            OutlinedButton(onClick = { request.end() }, content = CancelRequestText)
        }
    }

    // With no remembered devices, the list and its title are skipped.
    if (saved.isEmpty()) return
    SectionTitle("Your devices", Icons.Default.Devices)
    saved.forEach { d ->
        val seen = when (presence[d.id]) {
            true -> " · Online"
            false -> " · Offline"
            null -> ""
        }
        // A device with an empty name is labelled by its formatted ID; tapping it starts a session
        // with the current unattended choice.
        RdListItem(d.name.ifEmpty { DeviceIds.format(d.id) }, Icons.Default.PhoneAndroid, DeviceIds.format(d.id) + seen) {
            start(d.id)
        }
    }
}
