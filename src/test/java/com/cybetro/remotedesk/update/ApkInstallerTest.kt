package com.cybetro.remotedesk.update

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.cybetro.remotedesk.ui.coldStart
import com.cybetro.remotedesk.ui.publishRelease
import com.cybetro.remotedesk.ui.startServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkInstallerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * One server per test instance, shut down in stop.
     */
    private val server = startServer()
    private lateinit var info: UpdateChecker.UpdateInfo

    @Before fun publish() {
        coldStart(ctx)
        publishRelease(ctx, "0.3.0", 3, mandatory = false, bytes = ByteArray(300_000) { (it * 7).toByte() })
        // The !! fails setup if the check finds no update for the release just published.
        info = runBlocking { UpdateChecker.check(ctx) }!!
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
    }

    @After fun stop() = server.shutdown()

    /**
     * Returns null on success or an error code, and appends every reported phase to phases.
     */
    private fun install(url: String, sha256: String, phases: MutableList<ApkInstaller.Phase> = mutableListOf()) =
        runBlocking { ApkInstaller.installUpdate(ctx, url, sha256) { phases += it } }

    @Test
    fun downloadsWithPercentVerifiesAndStartsTheInstaller() {
        val phases = mutableListOf<ApkInstaller.Phase>()
        assertNull(install(info.url, info.sha256, phases))
        val percents = phases.filterIsInstance<ApkInstaller.Phase.Downloading>().map { it.percent }
        assertEquals(listOf(0, 100), listOf(percents.first(), percents.last()))
        // Sorting leaves the list unchanged only if the percentages never go down.
        assertEquals(percents.sorted(), percents)
        assertEquals(listOf(ApkInstaller.Phase.Verifying, ApkInstaller.Phase.Installing), phases.takeLast(2))
        assertEquals(1, ctx.packageManager.packageInstaller.mySessions.size)
    }

    @Test
    fun aWrongChecksumOrAFailedDownloadIsRefused() {
        // Sixty-four zeros have the length of a hex SHA-256 but cannot match the bytes, so
        // verification refuses the file.
        assertEquals("checksum_mismatch", install(info.url, "0".repeat(64)))
        // A download that fails verification does not stay in the cache as update.apk.
        assertFalse(File(ctx.cacheDir, "update.apk").exists())
        // A version that was never published cannot be downloaded, which is reported as "network".
        assertEquals("network", install(server.url("/download/9.9.9.apk"), info.sha256))
        assertTrue(ctx.packageManager.packageInstaller.mySessions.isEmpty())
    }
}
