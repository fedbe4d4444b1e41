/*
 * Runs a tabbed admin console: a tab row picks one of four sections, and each section loads its
 * data through AdminApi in a LaunchedEffect and renders it with Loaded. The device, user and
 * release sections each keep an integer refreshKey. An action launched in the section's coroutine
 * scope calls AdminApi, then increments that key, which restarts the effect and reloads the list.
 * Dialogs are driven by nullable or boolean state holders: setting one opens its dialog and
 * clearing it closes it. The suspend helpers at the end take MutableState parameters so they can
 * close dialogs and trigger reloads outside the composables. Releases step through picking an APK,
 * reviewing it, confirming, and uploading with pause, resume or discard.
 */
package com.cybetro.remotedesk.admin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.cybetro.remotedesk.auth.AdminApi
import com.cybetro.remotedesk.ui.AdminScreenTexts.CancelCreateUserText
import com.cybetro.remotedesk.ui.AdminScreenTexts.CancelDeleteDeviceText
import com.cybetro.remotedesk.ui.AdminScreenTexts.CancelDeleteReleaseText
import com.cybetro.remotedesk.ui.AdminScreenTexts.CancelDeleteUserText
import com.cybetro.remotedesk.ui.AdminScreenTexts.CancelPublishText
import com.cybetro.remotedesk.ui.AdminScreenTexts.CancelRenameText
import com.cybetro.remotedesk.ui.AdminScreenTexts.CancelResetText
import com.cybetro.remotedesk.ui.AdminScreenTexts.CancelUploadMessage
import com.cybetro.remotedesk.ui.AdminScreenTexts.CancelUploadText
import com.cybetro.remotedesk.ui.AdminScreenTexts.CancelUploadTitle
import com.cybetro.remotedesk.ui.AdminScreenTexts.ChooseAnotherText
import com.cybetro.remotedesk.ui.AdminScreenTexts.ChooseApkText
import com.cybetro.remotedesk.ui.AdminScreenTexts.ConfirmCancelUploadText
import com.cybetro.remotedesk.ui.AdminScreenTexts.ConfirmPublishText
import com.cybetro.remotedesk.ui.AdminScreenTexts.CreateLoginTitle
import com.cybetro.remotedesk.ui.AdminScreenTexts.CreateUserText
import com.cybetro.remotedesk.ui.AdminScreenTexts.DeleteDeviceMessage
import com.cybetro.remotedesk.ui.AdminScreenTexts.DeleteDeviceText
import com.cybetro.remotedesk.ui.AdminScreenTexts.DeleteReleaseMessage
import com.cybetro.remotedesk.ui.AdminScreenTexts.DeleteReleaseText
import com.cybetro.remotedesk.ui.AdminScreenTexts.DeleteUserMessage
import com.cybetro.remotedesk.ui.AdminScreenTexts.DeleteUserText
import com.cybetro.remotedesk.ui.AdminScreenTexts.KeepUploadText
import com.cybetro.remotedesk.ui.AdminScreenTexts.NewPasswordLabel
import com.cybetro.remotedesk.ui.AdminScreenTexts.NotesLabel
import com.cybetro.remotedesk.ui.AdminScreenTexts.PasswordLabel
import com.cybetro.remotedesk.ui.AdminScreenTexts.PublishText
import com.cybetro.remotedesk.ui.AdminScreenTexts.RenameDeviceTitle
import com.cybetro.remotedesk.ui.AdminScreenTexts.RenameText
import com.cybetro.remotedesk.ui.AdminScreenTexts.ResetPasswordText
import com.cybetro.remotedesk.ui.AdminScreenTexts.ResumeText
import com.cybetro.remotedesk.ui.AdminScreenTexts.SaveNameText
import com.cybetro.remotedesk.ui.AdminScreenTexts.UsernameLabel
import com.cybetro.remotedesk.ui.theme.LocalRdPalette
import com.cybetro.remotedesk.ui.theme.PillTone
import com.cybetro.remotedesk.ui.theme.RdCard
import com.cybetro.remotedesk.ui.theme.SectionTitle
import com.cybetro.remotedesk.ui.statusTone
import com.cybetro.remotedesk.ui.theme.StatusPill
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Each label holds display text, kept apart from the constant name.
 */
private enum class AdminSection(val label: String) { DEVICES("Devices"), USERS("Users"), RELEASES("Releases"), AUDIT("Audit log") }

