/*
 * Launches the main activity with the Compose clock paused, so the first frame can be checked
 * before the screen with "Sign in" takes over.
 */
package com.cybetro.remotedesk

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.cybetro.remotedesk.ui.startServer
import com.cybetro.remotedesk.ui.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launchShowsTheSplashThenSignIn() {
        val server = startServer()
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        // Only this single frame runs, so the title must already show while no "Sign in" node
        // exists yet.
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("RemoteDesk").assertExists()
        compose.onAllNodesWithText("Sign in").fetchSemanticsNodes().let { check(it.isEmpty()) }
        // Letting the clock run again allows the delayed change to happen, and waitForText then
        // polls for "Sign in".
        compose.mainClock.autoAdvance = true
        compose.waitForText("Sign in")
        server.shutdown()
    }
}
