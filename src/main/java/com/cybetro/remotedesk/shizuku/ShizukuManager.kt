package com.cybetro.remotedesk.shizuku

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import rikka.shizuku.Shizuku

/**
 * Listens for Shizuku's binder and asks for its permission once the binder arrives, so
 * [ShizukuShell] can use it. Without Shizuku installed nothing happens.
 */
object ShizukuManager {
    private const val TAG = "Rd.ShizukuManager"
    private const val REQUEST_CODE = 4711

    @Volatile private var started = false

    private val onBinder = Shizuku.OnBinderReceivedListener {
        Log.i(TAG, "binder received")
        runCatching {
            if (!Shizuku.isPreV11() && Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED &&
                !Shizuku.shouldShowRequestPermissionRationale()
            ) Shizuku.requestPermission(REQUEST_CODE)
        }.onFailure { Log.w(TAG, "permission request failed", it) }
    }
    private val onDead = Shizuku.OnBinderDeadListener { Log.i(TAG, "binder dead") }
    private val onResult = Shizuku.OnRequestPermissionResultListener { code, result ->
        if (code == REQUEST_CODE) Log.i(TAG, "permission granted=${result == PackageManager.PERMISSION_GRANTED}")
    }

    fun init(context: Context) {
        if (started) return
        started = true
        Shizuku.addBinderReceivedListenerSticky(onBinder)
        Shizuku.addBinderDeadListener(onDead)
        Shizuku.addRequestPermissionResultListener(onResult)
    }
}
