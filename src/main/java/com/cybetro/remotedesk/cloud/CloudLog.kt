package com.cybetro.remotedesk.cloud

import android.util.Log

/**
 * android log shim that degrades to std out under plain jvm, where the android log class
 * cannot be used.
 */
object CloudLog {

    /**
     * Shared across threads. Once any call finds the platform logger unusable, every later call
     * goes straight to stdout.
     */
    @Volatile
    private var useAndroid = true

    fun i(tag: String, msg: String) = log('I', tag, msg, null)

    fun w(tag: String, msg: String, t: Throwable? = null) = log('W', tag, msg, t)

    fun d(tag: String, msg: String) = log('D', tag, msg, null)

    private fun log(level: Char, tag: String, msg: String, t: Throwable?) {
        if (useAndroid) {
            try {
                when (level) {
                    'W' -> Log.w(tag, msg, t)
                    'D' -> Log.d(tag, msg)
                    else -> Log.i(tag, msg)
                }
                // Return here so a line the platform logger accepted is not printed to stdout as
                // well.
                return
            } catch (e: Throwable) {
                // android.util.Log is not usable here; stop trying the platform logger and fall back
                useAndroid = false
            }
        }
        // jvm fallback: debug lines stay opt-in (-Drd.cloud.debug)
        if (level == 'D' && System.getProperty("rd.cloud.debug") == null) return
        val cause = if (t != null) " ($t)" else ""
        println("$level/$tag: $msg$cause")
    }
}
