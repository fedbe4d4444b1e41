package com.cybetro.remotedesk.viewer

import kotlin.collections.ArrayDeque

class ClockSync {
    private class Sample(val rttUs: Long, val offsetUs: Long)

    private val samples = ArrayDeque<Sample>()

    @Volatile var offsetUs: Long? = null
        private set
    @Volatile var lastRttUs: Long = 0
        private set

    /**
     * Synchronized because samples is not thread-safe; readers use the volatile offsetUs without
     * the lock.
     */
    @Synchronized
    fun onPong(sentUs: Long, hostUs: Long, receivedUs: Long) {
        val rtt = receivedUs - sentUs
        if (rtt < 0) return // negative round trip; ignore this sample
        lastRttUs = rtt
        // Assumes a symmetric path, e.g. sent 1000, received 1400, host 5000 gives offset 3800.
        samples.addLast(Sample(rtt, hostUs - (sentUs + receivedUs) / 2))
        if (samples.size > 20) samples.removeFirst()
        // Of the last 20, the lowest-RTT sample has the least room for asymmetry error.
        offsetUs = samples.minBy { it.rttUs }.offsetUs
    }

    /** Age of a host-stamped instant in microseconds, or null before the first pong. */
    fun ageUs(hostTimestampUs: Long, nowUs: Long): Long? =
        offsetUs?.let { nowUs + it - hostTimestampUs }
}
