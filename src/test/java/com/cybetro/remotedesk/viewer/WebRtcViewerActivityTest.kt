package com.cybetro.remotedesk.viewer

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cybetro.remotedesk.auth.AuthManager
import com.cybetro.remotedesk.cloud.CloudApi
import com.cybetro.remotedesk.cloud.CloudClient
import com.cybetro.remotedesk.cloud.CloudEndpoints
import com.cybetro.remotedesk.cloud.CloudSession
import com.cybetro.remotedesk.cloud.CloudSignaling
import com.cybetro.remotedesk.cloud.SoftwareKeyProvider
import com.cybetro.remotedesk.host.BootStorage
import com.cybetro.remotedesk.stubs.server.StandInServer
import com.cybetro.remotedesk.webrtc.ClipboardSync
import com.cybetro.remotedesk.webrtc.ControlMessages
import com.cybetro.remotedesk.webrtc.FileTransfer
import com.cybetro.remotedesk.webrtc.InputMessage
import com.cybetro.remotedesk.webrtc.InputProtocol
import com.cybetro.remotedesk.webrtc.RtcStats
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebRtcViewerActivityTest {
    private val server = StandInServer().start()
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private var host: CloudSignaling? = null

    @After fun stop() {
        host?.shutdown()
        server.shutdown()
    }

    /**
     * Polls ok, idling the main looper and sleeping 20 ms between checks; check throws, naming
     * what, once 15 seconds have passed.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A lazy pre-order walk over the view and all its descendants, used to find widgets by type or
     * text.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

    /** This phone (signed in, so approved) asks a second device, which accepts: the session goes ACTIVE. */
    private fun activeViewerSession(): Pair<CloudSession, () -> CloudSession?> {
        System.setProperty("rd.auth.base", server.baseUrl)
        BootStorage.prefs(ctx, "cloud").edit().putString("serverOverride", server.baseUrl).commit()
        AuthManager.init(ctx)
        // A signed-in owner is what the helper's comment relies on for the phone's request to be
        // approved.
        runBlocking { AuthManager.register("owner", "owner-password-1") }
        val hostKey = SoftwareKeyProvider()
        val endpoints = CloudEndpoints(server.baseUrl)
        // The host registers directly through CloudApi with its own software key and the owner's
        // token; the cast fails the test if registration is not Registered.
        val reg = CloudApi(OkHttpClient(), endpoints).register(
            hostKey.publicKeyBase64(),
            CloudApi.DeviceInfo("Tablet", "T1", "14", "0.2.0", authToken = AuthManager.currentToken()),
        ) as CloudApi.Result.Registered
        var hostSession: CloudSession? = null
        // The host accepts every incoming session and keeps it, so the test can later end it from
        // the host's side.
        host = CloudSignaling(OkHttpClient(), endpoints, hostKey, "0.2.0").apply {
            listener = object : CloudSignaling.Listener {
                override fun onIncomingSession(session: CloudSession) { hostSession = session; session.accept() }
            }
            start(reg.deviceId)
        }
        val client = CloudClient.get(ctx)
        client.register("Phone")
        waitFor("both devices online") {
            client.state.value is CloudClient.CloudState.Online && host!!.state.value is CloudSignaling.State.Online
        }
        val session = client.requestSession(reg.deviceId)
        // ICE servers must also have arrived before the viewer is opened.
        waitFor("session ready") { session.state.value == CloudSession.State.ACTIVE && session.iceServers.isNotEmpty() }
        // The host's session is set from a callback, so it is read through a lambda rather than
        // captured now.
        return session to { hostSession }
    }

    @Test
    fun activeSessionDrivesTheScreenUntilTheHostEndsIt() {
        val (session, hostSession) = activeViewerSession()
        val activity = Robolectric.buildActivity(
            WebRtcViewerActivity::class.java,
            Intent(ctx, WebRtcViewerActivity::class.java).putExtra("cloudSession", session.id),
        ).setup().get()
        assertFalse(activity.isFinishing)

        // Touches, navigation keys and typed text, as the packets the engine would send.
        val sent = ArrayList<Any>()
        // send decodes each outgoing packet back into a message; move records moves directly as
        // TouchMove. Both report success.
        activity.input = ViewerInput(
            send = { sent += InputProtocol.decode(ByteBuffer.wrap(it))!!; true },
            move = { t, p -> sent += InputMessage.TouchMove(0, t, p); true },
        )
        val root = activity.window.decorView
        val video = root.all().filterIsInstance<AspectSurfaceView>().first()
        val t = SystemClock.uptimeMillis()
        // Down at the left edge, a move at half width and up at the right edge, all at mid-height.
        // Positions arrive normalised to the view, as 0, 0.5 and 1.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to video.width / 2f,
            MotionEvent.ACTION_UP to video.width.toFloat())) {
            video.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, action, x, video.height / 2f, 0))
        }
        root.all().filterIsInstance<Button>().first { it.text == "Recents" }.performClick()
        // The accented text checks that non-ASCII characters pass through unchanged.
        root.all().filterIsInstance<EditText>().first().apply { setText("héllo") }.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertTrue(video.width > 0)
        assertEquals(0f, (sent[0] as InputMessage.TouchDown).x, 0.001f)
        assertEquals(0.5f, (sent[1] as InputMessage.TouchMove).pointers.single().x, 0.001f)
        assertEquals(1f, (sent[2] as InputMessage.TouchUp).x, 0.001f)
        assertEquals(InputMessage.GlobalAction(InputProtocol.GLOBAL_RECENTS), sent[3])
        assertEquals("héllo", (sent[4] as InputMessage.Text).text)

        // Wake, unlock with a passcode (an empty one is not sent), lock, rotate; the host's verdict in words.
        fun tap(label: String) = root.all().filterIsInstance<Button>().first { it.text == label }.performClick()
        tap("Wake")
        // The empty passcode produces no message, so the recorded list holds only Unlock("1234")
        // between Wake and Lock.
        for (code in listOf("", "1234")) {
            tap("Unlock")
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.window!!.decorView.all().filterIsInstance<EditText>().first().setText(code)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        tap("Lock")
        tap("Rotate")
        assertEquals(listOf(InputMessage.Wake, InputMessage.Unlock("1234"), InputMessage.Lock,
            InputMessage.Rotate(InputProtocol.ROTATE_CYCLE)), sent.drop(5))
        // The host reports that unlocking failed, and the viewer says so in a toast.
        activity.onControl(ControlMessages.unlockResult(false))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("The phone did not unlock", ShadowToast.getTextOfLatestToast())

        // A file the host sends, chunk by chunk over the file channel, lands in Downloads.
        val data = ByteArray(40_000) { (it % 251).toByte() }
        // A loopback transport: every control message and chunk that FileTransfer.send produces
        // goes straight into the activity's receive handlers. It reports no buffered data and an
        // open channel, so sending never waits.
        val fileChannel = object : FileTransfer.Transport {
            override fun sendControl(message: JSONObject) = true.also { activity.onFileControl(message) }
            override fun sendChunk(bytes: ByteArray) = true.also { activity.onFileChunk(bytes) }
            override fun bufferedAmount() = 0L
            override fun isOpen() = true
        }
        assertNull(FileTransfer.send(fileChannel, "f1", "photo.bin", data.size.toLong(), "image/png", data.inputStream()))
        shadowOf(Looper.getMainLooper()).idle()
        // The file lands in the app-specific external Downloads directory under the sender's file
        // name.
        val saved = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "photo.bin")
        assertTrue(saved.readBytes().contentEquals(data))
        assertEquals("Saved photo.bin", ShadowToast.getTextOfLatestToast())

        // The host's clipboard reaches this phone's.
        activity.onControl(ClipboardSync.outgoing("copied there"))
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("copied there", clip.getItemAt(0).text)

        // The stats line, with the round trip of the last clock probe.
        val t0 = System.nanoTime()
        // t0/1000 is microseconds, so the pong's timestamp lies 42,000 µs (42 ms) before t0. The
        // ping shown must be at least 42 ms and at most 42 ms plus the time elapsed since t0.
        activity.onControl(ControlMessages.pong(t0 / 1000 - 42_000, 0))
        activity.onStats(RtcStats(path = "Direct", rttMs = 12))
        shadowOf(Looper.getMainLooper()).idle()
        val line = root.all().filterIsInstance<TextView>().first { it.text.startsWith("Direct") }.text
        val ping = Regex("Direct \u00b7 rtt 12ms \u00b7 ping (\\d+) ms").matchEntire(line)?.groupValues?.get(1)?.toLong()
        assertTrue(line.toString(), ping != null && ping in 42..42 + (System.nanoTime() - t0) / 1_000_000)

        // The host ends: the reason in words, and the screen closes.
        hostSession()!!.end()
        waitFor("screen closed") { activity.isFinishing }
        assertEquals("The session was ended", ShadowToast.getTextOfLatestToast())
    }
}
