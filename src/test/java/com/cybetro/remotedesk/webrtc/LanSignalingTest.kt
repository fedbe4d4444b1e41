/*
 * Runs a real LanSignaling server and client over loopback and checks delivery order and close
 * reporting. overLoopback finds a free port by opening and closing a ServerSocket, then starts the
 * server and connects the viewer. It waits up to five seconds for the host-side channel, and
 * closes the server when the block returns. Messages sent before a listener is set are expected to
 * be held and then replayed. onClosed is expected to arrive once, after every earlier message.
 */
package com.cybetro.remotedesk.webrtc

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanSignalingTest {
    /** Collects what a channel delivers; closes arrive as {"closed": reason}. */
    private class Inbox : SignalingChannel.Listener {
        /**
         * Filled on whichever thread the channel calls back on; next waits up to five seconds and
         * fails the test if nothing arrives.
         */
        val got = LinkedBlockingQueue<JSONObject>()
        override fun onMessage(message: JSONObject) { got.put(message) }
        override fun onClosed(reason: String?) { got.put(JSONObject().put("closed", reason)) }
        fun next(): JSONObject = got.poll(5, TimeUnit.SECONDS) ?: error("nothing arrived")
    }

    /** Runs [block] with both ends of a loopback signaling connection. */
    private fun overLoopback(block: (viewer: SignalingChannel, host: SignalingChannel) -> Unit) {
        // The probe socket is closed at once, so the server can bind the port it reported.
        val port = ServerSocket(0).use { it.localPort }
        val accepted = LinkedBlockingQueue<SignalingChannel>()
        LanSignaling.Server(port) { channel, _ -> accepted.put(channel) }.use {
            // The !! fails the test if the server has not accepted a connection within five
            // seconds.
            block(LanSignaling.connect("127.0.0.1", port), accepted.poll(5, TimeUnit.SECONDS)!!)
        }
    }

    @Test
    fun messagesPassBothWaysOverLoopback() = overLoopback { viewer, host ->
        val hostInbox = Inbox()
        val viewerInbox = Inbox()
        // Sent before the host listens: held, then replayed in order.
        viewer.send(JSONObject().put("type", "answer").put("sdp", "v=0"))
        viewer.send(JSONObject().put("type", "ice").put("candidate", "c1"))
        // Gives both messages time to reach the host before it has a listener.
        Thread.sleep(200)
        host.setListener(hostInbox)
        viewer.setListener(viewerInbox)
        assertEquals("answer", hostInbox.next().getString("type"))
        assertEquals("c1", hostInbox.next().getString("candidate"))

        host.send(JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=video"))
        // The CR LF inside the SDP string survives the transport unchanged.
        assertEquals("v=0\r\nm=video", viewerInbox.next().getString("sdp"))

        // Closing one end tells the other exactly once.
        host.close()
        assertEquals("closed by peer", viewerInbox.next().getString("closed"))
        viewer.close()
        // Closing the viewer after the peer has already closed produces no second onClosed.
        assertEquals(null, viewerInbox.got.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun aReplayIsNotOvertakenByNewerMessagesOrTheClose() = overLoopback { viewer, host ->
        viewer.send(JSONObject().put("n", 1))
        // Lets message 1 reach the host, which holds it until a listener is set.
        Thread.sleep(200)
        val order = LinkedBlockingQueue<String>()
        host.setListener(object : SignalingChannel.Listener {
            override fun onMessage(message: JSONObject) {
                // The viewer sends more and hangs up while the held message is still in hand.
                if (message.getInt("n") == 1) {
                    viewer.send(JSONObject().put("n", 2))
                    viewer.close()
                    // Holding the listener here makes n=2 and the close arrive while the replay is
                    // still running; they must queue behind it.
                    Thread.sleep(300)
                }
                order.put("${message.getInt("n")}")
            }
            override fun onClosed(reason: String?) { order.put("closed") }
        })
        assertEquals(listOf("1", "2", "closed"), List(3) { order.poll(5, TimeUnit.SECONDS) })
    }
}
