package com.cybetro.remotedesk.adb

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cybetro.remotedesk.stubs.adb.StandInAdbd
import com.cybetro.remotedesk.ui.AdbCard
import com.cybetro.remotedesk.ui.theme.AppTheme
import com.cybetro.remotedesk.ui.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdbCardTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun pairWithTheCodeThenConnect() {
        val adbd = StandInAdbd("135790").start()
        try {
            AdbManager.init(rule.activity)
            System.setProperty("rd.adb.port", adbd.connectPort.toString())
            rule.setContent { AppTheme { AdbCard() } }
            rule.onNodeWithText("Pairing port").performTextInput(adbd.pairingPort.toString())
            rule.onNodeWithText("Pairing code").performTextInput("135790")
            rule.onNodeWithText("Pair").performClick()
            rule.waitForText("Paired. Tap Connect.", 15_000)
            rule.onNodeWithText("Connect").performClick()
            rule.waitForText("Connected.", 15_000)
            rule.waitForText("Connected", 15_000)
        } finally {
            AdbManager.disconnect()
            adbd.close()
            System.clearProperty("rd.adb.port")
        }
    }
}