/** The admin console: devices, logins, app releases and the audit log, one section at a time. */
@Composable
fun AdminScreen() {
    // Held with remember, so the chosen tab survives recomposition but starts again at DEVICES
    // whenever AdminScreen re-enters composition.
    var section by remember { mutableStateOf(AdminSection.DEVICES) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The selected index is the enum ordinal, and entries iterates in declaration order, so
        // tab position and section always line up; reordering the enum reorders both together.
        TabRow(selectedTabIndex = section.ordinal, containerColor = Color.Transparent) {
            AdminSection.entries.forEach { s ->
                Tab(selected = s == section, onClick = { section = s }, text = { Text(s.label) })
            }
        }
        // Only the chosen section is composed. Switching tabs disposes the others' remembered
        // state, so returning to a tab starts with refreshKey 0 and null data, which shows
        // "Loading…" and fetches again.
        when (section) {
            AdminSection.DEVICES -> DevicesSection()
            AdminSection.USERS -> UsersSection()
            AdminSection.RELEASES -> ReleasesSection()
            AdminSection.AUDIT -> AuditSection()
        }
    }
}

/**
 * Formats epoch milliseconds with the short date and short time styles of the default locale and
 * time zone.
 */
private fun fmtTime(ms: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))

/** Loading line, the failure's message, or [body] with the loaded value. */
@Composable
private fun <T> Loaded(result: Result<T>?, body: @Composable (T) -> Unit) {
    val palette = LocalRdPalette.current
    // null means the request has not finished; a failure with no message falls back to the literal
    // "error"; only a success reaches body.
    when {
        result == null -> Text("Loading…", color = palette.textDim)
        result.isFailure -> Text(result.exceptionOrNull()?.message ?: "error", color = palette.red)
        else -> body(result.getOrThrow())
    }
}

/**
 * Lists devices with approve, disable, rename and delete actions, plus a sessions summary line.
 * Rename and delete each go through a dialog held in a nullable state.
 */
@Composable
private fun DevicesSection() {
    val palette = LocalRdPalette.current
    val scope = rememberCoroutineScope()
    // A MutableState rather than a delegated var, so the helper functions can take it and
    // increment it after their call returns.
    val refreshKey = remember { mutableStateOf(0) }
    var devices by remember { mutableStateOf<Result<List<AdminApi.Device>>?>(null) }
    var sessions by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val renaming = remember { mutableStateOf<AdminApi.Device?>(null) }
    val newName = remember { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf<AdminApi.Device?>(null) }
    // Keyed on the counter, so every increment re-runs both fetches in order. The summary is
    // turned into null on failure with getOrNull, which hides its line without affecting the
    // device list.
    LaunchedEffect(refreshKey.value) {
        devices = AdminApi.devices()
        sessions = AdminApi.recentSessionsSummary().getOrNull()
    }
    RdCard(Modifier.fillMaxWidth()) {
        SectionTitle("Devices", Icons.Default.Devices)
        // Destructures the pair as (all, recent); the line is absent until the summary loads and
        // stays absent if it failed.
        sessions?.let { (all, recent) ->
            Text("Sessions: $all in all, $recent in the last 30 days", color = palette.textDim)
        }
        // An empty list shows the placeholder, and the forEach below then draws nothing.
        Loaded(devices) { list ->
            if (list.isEmpty()) Text("No devices yet.", color = palette.textDim)
            list.forEach { d ->
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(d.name, color = palette.text, modifier = Modifier.weight(1f))
                        StatusPill(d.status, statusTone(d.status))
                    }
                    Text("${d.model} · Android ${d.androidVersion} · app ${d.appVersion}", color = palette.textDim,
                        style = MaterialTheme.typography.bodySmall)
                    // The first matching case wins: a device that is both in session and online
                    // reads "In session". The colour is green whenever online is true, in session
                    // included; an offline device with no lastSeenAt reads "Last seen never".
                    Text(
                        when {
                            d.inSession -> "In session"
                            d.online -> "Online"
                            else -> "Last seen " + (d.lastSeenAt?.let(::fmtTime) ?: "never")
                        },
                        color = if (d.online) palette.green else palette.textFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The two buttons are hidden independently: an approved device shows only
                        // Disable, a disabled one only Approve, and any other status shows both.
                        if (d.status != "approved") {
                            TextButton(onClick = { scope.launch { approveDevice(d, refreshKey) } }) {
                                Text("Approve", color = palette.green)
                            }
                        }
                        if (d.status != "disabled") {
                            TextButton(onClick = { scope.launch { disableDevice(d, refreshKey) } }) {
                                Text("Disable", color = palette.amber)
                            }
                        }
                        // newName is seeded with the current name before the dialog opens, so the
                        // field starts filled in rather than keeping text from an earlier rename.
                        TextButton(onClick = { newName.value = d.name; renaming.value = d }, content = RenameText)
                        IconButton(onClick = { confirmDelete.value = d }) {
                            Icon(Icons.Default.Delete, "Delete", tint = palette.red)
                        }
                    }
                }
            }
        }
    }
    // The dialog is shown while renaming holds a device. Save is disabled for a blank name, but
    // the name is not trimmed, so " Phone " is sent as typed.
    renaming.value?.let { d ->
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            confirmButton = {
                TextButton(onClick = { scope.launch { renameDevice(d, newName, renaming, refreshKey) } },
                    enabled = newName.value.isNotBlank(), content = SaveNameText)
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }, content = CancelRenameText) },
            title = RenameDeviceTitle,
            text = { OutlinedTextField(newName.value, { newName.value = it }, singleLine = true) },
        )
    }
    // Delete is a two-step action: the icon only records the device, and the dialog's confirm
    // button runs deleteDevice.
    confirmDelete.value?.let { d ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteDevice(d, confirmDelete, refreshKey) } },
                    content = DeleteDeviceText)
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }, content = CancelDeleteDeviceText) },
            title = { Text("Delete ${d.name}?") },
            text = DeleteDeviceMessage,
        )
    }
}

