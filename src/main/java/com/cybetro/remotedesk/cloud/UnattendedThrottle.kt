package com.cybetro.remotedesk.cloud

import org.json.JSONObject

/**
 * Guards unattended access against password guessing: [MAX_FAILURES] wrong passwords in a row
 * lock it for [LOCK_MS] (15 minutes, as CloudErrors' "locked" text says); a right one resets
 * the count.
 *
 * Its state goes out as JSON through [store] after every change and comes back as
 * [initialJson], so a lock survives a restart. Wall-clock time, so it also survives a reboot.
 */
class UnattendedThrottle(
    private val store: (String) -> Unit,
    initialJson: String?,
) {
    private var failures = 0
    private var lockedUntil = 0L

    init {
        initialJson?.let { s ->
            runCatching { JSONObject(s) }.getOrNull()?.let {
                failures = it.optInt("failures", 0)
                lockedUntil = it.optLong("lockedUntil", 0L)
            }
        }
    }

    @Synchronized
    fun isLocked(): Boolean = System.currentTimeMillis() < lockedUntil

    @Synchronized
    fun recordFailure() {
        failures++
        if (failures >= MAX_FAILURES) {
            lockedUntil = System.currentTimeMillis() + LOCK_MS
            failures = 0
        }
        persist()
    }

    @Synchronized
    fun recordSuccess() {
        failures = 0
        lockedUntil = 0L
        persist()
    }

    private fun persist() =
        store(JSONObject().put("failures", failures).put("lockedUntil", lockedUntil).toString())

    companion object {
        const val MAX_FAILURES = 5
        const val LOCK_MS = 15 * 60_000L
    }
}
