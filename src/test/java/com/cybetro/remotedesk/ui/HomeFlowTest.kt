package com.cybetro.remotedesk.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cybetro.remotedesk.HomeScreen
import com.cybetro.remotedesk.stubs.server.StandInServer
import com.cybetro.remotedesk.ui.theme.AppTheme
import com.cybetro.remotedesk.ui.theme.ThemeController
import com.cybetro.remotedesk.ui.theme.ThemeMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Started when the test instance is built, and JUnit builds one instance per test, so each
     * test gets its own server; stop shuts it down afterwards.
     */
    private val server: StandInServer = startServer()

    @After fun stop() = server.shutdown()

    private fun home() = rule.setContent { AppTheme { HomeScreen() } }

    @Test
    fun newAccountReachesProfileTogglesThemeAndLogsOut() {
        val ctx = rule.activity
        coldStart(ctx)
        home()
        rule.waitForText("Sign in to continue")
        rule.onNodeWithText("No account? Create one").performClick()
        rule.onNodeWithText("Username").performTextInput("alice")
        rule.onNodeWithText("Password").performTextInput("alice-password")
        rule.onNodeWithText("Create account").performClick()
        rule.waitForText("Connect")
        rule.onNodeWithText("Profile").performClick()
        rule.waitForText("alice")

        val before = ThemeController.mode
        // The toggle's content description names the theme that is active now, so clicking it
        // flips the mode.
        rule.onNodeWithContentDescription(if (before == ThemeMode.DARK) "Dark theme" else "Light theme").performClick()
        assertNotEquals(before, ThemeController.mode)

        rule.onNodeWithText("Log out").performScrollTo().performClick()
        rule.waitForText("Sign in to continue")
        // A second cold start reads the theme back from prefs, which shows that the flipped mode
        // was saved and survived the logout.
        coldStart(ctx)
        assertNotEquals(before, ThemeController.mode)
    }

    @Test
    fun newerReleaseShowsTheCardAndUpdateNowStartsTheInstaller() {
        val ctx = rule.activity
        coldStart(ctx)
        // publishRelease leaves the admin signed in, so the Device tab can load the 200,000-byte
        // release 0.3.0.
        publishRelease(ctx, "0.3.0", 3, mandatory = false, bytes = ByteArray(200_000) { it.toByte() })
        // Lets the shadow package manager report that this app may request package installs.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        home()
        rule.waitForText("Device")
        rule.onNodeWithText("Device").performClick()
        rule.waitForText("Update available")
        rule.onNodeWithText("v0.3.0").assertExists()
        rule.onNodeWithText("Update now").performScrollTo().performClick()
        // "Update now" showing again means the flow has returned from the download and install,
        // after which exactly one installer session exists and no retry text is shown.
        rule.waitForText("Update now")
        assertEquals(1, ctx.packageManager.packageInstaller.mySessions.size)
        assertTrue(rule.onAllNodesWithText("try again", substring = true, ignoreCase = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun mandatoryReleaseBlocksTheWholeApp() {
        val ctx = rule.activity
        coldStart(ctx)
        publishRelease(ctx, "0.3.0", 3, mandatory = true, bytes = ByteArray(1000))
        // This cold start signs the publishing admin out, so the "Update required" screen appears
        // while signed out, and the sign-in gate must be absent.
        coldStart(ctx)
        home()
        rule.waitForText("Update required")
        assertEquals(0, rule.onAllNodesWithText("Sign in to continue").fetchSemanticsNodes().size)
    }
}
