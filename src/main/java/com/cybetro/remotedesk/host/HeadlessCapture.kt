package com.cybetro.remotedesk.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.util.Log
import com.cybetro.remotedesk.shizuku.ShizukuShell
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts screen capture for a verified unattended session with no one at the phone: the
 * privileged shell allows this app to project (appops PROJECT_MEDIA), so the system's capture
 * prompt answers at once, and its grant starts [HostService].
 */
object HeadlessCapture {
    private const val TAG = "HeadlessCapture"
    private const val TIMEOUT_MS = 15_000L

    /** Set when the capture prompt came back without a grant. */
    internal val refused = MutableStateFlow(false)

    /** [callback] gets true once sharing runs, false when it cannot be started. */
    fun start(context: Context, callback: (Boolean) -> Unit) {
        if (HostService.state.value is HostService.State.Sharing) return callback(true)
        val app = context.applicationContext
        Thread({
            if (!ShizukuShell.sh("appops", "set", app.packageName, "PROJECT_MEDIA", "allow")) {
                Log.w(TAG, "could not allow projection: no privileged shell")
                return@Thread callback(false)
            }
            refused.value = false
            app.startActivity(Intent(app, CaptureGrantActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))
            val sharing = runBlocking {
                withTimeoutOrNull(TIMEOUT_MS) {
                    HostService.state.combine(refused) { s, r ->
                        if (s is HostService.State.Sharing) true else if (r) false else null
                    }.filterNotNull().first()
                }
            }
            callback(sharing == true)
        }, "headless-capture").start()
    }
}

/**
 * Invisible step that asks the system for the capture grant and hands it to [HostService].
 * With the projection allowed by appops, the system answers without showing its prompt.
 */
class CaptureGrantActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), 1)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) HostService.start(this, resultCode, data)
        else HeadlessCapture.refused.value = true
        finish()
    }
}
