package com.cybetro.remotedesk.ui

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.cybetro.remotedesk.auth.AdminApi
import com.cybetro.remotedesk.auth.AuthManager
import com.cybetro.remotedesk.host.BootStorage
import com.cybetro.remotedesk.stubs.server.StandInServer
import com.cybetro.remotedesk.ui.theme.ThemeController
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/** Starts a stand-in server and points the sign-in, update and relay clients at it. */
internal fun startServer(): StandInServer = StandInServer().start().also {
    System.setProperty("rd.auth.base", it.baseUrl)
    System.setProperty("rd.update.base", it.baseUrl)
    BootStorage.prefs(ApplicationProvider.getApplicationContext(), "cloud").edit()
        .putString("serverOverride", it.baseUrl).commit()
}

/**
 * As after a cold launch: ThemeController and AuthManager forget the context they were first given
 * and read [ctx]'s prefs again. Leaves the app signed out.
 */
internal fun coldStart(ctx: Context) {
    for ((owner, field) in listOf(ThemeController to "prefs", AuthManager to "appContext")) {
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, null)
    }
    ThemeController.init(ctx)
    AuthManager.init(ctx)
    if (AuthManager.state.value != AuthManager.State.LoggedOut) AuthManager.logout()
}

/** Signs in as the server's first account (its admin) and publishes [bytes] as release [version]. */
internal fun publishRelease(ctx: Context, version: String, code: Int, mandatory: Boolean, bytes: ByteArray) = runBlocking {
    AuthManager.register("admin", "admin-password")
    val file = File(ctx.cacheDir, "release.apk").apply { writeBytes(bytes) }
    val apk = AdminApi.PickedApk(file, file.name, version, code, file.length(), AdminApi.sha256(file))
    assertTrue(AdminApi.uploadRelease(apk, "Fixes", mandatory) {} is AdminApi.UploadResult.Ok)
}

/** Waits until [text] is shown, failing after [timeoutMs]. */
internal fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
