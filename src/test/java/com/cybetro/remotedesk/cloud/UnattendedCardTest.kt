/*
 * Tests CloudCard's unattended-access controls in Compose under Robolectric. The first test types
 * a password, must repeat it exactly before Save succeeds, and then follows the background guide's
 * button to the app-details settings screen. The second test sets up the whole host path: a
 * StandInAdbd is paired and connected through AdbManager, the client registers and saves an
 * unattended password, and the unattended switch decides the outcome. With the switch off, an
 * unattended request waits for a person; with it on, the request is verified, capture is granted
 * through CaptureGrantActivity and HostService, and one appops command is sent through the
 * device's shell.
 */
package com.cybetro.remotedesk.cloud

import android.app.Activity
import android.content.Intent
import android.os.Binder
import android.os.Bundle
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
import com.cybetro.remotedesk.adb.AdbManager
import com.cybetro.remotedesk.host.CaptureGrantActivity
import com.cybetro.remotedesk.host.HostService
import com.cybetro.remotedesk.stubs.adb.StandInAdbd
import com.cybetro.remotedesk.ui.startServer
import com.cybetro.remotedesk.ui.theme.HomeTab
import com.cybetro.remotedesk.ui.waitForText
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnattendedCardTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * startServer comes from the ui test package; each test shuts the server down itself as its
     * last step.
     */
    private val server = startServer()

    @Test
    fun passwordIsRepeatedSavedAndOpensTheBackgroundGuide() {
        rule.setContent {
            // The scrolling column lets performScrollTo reach controls below the fold.
            Column(Modifier.verticalScroll(rememberScrollState())) { CloudCard(HomeTab.DEVICE, { _, _ -> }, {}) }
        }
        rule.onNodeWithText("Unattended password").performTextInput("a long passphrase")
        // The repeat differs on purpose, so the first Save must be refused.
        rule.onNodeWithText("Repeat").performTextInput("another passphrase")
        // The password's Save is the last one on the tab, below the phone's own.
        rule.onAllNodesWithText("Save").onLast().performScrollTo().performClick()
        rule.onNodeWithText("The two passwords differ").assertExists()
        rule.onNodeWithText("Repeat").performTextReplacement("a long passphrase")
        rule.onAllNodesWithText("Save").onLast().performScrollTo().performClick()
        // The save is given up to 30 s before the confirmation must appear.
        rule.waitForText("Password saved", 30_000)
        rule.onNodeWithText("Open app settings").performScrollTo().performClick()
        // Robolectric records started activities instead of launching them; the test checks the
        // action of the next one.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        server.shutdown()
    }

    @Test
    fun switchedOffARequestWaitsForSomeoneAndSwitchedOnItIsCapturedThroughTheDevicesShell() {
        val app = rule.activity.application
        // The same pairing code is given to the StandInAdbd and, below, to AdbManager.pair.
        val adbd = StandInAdbd("246810").start()
        AdbManager.init(app)
        assertTrue(AdbManager.pair("127.0.0.1", adbd.pairingPort, "246810"))
        // rd.adb.port is set to the connect port before autoConnect is called.
        System.setProperty("rd.adb.port", adbd.connectPort.toString())
        assertTrue(AdbManager.autoConnect())
        signedInFreshStart(server, app)
        val client = CloudClient.get(app)
        client.register("Host phone")
        val saved = CountDownLatch(1)
        client.setUnattendedPassword("a long passphrase") { saved.countDown() }
        // The latch opens when the save callback runs; await returns false after 30 s and fails
        // the assertion.
        assertTrue(saved.await(30, TimeUnit.SECONDS))
        // The switch is turned off before the card is composed, so the first request meets it off.
        client.setUnattendedEnabled(false)
        rule.setContent { CloudCard(HomeTab.CONNECT, { _, _ -> }, {}) }
        rule.waitUntil(15_000) { client.state.value is CloudClient.CloudState.Online }
        val (viewer, _) = onlineDevice(server, accountToken(server, "viewer"))

        val off = viewer.requestSession(client.myId.value!!, SessionMode.UNATTENDED, "a long passphrase")
        rule.waitForText("It asked for unattended access, which is off here.", 15_000)
        // With the switch off, the request waits for a decision as an attended one would.
        assertEquals(CloudSession.State.AWAITING_DECISION, client.incoming.value!!.state.value)
        // The first request is ended before the switch is turned back on.
        off.end()

        client.setUnattendedEnabled(true)
        val on = viewer.requestSession(client.myId.value!!, SessionMode.UNATTENDED, "a long passphrase")
        // Verified, HeadlessCapture allows projection through the device's shell and asks for the grant.
        rule.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity()?.component?.className == CaptureGrantActivity::class.java.name }
        // setup() takes the activity through create, start and resume, which starts the system
        // capture prompt.
        val grantStep = Robolectric.buildActivity(CaptureGrantActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // A Binder under the projection extra key makes the result look like a granted capture
        // prompt.
        val grant = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder()) })
        // The grant is delivered as the result for the activity CaptureGrantActivity itself
        // started.
        shadowOf(grantStep).receiveResult(shadowOf(grantStep).nextStartedActivity, Activity.RESULT_OK, grant)
        // The service is built from the intent started once the grant arrived, then created and
        // started.
        val service = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals(HostService.State.Sharing, HostService.state.value)
        // Exactly one shell command reached the adbd: the appops grant for projection.
        assertEquals(listOf("appops set com.cybetro.remotedesk PROJECT_MEDIA allow"), adbd.toolCommands)
        rule.waitUntil(15_000) { on.state.value == CloudSession.State.ACTIVE }
        service.destroy()
        viewer.shutdown()
        server.shutdown()
    }
}
