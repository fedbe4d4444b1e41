package com.cybetro.remotedesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cybetro.remotedesk.auth.AuthManager
import com.cybetro.remotedesk.ui.theme.LocalRdPalette
import com.cybetro.remotedesk.ui.theme.PillTone
import com.cybetro.remotedesk.ui.theme.RdCard
import com.cybetro.remotedesk.ui.theme.RdListItem
import com.cybetro.remotedesk.ui.theme.SectionTitle
import com.cybetro.remotedesk.ui.theme.StatusPill
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Profile tab: who is signed in, a user's own devices, the admin entry for admins, and log out.
 * Role and devices are fetched again each time the tab is shown.
 */
@Composable
fun ProfileScreen(onOpenAdmin: () -> Unit) {
    val p = LocalRdPalette.current
    val state by AuthManager.state.collectAsState()
    // refreshMe blocks on the network, so it runs off the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { AuthManager.refreshMe() } }

    val (name, role) = when (val s = state) {
        is AuthManager.State.Admin -> s.username to "Admin"
        is AuthManager.State.User -> s.username to "User"
        AuthManager.State.LoggedOut -> "" to ""
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        RdCard(Modifier.fillMaxWidth()) {
            SectionTitle(name, Icons.Default.Person, trailing = { StatusPill(role, PillTone.Neutral) })
            Text("Signed in", color = p.textDim, style = MaterialTheme.typography.bodySmall)
        }
        (state as? AuthManager.State.User)?.let { user ->
            RdCard(Modifier.fillMaxWidth()) {
                SectionTitle("My devices", Icons.Default.Devices)
                if (user.devices.isEmpty()) {
                    Text("No devices yet.", color = p.textDim, style = MaterialTheme.typography.bodyMedium)
                }
                user.devices.forEach { d ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(d.name, color = p.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                        StatusPill(d.status, statusTone(d.status))
                    }
                }
            }
        }
        if (state is AuthManager.State.Admin) {
            RdListItem("Admin", Icons.Default.AdminPanelSettings, "Devices, users, releases and audit log", onClick = onOpenAdmin)
        }
        OutlinedButton(onClick = { AuthManager.logout() }, modifier = Modifier.fillMaxWidth()) {
            Text("Log out")
        }
    }
}

/** Device status as the server words it ("approved", "pending", "disabled"). */
internal fun statusTone(status: String): PillTone = when (status) {
    "approved" -> PillTone.Good
    "pending" -> PillTone.Warn
    "disabled" -> PillTone.Bad
    else -> PillTone.Neutral
}