/**
 * Manages operator logins. The create and reset dialogs share one password field, one busy flag
 * and one userError, so each opener clears the fields it uses before showing its dialog.
 */
@Composable
private fun UsersSection() {
    val palette = LocalRdPalette.current
    val scope = rememberCoroutineScope()
    val refreshKey = remember { mutableStateOf(0) }
    var users by remember { mutableStateOf<Result<List<AdminApi.AdminUser>>?>(null) }
    val userError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val showCreateUser = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val resettingUser = remember { mutableStateOf<AdminApi.AdminUser?>(null) }
    val confirmDeleteUser = remember { mutableStateOf<AdminApi.AdminUser?>(null) }
    LaunchedEffect(refreshKey.value) { users = AdminApi.users() }
    // Drawn both on the card and inside whichever dialog is open, so a create or reset error
    // appears in two places at once.
    val errorLine: @Composable () -> Unit = { userError.value?.let { Text(it, color = palette.red) } }

    RdCard(Modifier.fillMaxWidth()) {
        // Clears both fields and any old error before opening, so a previous attempt's text and
        // message never carry into a new form.
        SectionTitle("Users", Icons.Default.People, trailing = {
            TextButton(onClick = {
                username.value = ""; password.value = ""; userError.value = null; showCreateUser.value = true
            }, content = CreateUserText)
        })
        errorLine()
        Loaded(users) { list ->
            list.forEach { u ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(u.username, color = palette.text)
                        Text("${u.deviceCount} devices · last login " + (u.lastLoginAt?.let(::fmtTime) ?: "never"),
                            color = palette.textDim, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = {
                        password.value = ""; userError.value = null; resettingUser.value = u
                    }, content = ResetPasswordText)
                    IconButton(onClick = { confirmDeleteUser.value = u }) {
                        Icon(Icons.Default.Delete, "Delete", tint = palette.red)
                    }
                }
            }
        }
    }
    // busy is set before launching, so the button disables at once and a double tap cannot start
    // two creates; createUser clears it afterwards.
    if (showCreateUser.value) {
        AlertDialog(
            onDismissRequest = { showCreateUser.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy.value = true; userError.value = null
                        scope.launch { createUser(username, password, showCreateUser, refreshKey, userError, busy) }
                    },
                    enabled = !busy.value && username.value.isNotBlank() && password.value.isNotEmpty(),
                ) { Text(if (busy.value) "Creating…" else "Create") }
            },
            dismissButton = { TextButton(onClick = { showCreateUser.value = false }, content = CancelCreateUserText) },
            title = CreateLoginTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(username.value, { username.value = it }, label = UsernameLabel, singleLine = true)
                    OutlinedTextField(password.value, { password.value = it }, label = PasswordLabel,
                        singleLine = true, visualTransformation = PasswordVisualTransformation())
                    errorLine()
                }
            },
        )
    }
    // Open while resettingUser holds a user. password was cleared when the dialog opened, so the
    // field never shows a password typed into the create form.
    resettingUser.value?.let { u ->
        AlertDialog(
            onDismissRequest = { resettingUser.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy.value = true; userError.value = null
                        scope.launch { resetUserPassword(u, password, resettingUser, userError, busy) }
                    },
                    enabled = !busy.value && password.value.isNotEmpty(),
                ) { Text(if (busy.value) "Saving…" else "Set password") }
            },
            dismissButton = { TextButton(onClick = { resettingUser.value = null }, content = CancelResetText) },
            title = { Text("Reset password for ${u.username}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(password.value, { password.value = it }, label = NewPasswordLabel,
                        singleLine = true, visualTransformation = PasswordVisualTransformation())
                    errorLine()
                }
            },
        )
    }
    // The icon only records the user; deleteUser runs from this dialog's confirm button and closes
    // it.
    confirmDeleteUser.value?.let { u ->
        AlertDialog(
            onDismissRequest = { confirmDeleteUser.value = null },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteUser(u, confirmDeleteUser, refreshKey) } },
                    content = DeleteUserText)
            },
            dismissButton = { TextButton(onClick = { confirmDeleteUser.value = null }, content = CancelDeleteUserText) },
            title = { Text("Delete ${u.username}?") },
            text = DeleteUserMessage,
        )
    }
}

