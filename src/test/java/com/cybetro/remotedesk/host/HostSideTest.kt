/*
 * Tests the host side of the phone. An attended request first raises a notification; a capture
 * grant then starts HostService; accepting hands the session to CloudClient.hostHandler with the
 * server's ICE servers, and the notification goes away. A second test feeds encoded input packets
 * through InputProtocol.decode to RemoteInputService and checks the gestures and global actions it
 * performs. Because work is posted to the main looper, waitFor idles it on every poll.
 */
package com.cybetro.remotedesk.host

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cybetro.remotedesk.cloud.CloudClient
import com.cybetro.remotedesk.cloud.CloudSession
import com.cybetro.remotedesk.cloud.SessionMode
import com.cybetro.remotedesk.cloud.accountToken
import com.cybetro.remotedesk.cloud.onlineDevice
import com.cybetro.remotedesk.cloud.signedInFreshStart
import com.cybetro.remotedesk.stubs.server.StandInServer
import com.cybetro.remotedesk.webrtc.IceServerSpec
import com.cybetro.remotedesk.webrtc.InputProtocol
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostSideTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Idling the main looper on each pass runs work posted there, such as notifications, while the
     * test waits up to 15 s.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "no $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun acceptingWithTheCaptureGrantSharesTheScreenAndClearsTheNotification() {
        val server = StandInServer().start()
        // A fresh start of the app against the stand-in, signed in, so this phone registers approved.
        signedInFreshStart(server, app)
        // Cancels any job left in IncomingRequestNotifier's static job field and clears it, so
        // start() below begins with no job.
        IncomingRequestNotifier::class.java.getDeclaredField("job").apply { isAccessible = true }.let {
            (it.get(null) as Job?)?.cancel(); it.set(null, null)
        }
        val client = CloudClient.get(app)
        client.register("Host phone")
        IncomingRequestNotifier.start(app)
        waitFor("online") { client.state.value is CloudClient.CloudState.Online }

        val (viewer, _) = onlineDevice(server, accountToken(server, "viewer"))
        val viewing = viewer.requestSession(client.myId.value!!, SessionMode.ATTENDED)
        val nm = app.getSystemService(NotificationManager::class.java)
        // "android.title" is the key of Notification.EXTRA_TITLE, the notification's title.
        waitFor("request notification") { shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "Remote control request" } }

        // The capture prompt's grant, as HomeScreen hands it on.
        val grant = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder()) })
        // Starts HostService with a Binder-bearing grant, then builds the service from the intent
        // it started.
        HostService.start(app, Activity.RESULT_OK, grant)
        val service = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals(HostService.State.Sharing, HostService.state.value)
        // Once the screen is being shared, the precheck has no reason to refuse and returns null.
        assertNull(client.unattendedPrecheck!!())

        // Past this point a WebRTC session would start, which needs libwebrtc's native library.
        val installed = client.hostHandler!!
        val ready = LinkedBlockingQueue<List<IceServerSpec>>()
        client.hostHandler = object : CloudClient.HostHandler {
            override fun onHostSessionReady(session: CloudSession, iceServers: List<IceServerSpec>) {
                ready.put(iceServers)
                // runCatching absorbs the failure from the missing native library, after the ICE
                // servers have already been recorded.
                runCatching { installed.onHostSessionReady(session, iceServers) }
            }
        }
        client.incoming.value!!.accept()
        // single() fails unless exactly one ICE server arrived.
        assertEquals(listOf("stun:127.0.0.1:3478"), ready.poll(15, TimeUnit.SECONDS)!!.single().urls)
        waitFor("active viewer") { viewing.state.value == CloudSession.State.ACTIVE }
        waitFor("notification cleared") { shadowOf(nm).allNotifications.none { it.extras.getString("android.title") == "Remote control request" } }

        service.destroy()
        // Destroying the service brings the shared state back to Idle.
        assertEquals(HostService.State.Idle, HostService.state.value)
        viewer.shutdown()
        server.shutdown()
    }

    @Test
    fun decodedInputReachesTheAccessibilityService() {
        val service = Robolectric.setupService(RemoteInputService::class.java)
        // onServiceConnected is protected, so reflection calls it; this is what sets
        // RemoteInputService.instance.
        RemoteInputService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        val input = RemoteInputService.instance!!
        assertSame(service, input)
        // The shadow refuses gestures unless allowed here.
        shadowOf(service).setCanDispatchGestures(true)
        // Each packet is decoded, and !! fails on a packet that decode rejects; handle reports
        // whether it acted.
        fun send(packet: ByteArray) = input.handle(InputProtocol.decode(ByteBuffer.wrap(packet))!!)

        // The touch goes down at the centre at time 0 and comes up 0.1 further right at time 16.
        assertTrue(send(InputProtocol.touchDown(0, 0.5f, 0.5f, 0)))
        assertTrue(send(InputProtocol.touchUp(0, 0.6f, 0.5f, 16)))
        val strokes = shadowOf(service).gesturesDispatched.map { it.description().getStroke(0) }
        // The down stroke continues into the next one, and the up stroke finishes the gesture.
        assertEquals(listOf(true, false), strokes.map { it.willContinue() })
        assertTrue(send(InputProtocol.globalAction(InputProtocol.GLOBAL_HOME)))
        // Split screen (7) is no action the protocol allows.
        assertFalse(send(InputProtocol.globalAction(7)))
        // Only HOME was performed; the rejected action left no trace.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
    }
}
