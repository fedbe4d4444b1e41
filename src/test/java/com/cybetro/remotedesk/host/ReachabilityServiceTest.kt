package com.cybetro.remotedesk.host

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.cybetro.remotedesk.MainActivity
import com.cybetro.remotedesk.cloud.CloudClient
import com.cybetro.remotedesk.ui.startServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReachabilityServiceTest {
    @Test
    fun unattendedAccessStartsReachabilityWhoseNotificationFollowsTheCloudState() {
        val server = startServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application
        val client = CloudClient.get(app)
        val saved = CountDownLatch(1)
        client.setUnattendedPassword("a long passphrase") { saved.countDown() }
        // The save finishes asynchronously, and its callback is the only thing that releases the
        // latch; await returns false after 30 seconds, which fails the test.
        assertTrue(saved.await(30, TimeUnit.SECONDS))
        // MainActivity's reachability callback starts the service once the password is saved.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ReachabilityService::class.java.name, intent.component?.className)
        // The service is built from the recorded intent and receives onStartCommand with flags 0
        // and start id 1, just as the system would deliver it.
        Robolectric.buildService(ReachabilityService::class.java, intent).create().startCommand(0, 1)
        // Registering the device changes the cloud state, and the service's notification text
        // follows that state.
        client.register("Test phone")
        assertNotificationText(app, "Waiting for owner approval")
        server.shutdown()
    }
}

/** Runs the main looper until reachability's notification reads [expected], then checks it does. */
internal fun assertNotificationText(app: Application, expected: String) {
    val nm = app.getSystemService(NotificationManager::class.java)
    // Reads EXTRA_TEXT of the most recently posted notification; it is null while nothing has been
    // posted.
    fun text() = shadowOf(nm).allNotifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TEXT)
    val deadline = System.currentTimeMillis() + 15_000
    // Each pass advances the Robolectric main-looper clock by 100 ms so delayed posts run, then
    // sleeps 50 ms so background threads can progress, for up to 15 seconds of wall time.
    while (text() != expected && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        Thread.sleep(50)
    }
    assertEquals(expected, text())
}