/**
 * Drives a small state machine. With no picked APK it shows a chooser. With an APK and a null
 * uploadPercent it shows a review form. With a non-null uploadPercent it shows progress, running
 * or paused. The release list and any error show below in every state.
 */
@Composable
private fun ReleasesSection() {
    val palette = LocalRdPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val refreshKey = remember { mutableStateOf(0) }
    var releases by remember { mutableStateOf<Result<List<AdminApi.Release>>?>(null) }
    val pickedApk = remember { mutableStateOf<AdminApi.PickedApk?>(null) }
    var notes by remember { mutableStateOf("") }
    var mandatory by remember { mutableStateOf(false) }
    // Non-null while an upload runs or stands paused.
    var uploadPercent by remember { mutableStateOf<Int?>(null) }
    var paused by remember { mutableStateOf(false) }
    var releaseError by remember { mutableStateOf<String?>(null) }
    var confirmPublish by remember { mutableStateOf(false) }
    var confirmCancelUpload by remember { mutableStateOf(false) }
    val confirmDeleteRelease = remember { mutableStateOf<AdminApi.Release?>(null) }
    LaunchedEffect(refreshKey.value) { releases = AdminApi.releases() }

    // GetContent yields a null uri when the picker is cancelled, and then nothing changes.
    // Otherwise the APK is read in a coroutine: success stores it and clears the old error, and
    // failure shows the error code with any earlier pick kept.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            when (val r = AdminApi.pickApk(context, uri)) {
                is AdminApi.PickResult.Ok -> { pickedApk.value = r.apk; releaseError = null }
                is AdminApi.PickResult.Error -> releaseError = r.code
            }
        }
    }
    // The APK MIME type limits the system picker to package archives.
    val choose = { picker.launch("application/vnd.android.package-archive") }
    // Resets the pause flag and sets the percent to 0 before the call, so the progress view
    // appears at once; the callback then moves the bar. On Ok, the form is cleared and the list
    // reloads. On Paused, the APK and last percent stay, so Resume calls this again with the same
    // APK. On Error, the view returns to the review form with the error code.
    fun upload(apk: AdminApi.PickedApk) = scope.launch {
        releaseError = null; paused = false; uploadPercent = 0
        when (val r = AdminApi.uploadRelease(apk, notes, mandatory) { uploadPercent = it }) {
            is AdminApi.UploadResult.Ok -> {
                pickedApk.value = null; notes = ""; mandatory = false; uploadPercent = null
                refreshKey.value++
            }
            is AdminApi.UploadResult.Paused -> { paused = true; uploadPercent = r.percent }
            is AdminApi.UploadResult.Error -> { uploadPercent = null; releaseError = r.code }
        }
    }

    RdCard(Modifier.fillMaxWidth()) {
        SectionTitle("Releases", Icons.Default.SystemUpdate)
        val apk = pickedApk.value
        val percent = uploadPercent
        // Order matters: the APK check comes first, so a percent without an APK cannot reach the
        // branches that dereference apk.
        when {
            apk == null -> OutlinedButton(onClick = choose, modifier = Modifier.fillMaxWidth(), content = ChooseApkText)
            percent != null -> {
                Text("${apk.name} · ${apk.version}", color = palette.text)
                // Percent is 0 to 100 and the indicator takes a fraction, so 45 becomes 0.45.
                LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                if (paused) {
                    Text("Paused at $percent%", color = palette.textDim)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { upload(apk) }, content = ResumeText)
                        TextButton(onClick = { confirmCancelUpload = true }, content = CancelUploadText)
                    }
                } else {
                    Text("Uploading… $percent%", color = palette.textDim)
                    // Stop only asks AdminApi to pause; paused is set only when uploadRelease
                    // returns Paused, so the screen keeps showing "Uploading…" until that result
                    // arrives.
                    OutlinedButton(onClick = { AdminApi.pauseUpload() }) { Text("Stop") }
                }
            }
            else -> {
                // Bytes to MiB with one decimal, formatted in the default locale: 5,242,880 /
                // 1,048,576 gives "5.0 MB".
                Text("${apk.name} · ${apk.version} (${apk.versionCode}) · ${"%.1f MB".format(apk.size / 1_048_576.0)}",
                    color = palette.text)
                OutlinedTextField(notes, { notes = it }, label = NotesLabel, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Mandatory update", color = palette.text, modifier = Modifier.weight(1f))
                    Switch(checked = mandatory, onCheckedChange = { mandatory = it })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { confirmPublish = true }, content = PublishText)
                    TextButton(onClick = choose, content = ChooseAnotherText)
                }
            }
        }
        // The error line sits outside the when, so it shows under the chooser, the review form or
        // the progress view alike.
        releaseError?.let { Text(it, color = palette.red) }
        Loaded(releases) { list ->
            list.forEach { r ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(r.version, color = palette.text)
                            if (r.mandatory) StatusPill("Mandatory", PillTone.Warn)
                        }
                        Text("${"%.1f MB".format(r.size / 1_048_576.0)} · ${fmtTime(r.uploadedAt)}",
                            color = palette.textDim, style = MaterialTheme.typography.bodySmall)
                        // Blank notes are left out, so a release uploaded with empty notes shows
                        // only its version, size and time.
                        if (r.notes.isNotBlank()) Text(r.notes, color = palette.textDim, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { confirmDeleteRelease.value = r }) {
                        Icon(Icons.Default.Delete, "Delete release", tint = palette.red)
                    }
                }
            }
        }
    }
    // Needs both a picked APK and the flag, so the dialog cannot open without something to
    // publish. The title follows the current Mandatory switch.
    pickedApk.value?.takeIf { confirmPublish }?.let { apk ->
        AlertDialog(
            onDismissRequest = { confirmPublish = false },
            confirmButton = {
                TextButton(onClick = { confirmPublish = false; upload(apk) }, content = ConfirmPublishText)
            },
            dismissButton = { TextButton(onClick = { confirmPublish = false }, content = CancelPublishText) },
            title = { Text("Publish ${apk.version}" + if (mandatory) " as a mandatory update?" else "?") },
        )
    }
    // Confirming discards the server-side upload and then resets the local state, returning the
    // card to the chooser.
    if (confirmCancelUpload) {
        AlertDialog(
            onDismissRequest = { confirmCancelUpload = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmCancelUpload = false
                    scope.launch {
                        // This runs first because discardPickedApk reads the version from
                        // pickedApk; clearing it beforehand would make the discard a no-op.
                        discardPickedApk(pickedApk)
                        pickedApk.value = null; uploadPercent = null; paused = false
                    }
                }, content = ConfirmCancelUploadText)
            },
            dismissButton = { TextButton(onClick = { confirmCancelUpload = false }, content = KeepUploadText) },
            title = CancelUploadTitle,
            text = CancelUploadMessage,
        )
    }
    // Held in a nullable state like the other deletes; deleteRelease closes it and reloads the
    // list once the call returns.
    confirmDeleteRelease.value?.let { r ->
        AlertDialog(
            onDismissRequest = { confirmDeleteRelease.value = null },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteRelease(r, confirmDeleteRelease, refreshKey) } },
                    content = DeleteReleaseText)
            },
            dismissButton = { TextButton(onClick = { confirmDeleteRelease.value = null }, content = CancelDeleteReleaseText) },
            title = { Text("Delete ${r.version}?") },
            text = DeleteReleaseMessage,
        )
    }
}

