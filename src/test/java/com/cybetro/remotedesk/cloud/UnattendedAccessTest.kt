/*
 * Provides helpers shared by the cloud and host tests, and tests unattended access against a
 * StandInServer. signedInFreshStart resets AuthManager and CloudClient and points them at the
 * server; accountToken signs up a user over HTTP; onlineDevice registers a device with that token
 * and waits until its signaling is online. The tests cover the password length rule, a stored
 * secret reloaded without a keystore, a failure throttle whose lock is restored from its saved
 * string, and a full password exchange through the relay: success, retries, bad_password and
 * locked.
 */
package com.cybetro.remotedesk.cloud

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cybetro.remotedesk.auth.AuthManager
import com.cybetro.remotedesk.host.BootStorage
import com.cybetro.remotedesk.stubs.server.StandInServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A box that only flips the bytes: enough to see the record go through it. */
internal object FlipBox : SecretBox {
    /**
     * Each byte is XORed with one fixed constant, so the output has the input's length and
     * applying it twice gives back the input; that is why decrypt reuses encrypt.
     */
    override fun encrypt(plain: ByteArray) = ByteArray(plain.size) { (plain[it].toInt() xor 0x5a).toByte() }
    override fun decrypt(blob: ByteArray) = encrypt(blob)
}

/** A fresh start of the app against [server], signed in, so this phone registers approved. */
internal fun signedInFreshStart(server: StandInServer, app: Context) {
    // The rd.auth.base system property gets the server's base URL before AuthManager is
    // initialised and signs up below.
    System.setProperty("rd.auth.base", server.baseUrl)
    // Clears AuthManager's stored appContext by reflection, so the init call that follows starts
    // with no context held.
    AuthManager.javaClass.getDeclaredField("appContext").apply { isAccessible = true }.set(AuthManager, null)
    AuthManager.init(app)
    // register is a suspend call; runBlocking holds the test until sign-up completes.
    runBlocking { AuthManager.register("owner", "owner-password") }
    // commit() writes synchronously, so the override is stored before CloudClient is reset on the
    // next line.
    BootStorage.prefs(app, "cloud").edit().putString("serverOverride", server.baseUrl).commit()
    CloudClient::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/** A new account on [server]; its token registers devices as approved. */
internal fun accountToken(server: StandInServer, name: String): String {
    // The password is derived from the name, so each name maps to one fixed pair of credentials.
    val body = JSONObject().put("username", name).put("password", "$name-password").toString()
    val req = Request.Builder().url(server.url("/api/v1/auth/register"))
        .post(body.toRequestBody("application/json".toMediaType())).build()
    // use() closes the response; !! fails if there is no body, and getString throws if the reply
    // has no token.
    return OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()).getString("token") }
}

/** Registers a device with [token] and brings its signaling online; returns it and its id. */
internal fun onlineDevice(server: StandInServer, token: String, unattended: UnattendedHost? = null): Pair<CloudSignaling, String> {
    val http = OkHttpClient()
    val endpoints = CloudEndpoints(server.baseUrl)
    // Each call makes a new key, so every device it creates has its own identity.
    val key = SoftwareKeyProvider()
    val r = CloudApi(http, endpoints).register(key.publicKeyBase64(), CloudApi.DeviceInfo("Phone", "m", "15", "0.2.0", authToken = token))
    // Any other Result fails the cast, and so the test, at this line.
    val id = (r as CloudApi.Result.Registered).deviceId
    // A null unattended means this device has no unattended host.
    val s = CloudSignaling(http, endpoints, key, "0.2.0", unattended)
    s.start(id)
    val deadline = System.currentTimeMillis() + 10_000
    // Waits up to 10 s; the error text carries the last state seen.
    while (s.state.value !is CloudSignaling.State.Online) {
        check(System.currentTimeMillis() < deadline) { "not online: ${s.state.value}" }
        Thread.sleep(20)
    }
    return s to id
}

@RunWith(RobolectricTestRunner::class)
class UnattendedAccessTest {
    private val server = StandInServer().start()
    private val password = "correct horse battery"

    @After fun stop() = server.shutdown()

    @Test
    fun shortPasswordIsRefusedWithItsMessage() {
        var message: String? = null
        BootStorage.prefs(ApplicationProvider.getApplicationContext(), "cloud").edit()
            .putString("serverOverride", server.baseUrl).commit()
        // "too short" has 9 characters, below the 10 the message asks for; the assertion reads
        // message right away, so it relies on the callback having run before setUnattendedPassword
        // returns.
        CloudClient.get(ApplicationProvider.getApplicationContext()).setUnattendedPassword("too short") { message = it }
        assertEquals("Use at least 10 characters (a passphrase is best)", message)
    }

