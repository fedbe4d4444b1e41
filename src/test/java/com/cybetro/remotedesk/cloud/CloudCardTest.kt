/*
 * Drives CloudCard in Compose under Robolectric against a StandInServer, with a second
 * CloudSignaling from onlineDevice acting as the partner. The first test walks one phone through
 * registering, hosting a partner's attended request and then connecting out to that partner. The
 * second test checks that an end reason shown on the card belongs to the newest request, even
 * while an older request is still ending on the signaling thread. CloudCard hands sessions to view
 * and sessions to host to its two callbacks, and the tests collect them in queues. The shared
 * CloudClient.get(app) instance is reset by reflection before use.
 */
package com.cybetro.remotedesk.cloud

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.cybetro.remotedesk.stubs.server.StandInServer
import com.cybetro.remotedesk.ui.theme.HomeTab
import com.cybetro.remotedesk.ui.waitForText
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudCardTest {
    /**
     * A bare ComponentActivity hosts the content, so setContent composes CloudCard on its own.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and stop()
     * shuts it down afterwards.
     */
    private val server = StandInServer().start()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun stop() = server.shutdown()

    @Test
    fun phoneGetsItsIdAnswersAPartnerAndConnectsToIt() {
        // A fresh start against the stand-in, signed in so the phone registers approved.
        signedInFreshStart(server, app)

        // Filled from the card's callbacks, which may run off the test thread; poll with a timeout
        // lets the test wait for them.
        val hosted = LinkedBlockingQueue<CloudSession>()
        val viewed = LinkedBlockingQueue<CloudSession>()
        // Held as Compose state, so assigning it later recomposes the card on another tab without
        // calling setContent again.
        var tab by mutableStateOf(HomeTab.DEVICE)
        rule.setContent {
            // As on the home screen, where the card's parts stack in a scrolling column.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The viewer callback's second argument is ignored; only the session is kept.
                CloudCard(tab, { s, _ -> viewed.put(s) }, { hosted.put(it) })
            }
        }

        // The 15 s limits cover round trips to the server, which take real time here.
        rule.waitForText("Get my ID", 15_000)
        rule.onNodeWithText("Phone name").performTextInput("Test phone")
        rule.onNodeWithText("Get my ID").performClick()
        rule.waitForText("Online", 15_000)
        val client = CloudClient.get(app)
        // The ID is read only after Online is shown; !! fails the test if it is still missing.
        val myId = client.myId.value!!
        // The card shows the ID in DeviceIds.format form, not as raw digits.
        rule.onNodeWithText(DeviceIds.format(myId)).assertExists()
        // The session log shows the registration it wrote.
        rule.onNodeWithText("registered as $myId", substring = true).assertExists()

        // A partner asks for this phone: Accept hands the session on for hosting.
        val (partner, partnerId) = onlineDevice(server, accountToken(server, "friend"))
        // The partner signs in under a different account ("friend"), and its request is attended,
        // so the phone must ask its user.
        val viewing = partner.requestSession(myId, SessionMode.ATTENDED)
        rule.waitForText("Allow remote control?", 15_000)
        rule.onNodeWithText("Accept").performClick()
        // Clicking Accept only hands the session to the hosting callback; the test calls accept()
        // itself in place of the hosting side, and the partner's session then turns ACTIVE.
        hosted.poll(10, TimeUnit.SECONDS)!!.accept()
        rule.waitUntil(10_000) { viewing.state.value == CloudSession.State.ACTIVE }
        viewing.end()
        // Ending from the viewing side clears client.session, so the next request starts with no
        // session open.
        rule.waitUntil(10_000) { client.session.value == null }

        // This phone asks the partner by its ID: declined first, in words, then accepted.
        var accept = false
        // The listener reads accept at the moment each request arrives, so the first Connect is
        // declined and the second accepted without swapping listeners.
        partner.listener = object : CloudSignaling.Listener {
            override fun onIncomingSession(session: CloudSession) {
                if (accept) session.accept() else session.decline()
            }
        }
        tab = HomeTab.CONNECT
        rule.onNodeWithText("Partner ID").performTextInput(DeviceIds.format(partnerId))
        rule.onNodeWithText("Connect").performClick()
        rule.waitForText(CloudErrors.describe("user_declined"), 15_000)
        accept = true
        // The partner ID stays typed in the field, so a second click sends a new request to the
        // same partner.
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(10_000) { viewed.isNotEmpty() }
        // take() does not block here, because the queue was just seen non-empty; peerId is
        // compared in raw form, not formatted.
        assertEquals(partnerId, viewed.take().peerId)
        // The partner is remembered, with its presence.
        rule.waitForText("${DeviceIds.format(partnerId)} · Online", 15_000)
        partner.shutdown()
    }

    @Test
    fun aSecondRequestShowsItsOwnEndReason() {
        // Clears CloudClient's static INSTANCE field by reflection, so CloudClient.get(app) below
        // builds a new client for this test.
        CloudClient::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Opened by the composition that runs with hold set; until then the onEnded below keeps
        // its thread waiting.
        val gate = CountDownLatch(1)
        var hold by mutableStateOf(false)
        rule.setContent {
            CloudCard(HomeTab.CONNECT, { _, _ -> }, {})
            // Composed after the card: the second request ends before this frame's effects start.
            if (hold) { gate.countDown(); Thread.sleep(300) }
        }
        // "12" is answered with unknown_target, whose words become the first end reason on screen.
        rule.onNodeWithText("Partner ID").performTextInput("12")
        rule.onNodeWithText("Connect").performClick()
        rule.waitForText(CloudErrors.describe("unknown_target"), 15_000)

        // The signaling thread waits at the gate, so the second request is still open when first shown.
        CloudClient.get(app).requestSession("0").addEvents(object : CloudSession.Events {
            // Once this request to "0" ends, the thread that calls onEnded parks here until the
            // gate opens.
            override fun onEnded(session: CloudSession, reason: String, detail: String?) = gate.await()
        })
        // Replaces "12" entirely; the ID is typed in its spaced, displayed form.
        rule.onNodeWithText("Partner ID").performTextReplacement("123 456 789")
        // With the clock paused, the click cannot recompose on its own, so the new request and
        // hold = true reach the screen in the same frame.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Connect").performClick()
        hold = true
        // Applies the write to hold right away, so the frame below sees it without waiting for the
        // global snapshot to apply.
        Snapshot.sendApplyNotifications()
        // In this single frame the card first shows the open request, the hold block opens the
        // gate and sleeps 300 ms, and the signaling thread uses that time to end the request
        // before the frame's effects run.
        rule.mainClock.advanceTimeByFrame()
        rule.mainClock.autoAdvance = true
        // The card must show the newest request's reason, offline, not the unknown_target words
        // left over from the first request.
        rule.waitForText(CloudErrors.describe("offline"), 15_000)
    }
}