/**
 * Lists audit entries. It has no refresh key, so the rows load once each time this tab is entered.
 */
@Composable
private fun AuditSection() {
    val palette = LocalRdPalette.current
    var rows by remember { mutableStateOf<Result<List<AdminApi.AuditRow>>?>(null) }
    // Keyed on Unit, so the fetch runs once while the section stays composed.
    LaunchedEffect(Unit) { rows = AdminApi.auditRows() }
    RdCard(Modifier.fillMaxWidth()) {
        SectionTitle("Audit log", Icons.Default.History)
        Loaded(rows) { list ->
            list.forEach { a ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // A null target becomes an empty string, so only the action shows, followed by
                    // a trailing space.
                    Text("${a.action} ${a.target.orEmpty()}", color = palette.text)
                    // Falls back to actorType when no actor is named.
                    Text("${fmtTime(a.at)} · ${a.actor ?: a.actorType}", color = palette.textDim,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Approve a device by id, then bump refreshKey so the list reloads.
 */
private suspend fun approveDevice(device: AdminApi.Device, refreshKey: MutableState<Int>) {
    AdminApi.approve(device.id)
    refreshKey.value++
}

/** Disable a device and refresh the list. */
private suspend fun disableDevice(device: AdminApi.Device, refreshKey: MutableState<Int>) {
    AdminApi.disable(device.id)
    // Bumped only after the disable call returns, so the reload comes after it.
    refreshKey.value++
}

/**
 * Sends the field's current text untrimmed for the device the dialog was opened on.
 */
internal suspend fun renameDevice(
    d: AdminApi.Device,
    name: MutableState<String>,
    renaming: MutableState<AdminApi.Device?>,
    refreshKey: MutableState<Int>
) {
    // Runs before clearing state, so a throw leaves the rename dialog open without refreshing.
    AdminApi.rename(d.id, name.value)
    // Clearing this closes the dialog; newName keeps its text until the next Rename reseeds it.
    renaming.value = null
    refreshKey.value++
}

internal suspend fun deleteDevice(
    d: AdminApi.Device,
    confirmDelete: MutableState<AdminApi.Device?>,
    refreshKey: MutableState<Int>
) {
    // If deletion throws, the confirmation stays set and no refresh happens.
    AdminApi.delete(d.id)
    confirmDelete.value = null
    refreshKey.value++
}

/** Create a new operator. Surfaces server errors inline. */
private suspend fun createUser(
    username: MutableState<String>,
    password: MutableState<String>,
    showCreateUser: MutableState<Boolean>,
    refreshKey: MutableState<Int>,
    userError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Only the username is trimmed; the password is sent exactly as typed.
    AdminApi.createUser(username.value.trim(), password.value)
        .onSuccess {
            // Only success closes the dialog and reloads. The fields keep their values, but the
            // Create button clears them before the dialog can reopen.
            showCreateUser.value = false
            refreshKey.value++
        }.onFailure { userError.value = it.message }
    // Cleared after success and failure alike, so the form re-enables either way.
    busy.value = false
}

/** Set a new password for a user. */
private suspend fun resetUserPassword(
    user: AdminApi.AdminUser,
    password: MutableState<String>,
    resettingUser: MutableState<AdminApi.AdminUser?>,
    userError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The password is sent as typed. Unlike create, no refreshKey bump follows, so the user list
    // is not reloaded after a reset.
    AdminApi.resetUserPassword(user.id, password.value)
        .onSuccess {
            // Only success closes the dialog; on failure it stays open with userError set.
            resettingUser.value = null
        }.onFailure { userError.value = it.message }
    // Cleared whether the reset succeeded or failed.
    busy.value = false
}

/** Delete a user, close the confirmation and refresh the list. */
private suspend fun deleteUser(
    user: AdminApi.AdminUser,
    confirmDeleteUser: MutableState<AdminApi.AdminUser?>,
    refreshKey: MutableState<Int>,
) {
    // The confirmation is cleared only after the call returns, so a throw leaves it open and skips
    // the reload.
    AdminApi.deleteUser(user.id)
    confirmDeleteUser.value = null
    // Incrementing refreshKey is the refresh signal, so the list reloads after each delete.
    refreshKey.value++
}

/** Discard the upload of the picked APK, if there is one. */
private suspend fun discardPickedApk(pickedApk: MutableState<AdminApi.PickedApk?>) {
    // With no picked APK, no call is made; the discard goes by the APK's version.
    pickedApk.value?.let { AdminApi.discardUpload(it.version) }
}

internal suspend fun deleteRelease(
    r: AdminApi.Release,
    confirmDeleteRelease: MutableState<AdminApi.Release?>,
    refreshKey: MutableState<Int>
) {
    // Deleted by version; a throw here keeps the confirmation open, unrefreshed.
    AdminApi.deleteRelease(r.version)
    confirmDeleteRelease.value = null
    refreshKey.value++
}
