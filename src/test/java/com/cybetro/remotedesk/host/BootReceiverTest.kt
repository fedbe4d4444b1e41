package com.cybetro.remotedesk.host

import android.content.Intent
import android.os.Looper
import com.cybetro.remotedesk.cloud.FileUnattendedSecretStore
import com.cybetro.remotedesk.cloud.KeystoreSecretBox
import com.cybetro.remotedesk.cloud.UnattendedSecret
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A phone coming back from a reboot: the first client of the process is made by the service. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @Test
    fun bootBringsReachabilityBackOnlyWhileTheSwitchIsOn() {
        val app = RuntimeEnvironment.getApplication()
        // A password saved before the reboot, and a server address typed without its scheme.
        FileUnattendedSecretStore(File(BootStorage.noBackupFilesDir(app), "unattended.bin"), KeystoreSecretBox())
            .save(UnattendedSecret.create("a long passphrase", 1000))
        BootStorage.prefs(app, "cloud").edit().putString("serverOverride", "127.0.0.1:9")
            .putBoolean("deviceNameChosen", true).commit()
        var started: Intent? = null
        for (on in listOf(false, true)) {
            BootStorage.prefs(app, "cloud").edit().putBoolean("unattendedEnabled", on).commit()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(app).nextStartedService
            assertEquals(if (on) ReachabilityService::class.java.name else null, started?.component?.className)
        }
        // The service stays up while the record is read back, and says the address can't be used.
        val service = Robolectric.buildService(ReachabilityService::class.java, started).create().startCommand(0, 1).get()
        assertNotificationText(app, "Offline — will keep retrying")
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
