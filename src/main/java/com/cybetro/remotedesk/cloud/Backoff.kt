package com.cybetro.remotedesk.cloud

import kotlin.random.Random

/**
 * Self-contained jittered backoff for reconnect loops.
 *
 * Drop retries grow 1s → 2s → 5s → 10s → 30s by default, each plus up to 30% jitter.
 * Attempt-based, so it is unit-testable without a clock.
 */
class Backoff(
    /** Base (pre-jitter) delays indexed by attempt; the last value repeats. */
    private val stepsMs: LongArray = longArrayOf(1_000, 2_000, 5_000, 10_000, 30_000),
    private val jitterFraction: Double = 0.3,
    private val random: Random = Random.Default,
) {
    var attempt = 0
        private set

    /** Next drop-retry delay, advancing the internal attempt counter. */
    fun nextDelayMs(): Long {
        // Attempts past the end reuse the last step, e.g. attempt 7 gives 30000. stepsMs must be
        // non-empty.
        val base = stepsMs[minOf(attempt, stepsMs.size - 1)]
        attempt++
        return base + jitter(base)
    }

    /** Resets the attempt counter. */
    fun reset() {
        attempt = 0
    }

    /**
     * nextDouble is below 1, so a base of 5000 at 0.3 gives 5000–6499 ms.
     */
    private fun jitter(baseMs: Long): Long =
        if (jitterFraction <= 0.0) 0L
        else (random.nextDouble() * baseMs * jitterFraction).toLong()

    /**
     * The nextLong bound is exclusive: pending gives 30000–60000 ms, disabled 600000–720000 ms.
     */
    companion object {
        /** Pending hold: 30s plus up to 30s of jitter. */
        fun pendingDelayMs(random: Random = Random.Default): Long = 30_000 + random.nextLong(30_001)

        /** Disabled hold: 600s plus up to 120s of jitter. */
        fun disabledDelayMs(random: Random = Random.Default): Long = 600_000 + random.nextLong(120_001)

        /**
         * Server Retry-After hold: at least 1s, plus up to 2s of jitter.
         */
        fun retryAfterMs(retryAfterSeconds: Long, random: Random = Random.Default): Long {
            // A zero or negative Retry-After becomes 1s, so 0 yields 1000–3000 ms.
            val serverSeconds = maxOf(1L, retryAfterSeconds)
            return serverSeconds * 1_000 + random.nextLong(2_001)
        }
    }
}
