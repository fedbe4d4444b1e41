package com.cybetro.remotedesk.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cybetro.remotedesk.auth.AuthManager
import com.cybetro.remotedesk.ui.theme.AppTheme
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginGateScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Cold-starts, which signs out, renders the gate alone, fills only the non-empty fields and
     * presses "Sign in".
     */
    private fun signIn(user: String, password: String) {
        coldStart(rule.activity)
        rule.setContent { AppTheme { LoginGateScreen() } }
        if (user.isNotEmpty()) rule.onNodeWithText("Username").performTextInput(user)
        if (password.isNotEmpty()) rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val server = startServer()
        try {
            coldStart(rule.activity)
            // bob is registered first so the account exists; the coldStart inside signIn then
            // signs him out again.
            runBlocking { AuthManager.register("bob", "right-password") }
            signIn("bob", "wrong-password")
            rule.waitForText("Wrong username or password.")
            assertEquals(AuthManager.State.LoggedOut, AuthManager.state.value)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun emptyPasswordIsRefusedWithoutACall() {
        val server = MockWebServer().apply { start() }
        try {
            System.setProperty("rd.auth.base", server.url("/").toString())
            signIn("bob", "")
            rule.waitForText("Enter a username and a password.")
            // The MockWebServer has no queued responses, and its count of zero shows the
            // empty-password check runs before any network call.
            assertEquals(0, server.requestCount)
        } finally {
            server.shutdown()
        }
    }
}
