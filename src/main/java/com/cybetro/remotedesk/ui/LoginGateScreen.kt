package com.cybetro.remotedesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.cybetro.remotedesk.auth.AuthManager
import com.cybetro.remotedesk.ui.theme.LocalRdPalette
import com.cybetro.remotedesk.ui.theme.RdCard
import kotlinx.coroutines.launch

/**
 * Private to this file, so only code in LoginGateScreen.kt can use these two states.
 */
private enum class Mode { LOGIN, REGISTER }

/**
 * Shown instead of the app while logged out: sign in, or create an account. Success flips
 * [AuthManager.state], and HomeScreen then swaps this screen out by itself.
 */
@Composable
fun LoginGateScreen() {
    val p = LocalRdPalette.current
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf(Mode.LOGIN) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        val user = username.trim()
        // Refused here, so the server is never asked with an empty field.
        if (user.isEmpty() || password.isEmpty()) {
            error = "Enter a username and a password."
            return
        }
        busy = true
        error = null
        scope.launch {
            val result = if (mode == Mode.LOGIN) AuthManager.login(user, password)
            else AuthManager.register(user, password)
            busy = false
            if (result is AuthManager.AuthResult.Error) error = result.message
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("RemoteDesk", color = p.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text(
            if (mode == Mode.LOGIN) "Sign in to continue" else "Create your account",
            color = p.textDim, style = MaterialTheme.typography.bodyMedium,
        )
        RdCard(Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = username, onValueChange = { username = it }, label = { Text("Username") },
                singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it }, label = { Text("Password") },
                singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            error?.let { Text(it, color = p.red, style = MaterialTheme.typography.bodySmall) }
            Button(onClick = { submit() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(
                    when {
                        busy -> "Please wait…"
                        mode == Mode.LOGIN -> "Sign in"
                        else -> "Create account"
                    },
                )
            }
            TextButton(
                onClick = { mode = if (mode == Mode.LOGIN) Mode.REGISTER else Mode.LOGIN; error = null },
                enabled = !busy, modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (mode == Mode.LOGIN) "No account? Create one" else "Have an account? Sign in")
            }
        }
    }
}
