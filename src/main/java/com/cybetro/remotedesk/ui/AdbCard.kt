package com.cybetro.remotedesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cybetro.remotedesk.adb.AdbManager
import com.cybetro.remotedesk.ui.theme.LocalRdPalette
import com.cybetro.remotedesk.ui.theme.PillTone
import com.cybetro.remotedesk.ui.theme.RdCard
import com.cybetro.remotedesk.ui.theme.SectionTitle
import com.cybetro.remotedesk.ui.theme.StatusPill
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Device tab's ADB card: the connection state, pairing with the code from Developer options
 * (the pairing port is filled in by NSD discovery when it finds the service), and connect.
 */
@Composable
fun AdbCard() {
    val p = LocalRdPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by AdbManager.state.collectAsState()
    var host by remember { mutableStateOf("127.0.0.1") }
    var port by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }

    DisposableEffect(Unit) {
        val stop = AdbManager.discoverPairing(context) { h, pt -> host = h; port = pt.toString() }
        onDispose { stop() }
    }

    // pair() and autoConnect() block, so they run off the main thread; busy keeps taps single.
    fun runAdb(work: () -> String) {
        busy = true
        scope.launch {
            result = withContext(Dispatchers.IO) { work() }
            busy = false
        }
    }

    RdCard(Modifier.fillMaxWidth()) {
        SectionTitle("Wireless debugging", Icons.Default.Terminal) {
            when (state) {
                AdbManager.State.CONNECTED -> StatusPill("Connected", PillTone.Good)
                AdbManager.State.CONNECTING -> StatusPill("Connecting…", PillTone.Warn)
                AdbManager.State.NEEDS_PAIRING -> StatusPill("Needs pairing", PillTone.Bad)
                AdbManager.State.DISCONNECTED -> StatusPill("Not connected", PillTone.Neutral)
            }
        }
        Text(
            "Pair once with the code from Developer options › Wireless debugging › Pair device with pairing code.",
            color = p.textDim, style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), label = { Text("Host") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                port, { port = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text("Pairing port") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                code, { code = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text("Pairing code") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    val h = host.trim(); val pt = port.toIntOrNull() ?: 0; val c = code
                    runAdb { if (AdbManager.pair(h, pt, c)) "Paired. Tap Connect." else "Pairing failed. Check the port and the code." }
                },
                enabled = !busy && port.isNotEmpty() && code.isNotEmpty(),
            ) { Text("Pair") }
            OutlinedButton(
                onClick = { runAdb { if (AdbManager.autoConnect()) "Connected." else "Could not connect. Pair first, and keep wireless debugging on." } },
                enabled = !busy,
            ) { Text("Connect") }
        }
        result?.let { Text(it, color = p.text, style = MaterialTheme.typography.bodyMedium) }
    }
}
