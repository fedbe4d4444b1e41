/*
 * Tests ProfileScreen against servers. A plain user sees their own devices and no admin entry. A
 * delayed account-details (me) answer arriving after logout must not sign the app back in. The
 * second test queues fixed responses on a MockWebServer and pauses a refreshMe mid-request to
 * force that ordering.
 */
package com.cybetro.remotedesk.ui

import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.cybetro.remotedesk.auth.AuthManager
import com.cybetro.remotedesk.ui.theme.AppTheme
import java.security.KeyPairGenerator
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aUserSeesOwnDevicesAndNoAdminEntry() {
        val server = startServer()
        try {
            coldStart(rule.activity)
            // The server's first account is its admin, so registering and signing out "admin"
            // first makes dave an ordinary user.
            runBlocking { AuthManager.register("admin", "admin-password") }
            AuthManager.logout()
            runBlocking { AuthManager.register("dave", "dave-password") }
            // A fresh 256-bit EC key; its encoded form is the standard X.509 public-key encoding,
            // sent as Base64 without line breaks.
            val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public
            val body = JSONObject().put("public_key", Base64.encodeToString(key.encoded, Base64.NO_WRAP))
                .put("name", "Dave's tablet").toString().toRequestBody("application/json".toMediaType())
            // Registers the device straight over HTTP with dave's bearer token; the response is
            // only closed, not read.
            OkHttpClient().newCall(
                Request.Builder().url(server.url("/api/v1/devices/register")).post(body)
                    .header("Authorization", "Bearer ${AuthManager.currentToken()}").build(),
            ).execute().close()

            rule.setContent { AppTheme { ProfileScreen(onOpenAdmin = {}) } }
            rule.waitForText("Dave's tablet")
            assertTrue(rule.onAllNodesWithText("dave").fetchSemanticsNodes().isNotEmpty())
            assertTrue(rule.onAllNodesWithText("approved").fetchSemanticsNodes().isNotEmpty())
            // No node reads "Admin", so the admin entry is hidden for this user.
            assertTrue(rule.onAllNodesWithText("Admin").fetchSemanticsNodes().isEmpty())
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun aMeAnswerArrivingAfterLogOutLeavesTheAppSignedOut() {
        val server = MockWebServer().apply { start() }
        try {
            System.setProperty("rd.auth.base", server.url("/").toString())
            coldStart(rule.activity)
            // Three answers in order: the login (token and admin role), the me answer held back
            // 500 ms before its headers, and an empty reply for whatever call comes third.
            server.enqueue(MockResponse().setBody("""{"token":"t1","username":"erin","role":"admin"}"""))
            server.enqueue(MockResponse().setBody("""{"role":"admin","username":"erin"}""").setHeadersDelay(500, TimeUnit.MILLISECONDS))
            server.enqueue(MockResponse())
            runBlocking { AuthManager.login("erin", "erin-password") }
            // refreshMe blocks on the delayed answer, so it runs on its own thread.
            val me = thread { AuthManager.refreshMe() }
            // Once both the login and the me requests have reached the server, logout runs while
            // the me answer is still held back.
            repeat(2) { server.takeRequest() }
            AuthManager.logout()
            me.join()
            // The late me answer must not restore the signed-in state.
            assertEquals(AuthManager.State.LoggedOut, AuthManager.state.value)
        } finally {
            server.shutdown()
        }
    }
}
