package com.cybetro.remotedesk.adb

import com.cybetro.remotedesk.shizuku.ShizukuShell
import com.cybetro.remotedesk.stubs.adb.StandInAdbd
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdbManagerTest {
    private lateinit var adbd: StandInAdbd

    @Before fun setUp() {
        adbd = StandInAdbd("482913").start()
        AdbManager.init(RuntimeEnvironment.getApplication())
    }

    @After fun tearDown() {
        AdbManager.disconnect()
        adbd.close()
        System.clearProperty("rd.adb.port")
    }

    @Test fun pairedPhoneConnectsAndRunsShell() {
        assertTrue(AdbManager.pair("127.0.0.1", adbd.pairingPort, "482913"))
        System.setProperty("rd.adb.port", adbd.connectPort.toString())
        assertTrue(AdbManager.autoConnect())
        assertEquals(AdbManager.State.CONNECTED, AdbManager.state.value)
        assertEquals("hi\n", AdbManager.exec("echo hi"))
        // No Shizuku service answers here, so the privileged shell goes through ADB.
        val marker = File.createTempFile("marker", ".txt").apply { delete() }
        // Deleting the temp file above frees a path only the shell command can fill, so reading it
        // back proves the command ran; "false" exits with an error, so sh must return false.
        assertTrue(ShizukuShell.sh("sh", "-c", "echo \"it's done\" > ${marker.path}"))
        assertEquals("it's done\n", marker.readText())
        assertFalse(ShizukuShell.sh("false"))
    }

    @Test fun wrongCodeFailsAndTheDeviceAsksForPairing() {
        assertFalse(AdbManager.pair("127.0.0.1", adbd.pairingPort, "000000"))
        assertFalse(AdbManager.connect("127.0.0.1", adbd.connectPort))
        assertEquals(AdbManager.State.NEEDS_PAIRING, AdbManager.state.value)
        assertNull(AdbManager.exec("echo hi"))
    }
}
