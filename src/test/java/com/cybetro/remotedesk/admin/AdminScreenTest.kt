package com.cybetro.remotedesk.admin

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.cybetro.remotedesk.auth.AdminApi
import com.cybetro.remotedesk.auth.AuthManager
import com.cybetro.remotedesk.auth.uploadRelease
import com.cybetro.remotedesk.cloud.CloudApi
import com.cybetro.remotedesk.cloud.CloudEndpoints
import com.cybetro.remotedesk.stubs.server.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var server: StandInServer
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun signInAsAdmin() {
        server = StandInServer().start()
        System.setProperty("rd.auth.base", server.baseUrl)
        AuthManager.init(ctx)
        assertEquals(AuthManager.AuthResult.Ok, runBlocking { AuthManager.register("root", "first-pass") })
    }

    @After fun stop() = server.shutdown()

    /**
     * Polls up to 10 s until some node's text contains text, or with gone = true until none does;
     * matching is by substring, so "mod" also waits on longer texts that contain it.
     */
    private fun waitText(text: String, gone: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() == gone
    }

    /**
     * Limits the click to a node inside a dialog, since labels such as Delete or Publish can also
     * appear on the screen behind it.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    @Test fun devicesApproveDisableRenameDelete() {
        // A fresh 256-bit EC public key, base64 encoded, registers one device straight through
        // CloudApi, so the screen opens with a single pending device.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public
        CloudApi(OkHttpClient(), CloudEndpoints(server.baseUrl))
            .register(Base64.getEncoder().encodeToString(key.encoded), CloudApi.DeviceInfo("Phone A", "Pixel", "15", "1.0"))
        rule.setContent { AdminScreen() }
        // The session count must show first; the device's state text then moves from pending to
        // approved to disabled as each button is pressed.
        waitText("Sessions: 0 in all, 0 in the last 30 days")
        waitText("pending")
        rule.onNodeWithText("Approve").performClick()
        waitText("approved")
        rule.onNodeWithText("Disable").performClick()
        waitText("disabled")
        rule.onNodeWithText("Rename").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Phone B")
        clickInDialog("Save")
        waitText("Phone B")
        // The delete control is an icon found by content description, while its confirm button
        // inside the dialog is found by text.
        rule.onNodeWithContentDescription("Delete").performClick()
        clickInDialog("Delete")
        waitText("No devices yet.")
    }

    @Test fun usersCreateResetDeleteAndAudit() {
        rule.setContent { AdminScreen() }
        rule.onNodeWithText("Users").performClick()
        waitText("root")
        // Types the username into the first text field and the password into the second, chosen by
        // position among nodes that accept text.
        val create = {
            rule.onNodeWithText("Create…").performClick()
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("mod")
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("mod-pass")
            clickInDialog("Create")
        }
        create()
        // The dialog's title going away shows that the first create succeeded.
        waitText("Create a login", gone = true)
        waitText("mod")
        // The second try fails; the server's message shows in the still-open dialog.
        create()
        waitText("That username is taken.")
        clickInDialog("Cancel")
        // Index 1 picks the second matching button; the reset entry for mod in the audit log below
        // confirms that it belongs to the new user.
        rule.onAllNodesWithText("Reset password")[1].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("new-pass")
        clickInDialog("Set password")
        waitText("New password", gone = true)
        rule.onAllNodesWithContentDescription("Delete")[1].performClick()
        clickInDialog("Delete")
        waitText("mod", gone = true)
        // The audit log must hold all three actions on mod: the delete is waited for, then create
        // and reset are asserted at once.
        rule.onNodeWithText("Audit log").performClick()
        waitText("user.delete mod")
        listOf("user.create mod", "user.reset_password mod").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun releasePickPublishDelete() {
        val apk = buildApk(2_000_000)
        // Answers every launch at once with the built APK's file uri, so "Choose APK file"
        // receives a file without any picker UI.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, Uri.fromFile(apk))
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { AdminScreen() } }
        rule.onNodeWithText("Releases").performClick()
        rule.onNodeWithText("Choose APK file").performClick()
        // The summary shows version 2.0.0 and code 7, both read from the manifest that buildApk
        // writes.
        waitText("RemoteDesk v2.0.0.apk · 2.0.0 (7)")
        rule.onNode(hasSetTextAction()).performTextInput("Faster start")
        // onNode demands exactly one toggleable node; switching it on is what makes "Mandatory"
        // show after publishing.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Publish").performClick()
        clickInDialog("Publish")
        waitText("Choose APK file")
        waitText("Faster start")
        rule.onNodeWithText("Mandatory").assertExists()
        rule.onNodeWithContentDescription("Delete release").performClick()
        clickInDialog("Delete")
        waitText("Faster start", gone = true)
    }

    /** Stop, Cancel upload and Resume, through the calls the screen makes. */
    @Test fun uploadPausesDiscardsAndResumes() = runBlocking {
        // pickApk reads the built file; the cast fails the test if picking returns anything but
        // Ok.
        val apk = (AdminApi.pickApk(ctx, Uri.fromFile(buildApk(2_500_000))) as AdminApi.PickResult.Ok).apk
        // Progress is whole percent of the APK size: for a file a little over 2.5 MB, 1 MiB gives
        // 104857600 / size = 41 and 2 MiB gives 83.
        val chunk = (1_048_576L * 100 / apk.size).toInt()
        val twoChunks = (2_097_152L * 100 / apk.size).toInt()
        val seen = mutableListOf<Int>()
        // Pausing from inside the first progress report stops the upload after one chunk, so it
        // returns Paused with that chunk's percent.
        val stopAfterFirst: (Int) -> Unit = { seen += it; if (seen.size == 1) AdminApi.pauseUpload() }
        assertEquals(AdminApi.UploadResult.Paused(chunk), AdminApi.uploadRelease(apk, null, false, stopAfterFirst))
        AdminApi.discardUpload(apk.version)
        // Discarded, so the next upload starts over and its first chunk again reports [chunk].
        seen.clear()
        // After the discard, this upload starts from the beginning, so its first report is chunk
        // again and leaves seen holding [chunk].
        assertEquals(AdminApi.UploadResult.Paused(chunk), AdminApi.uploadRelease(apk, null, false, stopAfterFirst))
        // This call resumes after the chunk the previous call sent, so it only adds twoChunks and
        // 100 to seen, giving the list checked below.
        assertEquals(AdminApi.UploadResult.Ok(apk.size, false), AdminApi.uploadRelease(apk, "n", false) { seen += it })
        assertEquals(listOf(chunk, twoChunks, 100), seen)
        // Three uploads ran but only the last one finished, so exactly one release exists.
        assertEquals(listOf("2.0.0"), AdminApi.releases().getOrThrow().map { it.version })
    }

    /** The upload that asks for the server's resume point reports a refused chunk and a gateway page as errors. */
    @Test fun resumableUploadReportsARefusedChunkAndAnUnreadableFinish() = runBlocking {
        // The dispatcher answers by method: GET returns resume point 0, PUT answers each chunk,
        // and any other method is the finish; swapping these two vars between calls makes each
        // stage fail in turn.
        var chunkAnswer = MockResponse().setResponseCode(401).setBody("""{"error":"session_expired"}""")
        var finishAnswer = MockResponse().setBody("""{"size":10,"mandatory":false}""")
        val mock = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when (request.method) {
                    "GET" -> MockResponse().setBody("""{"received":0}""")
                    "PUT" -> chunkAnswer
                    else -> finishAnswer
                }
            }
            start()
        }
        System.setProperty("rd.auth.base", mock.url("/").toString())
        val file = File(ctx.cacheDir, "ten.apk").apply { writeBytes(ByteArray(10)) }
        // A 10-byte file whose version and size are given directly, so no manifest has to be read.
        val apk = AdminApi.PickedApk(file, "ten.apk", "2.0.0", 7, 10, "unchecked")
        // A 401 on the chunk comes back as "HTTP 401", not the error text in its JSON body.
        assertEquals(AdminApi.UploadResult.Error("HTTP 401"), uploadRelease(apk, {}, "n", false))
        chunkAnswer = MockResponse().setBody("{}")
        // Chunks now succeed, but the finish answers 502 with an HTML page rather than JSON, which
        // must come back as "HTTP 502".
        finishAnswer = MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>")
        assertEquals(AdminApi.UploadResult.Error("HTTP 502"), uploadRelease(apk, {}, "n", false))
        mock.shutdown()
    }

    /** An APK of this app, version 2.0.0 (7): a binary manifest plus [pad] random bytes. */
    private fun buildApk(pad: Int): File {
        // Pool strings; the element and attribute chunks below refer to them by index, e.g. 0
        // versionCode, 1 versionName, 2 android, 3 the namespace uri, 6 this package and 7
        // "2.0.0".
        val strings = listOf("versionCode", "versionName", "android", "http://schemas.android.com/apk/res/android",
            "package", "manifest", ctx.packageName, "2.0.0", "application")
        fun le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
        val chars = ByteArrayOutputStream()
        // Each entry is a 16-bit length, the UTF-16 chars and a two-byte zero left by the
        // zero-filled buffer, so "android" takes 4 + 14 = 18 bytes; offsets keeps where each entry
        // starts.
        val offsets = strings.map { s ->
            chars.size().also { le(4 + 2 * s.length).putShort(s.length.toShort()).apply { s.forEach { putChar(it) } }.array().let(chars::write) }
        }
        // Pads the chars to a multiple of 4; poolSize is then the 28-byte header, one 4-byte
        // offset per string (36 for nine) and the padded chars.
        while (chars.size() % 4 != 0) chars.write(0)
        val poolSize = 28 + 4 * strings.size + chars.size()
        // The field written as 28 + 4 × 9 = 64 is where the chars begin, right after the header
        // and the offset table.
        val pool = le(poolSize).putShort(1).putShort(28).putInt(poolSize).putInt(strings.size).putInt(0).putInt(0)
            .putInt(28 + 4 * strings.size).putInt(0).apply { offsets.forEach { putInt(it) } }.put(chars.toByteArray())
        // A 16-byte chunk giving the first two pool strings, by position, the two resource ids
        // written here.
        val resMap = le(16).putShort(0x180).putShort(8).putInt(16).putInt(0x0101021b).putInt(0x0101021c)
        // One 24-byte namespace chunk goes before the elements and one after, with the type passed
        // in, both binding prefix string 2 to uri string 3.
        fun ns(type: Int) = le(24).putShort(type.toShort()).putShort(16).putInt(24).putInt(1).putInt(-1).putInt(2).putInt(3)
        // An element start is 36 bytes plus 20 per attribute; each attribute writes namespace,
        // name and raw value indexes, then a value of size 8 with its type byte, then the value.
        fun start(name: Int, attrs: List<IntArray>) = le(36 + 20 * attrs.size).putShort(0x102).putShort(16)
            .putInt(36 + 20 * attrs.size).putInt(1).putInt(-1).putInt(-1).putInt(name)
            .putShort(20).putShort(20).putShort(attrs.size.toShort()).putShort(0).putShort(0).putShort(0)
            .apply { attrs.forEach { (n, k, raw, type, v) -> putInt(n).putInt(k).putInt(raw).putShort(8).put(0).put(type.toByte()).putInt(v) } }
        fun end(name: Int) = le(24).putShort(0x103).putShort(16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(name)
        // manifest gets a version code of 7 and a version name pointing at string 7, both in
        // namespace 3, plus an attribute with no namespace naming string 6, this app's package.
        val manifestAttrs = listOf(intArrayOf(3, 0, -1, 0x10, 7), intArrayOf(3, 1, 7, 3, 7), intArrayOf(-1, 4, 6, 3, 6))
        // The chunks are concatenated in document order: pool, resource map, namespace start,
        // manifest, application start and end, manifest end, namespace end.
        val body = listOf(pool, resMap, ns(0x100), start(5, manifestAttrs), start(8, emptyList()), end(8), end(5), ns(0x101))
            .map { it.array() }.reduce(ByteArray::plus)
        // An 8-byte document header whose size field counts itself plus every chunk.
        val xml = le(8).putShort(3).putShort(8).putInt(8 + body.size).array() + body
        // Each call writes a new file, named with nanoTime, holding the manifest plus pad random
        // bytes that deflate can't shrink, so the APK stays a little over pad bytes and a 2.5 MB
        // pad spans three 1 MiB chunks.
        return File(ctx.cacheDir, "built-${System.nanoTime()}.apk").apply {
            ZipOutputStream(outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write(xml)
                zip.putNextEntry(ZipEntry("assets/pad.bin")); zip.write(Random.nextBytes(pad))
            }
        }
    }
}
