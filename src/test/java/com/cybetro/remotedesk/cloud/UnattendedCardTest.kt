package com.cybetro.remotedesk.cloud

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onLast
import com.cybetro.remotedesk.ui.startServer
import com.cybetro.remotedesk.ui.theme.HomeTab
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnattendedCardTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val server = startServer()

    @Test
    fun passwordIsRepeatedSavedAndOpensTheBackgroundGuide() {
        rule.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) { CloudCard(HomeTab.DEVICE, { _, _ -> }, {}) }
        }
        rule.onNodeWithText("Unattended password").performTextInput("a long passphrase")
        rule.onNodeWithText("Repeat").performTextInput("another passphrase")
        // The password's Save is the last one on the tab, below the phone's own.
        rule.onAllNodesWithText("Save").onLast().performScrollTo().performClick()
        rule.onNodeWithText("The two passwords differ").assertExists()
        rule.onNodeWithText("Repeat").performTextReplacement("a long passphrase")
        rule.onAllNodesWithText("Save").onLast().performScrollTo().performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Password saved").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Open app settings").performScrollTo().performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        server.shutdown()
    }
}
