/*
 * Checks that EnrollScreen re-reads the accessibility setting on resume. With only notifications
 * granted, the counter reads "1 of 4 done". Once the setting lists the app's RemoteInputService
 * and the activity is paused and resumed, it reads "2 of 4 done".
 */
package com.cybetro.remotedesk.ui

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import com.cybetro.remotedesk.EnrollScreen
import com.cybetro.remotedesk.ui.theme.AppTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnrollScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun remoteControlStepTurnsDoneWhenTheAccessibilityServiceIsOnAtTheNextResume() {
        rule.setContent { AppTheme { EnrollScreen() } }
        // Here only notifications are on.
        rule.onNodeWithText("1 of 4 done").assertExists()
        // The setting is a colon-separated list of component names that also holds another app's
        // entry, so the screen has to pick this app's component out of the list.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Service:com.cybetro.remotedesk/com.cybetro.remotedesk.host.RemoteInputService")
        // Dropping from RESUMED to STARTED pauses the activity, and the next step fires a fresh
        // onResume, which is when the step is evaluated again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("2 of 4 done").assertExists()
    }
}
