/*
 * Exercises CloudSignaling directly against a StandInServer, with devices made by onlineDevice
 * from UnattendedAccessTest.kt. Two devices on one account show that an attended request, once the
 * host accepts it, relays a signaling message from viewer to host. An unknown ID must end in
 * readable words, and the device key provider must return the same key when built twice without a
 * keystore. Session state changes on other threads, so the tests poll for it with waitFor.
 */
package com.cybetro.remotedesk.cloud

import androidx.test.core.app.ApplicationProvider
import com.cybetro.remotedesk.stubs.server.StandInServer
import com.cybetro.remotedesk.webrtc.SignalingChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSignalingTest {
    private val server = StandInServer().start()

    @After fun stop() = server.shutdown()

    /**
     * Checks cond every 20 ms for up to 10 s; on timeout, check throws IllegalStateException with
     * "no $what", naming what never happened.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "no $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun requestAcceptedByThePartnerRelaysTheOffer() {
        val token = accountToken(server, "owner")
        val (viewer, _) = onlineDevice(server, token)
        val (host, hostId) = onlineDevice(server, token)
        val incoming = LinkedBlockingQueue<CloudSession>()
        // The listener is set before the request is sent, so the incoming session cannot be
        // missed.
        host.listener = object : CloudSignaling.Listener {
            override fun onIncomingSession(session: CloudSession) { incoming.put(session) }
        }

        // Typed as shown on the partner's screen, with its spaces.
        val viewing = viewer.requestSession(DeviceIds.format(hostId), SessionMode.ATTENDED)
        val hosting = incoming.poll(10, TimeUnit.SECONDS)!!
        // An attended request waits on the host side until accept() or decline() is called.
        assertEquals(CloudSession.State.AWAITING_DECISION, hosting.state.value)
        hosting.accept()
        waitFor("both active") {
            viewing.state.value == CloudSession.State.ACTIVE && hosting.state.value == CloudSession.State.ACTIVE
        }

        val received = LinkedBlockingQueue<JSONObject>()
        // The listener is set once both sides are ACTIVE and before the viewer sends, so the
        // relayed message lands in the queue.
        hosting.signalingChannel.setListener(object : SignalingChannel.Listener {
            override fun onMessage(message: JSONObject) { received.put(message) }
            override fun onClosed(reason: String?) {}
        })
        // The message goes from the viewer's channel through the server to the host's channel; the
        // SDP body is never parsed here.
        viewing.signalingChannel.send(JSONObject().put("type", "offer").put("sdp", "v=0"))
        val offer = received.poll(10, TimeUnit.SECONDS)!!
        // Comparing pairs checks both fields in one assertion.
        assertEquals("offer" to "v=0", offer.getString("type") to offer.getString("sdp"))
        viewer.shutdown(); host.shutdown()
    }

    @Test
    fun unknownIdEndsInWords() {
        val (viewer, _) = onlineDevice(server, accountToken(server, "owner"))
        // One device registered out of 900 million possible IDs: this one is free.
        val s = viewer.requestSession(if (viewer.deviceId == "100000000") "100000001" else "100000000", SessionMode.ATTENDED)
        waitFor("the end") { s.isEnded() }
        assertEquals("No device with that ID", CloudErrors.describe(s.endReason))
        viewer.shutdown()
    }

    @Test
    fun deviceKeySurvivesARestartWithoutAKeystore() {
        // Under Robolectric no AndroidKeyStore exists: the software key must come back unchanged.
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        val first = AndroidKeystoreKeyProvider(app)
        val again = AndroidKeystoreKeyProvider(app)
        // Two providers built on the same context give equal public keys only if the second loads
        // the stored key rather than making a new one.
        assertEquals(first.publicKeyBase64(), again.publicKeyBase64())
        assertEquals("Software", again.storage)
    }
}