    @Test
    fun passwordSurvivesARestartWhereNoKeystoreSealsIt() {
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().noBackupFilesDir, "unattended.bin")
        // As CloudClient builds it; here the keystore is absent, so the record is kept unsealed.
        FileUnattendedSecretStore(file, KeystoreSecretBox()).save(UnattendedSecret.create(password, Unattended.MIN_ITERATIONS))
        // The test takes a leading 0 byte as the sign that the record was written unsealed.
        assertEquals(0, file.readBytes()[0].toInt())
        // A second store on the same file reads it back as a restarted process would.
        val reloaded = FileUnattendedSecretStore(file, KeystoreSecretBox()).load()!!
        // The proof is built from the password and a challenge made from the reloaded salt and
        // iterations with nonce "n"; verify gets the same strings and nonce, so a match shows that
        // the reloaded key comes from the password.
        val proof = Unattended.viewerProof(password, Unattended.challengePayload(reloaded.salt, reloaded.iterations, "n"), "s", "v", "h")
        assertTrue(Unattended.verify(reloaded.key, proof, "s", "v", "h", "n"))
    }

    @Test
    fun throttleKeepsItsLockAcrossARestart() {
        var saved: String? = null
        // The first argument receives the throttle's state as a String to save; the second is a
        // previously saved state, where null means a fresh throttle.
        val throttle = UnattendedThrottle({ saved = it }, null)
        // One failure short of MAX_FAILURES leaves it unlocked; the next failure locks it, and a
        // throttle rebuilt from the saved string starts locked.
        repeat(UnattendedThrottle.MAX_FAILURES - 1) { throttle.recordFailure() }
        assertFalse(throttle.isLocked())
        throttle.recordFailure()
        assertTrue(UnattendedThrottle({}, saved).isLocked())
    }

    @Test
    fun passwordExchangeThroughTheRelay() {
        val token = accountToken(server, "owner")
        // FlipBox replaces the keystore box, so the record goes through a box without any
        // keystore.
        val store = FileUnattendedSecretStore(File.createTempFile("unattended", ".bin"), FlipBox)
        store.save(UnattendedSecret.create(password, Unattended.MIN_ITERATIONS))
        // The host's throttle saves nothing, so its count lives only in this test.
        val (host, hostId) = onlineDevice(server, token, UnattendedHost(store, UnattendedThrottle({}, null)))
        val (viewer, _) = onlineDevice(server, token)
        // No capture until the auto-starter runs, as on a phone nobody is holding.
        var capturing = false
        // The precheck returns a reason code or null; it answers no_capture until the auto-starter
        // below sets capturing and reports success through done(true).
        host.unattendedPrecheck = { if (capturing) null else "no_capture" }
        host.captureAutoStarter = { done -> capturing = true; done(true) }

        // Each request gets its own queue, which receives "active", "retry=<flag>" or the end
        // reason, in the order they arrive.
        fun request(pw: String): Pair<CloudSession, LinkedBlockingQueue<String>> {
            val events = LinkedBlockingQueue<String>()
            val s = viewer.requestSession(hostId, SessionMode.UNATTENDED, pw)
            s.addEvents(object : CloudSession.Events {
                override fun onStateChanged(session: CloudSession, state: CloudSession.State) {
                    if (state == CloudSession.State.ACTIVE) events.put("active")
                }
                override fun onPasswordRequired(session: CloudSession, retry: Boolean) { events.put("retry=$retry") }
                override fun onEnded(session: CloudSession, reason: String, detail: String?) { events.put(reason) }
            })
            return s to events
        }
        // poll gives null after 15 s, which fails the assertEquals instead of hanging the test.
        fun LinkedBlockingQueue<String>.next() = poll(15, TimeUnit.SECONDS)

        val (ok, okEvents) = request(password)
        assertEquals("active", okEvents.next())
        ok.end()
        // The viewer's own end() comes back to its events as peer_ended.
        assertEquals("peer_ended", okEvents.next())

        // Asked again after a wrong one; the third wrong one is refused.
        val (wrong, wrongEvents) = request("wrong password 1")
        assertEquals("retry=true", wrongEvents.next())
        wrong.submitPassword("wrong password 2")
        assertEquals("retry=true", wrongEvents.next())
        wrong.submitPassword("wrong password 3")
        // The third wrong password on one request ends it with bad_password instead of asking
        // again.
        assertEquals("bad_password", wrongEvents.next())

        // Two more in a row reach the throttle's limit: the host answers "locked", also to the next request.
        val (again, againEvents) = request("wrong password 4")
        // Counting the three above, this request brings the total to five wrong passwords.
        assertEquals("retry=true", againEvents.next())
        again.submitPassword("wrong password 5")
        assertEquals("locked", againEvents.next())
        // Once locked, the host refuses even the correct password.
        assertEquals("locked", request(password).second.next())
        host.shutdown(); viewer.shutdown()
    }
}
