/*
 * Walks AdaptiveQuality through a sequence of samples and checks the rung it picks on a quality
 * ladder capped by the starting step. Bad samples step down, a good sample resets the bad run, and
 * a long good run steps up one rung.
 */
package com.cybetro.remotedesk.webrtc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AdaptiveQualityTest {
    private val good = AdaptiveQuality.Sample(decodeMs = 8.0, dropDelta = 0, freezeDelta = 0, rttMs = 40, hostQualityLimited = false)
    private val frozen = good.copy(freezeDelta = 1)

    @Test
    fun stepsDownOnBadRunsAndBackUpAfterALongGoodRun() {
        val q = AdaptiveQuality(QualityStep(1080, 60, 6000))
        assertEquals(4, q.ladder.size)
        // A good sample in between restarts the bad run.
        assertNull(q.onSample(frozen))
        assertNull(q.onSample(good))
        assertNull(q.onSample(good.copy(hostQualityLimited = true)))
        // Traced here: the host-limited and high-RTT samples make two bad samples in a row, which
        // drops one rung from 1080 to 720.
        assertEquals(QualityStep(720, 30, 2500), q.onSample(good.copy(rttMs = 900)))
        // Four slow-decode samples take two more rungs, from 720 through 540 to 360, the bottom
        // rung.
        repeat(4) { q.onSample(good.copy(decodeMs = 50.0)) }
        assertEquals(QualityStep(360, 24, 600), q.current)
        // At the bottom rung there is nothing lower, so further bad samples return null.
        repeat(2) { assertNull(q.onSample(good.copy(dropDelta = 10))) }
        repeat(9) { assertNull(q.onSample(good)) }
        // The tenth good sample in a row climbs one rung.
        assertEquals(QualityStep(540, 30, 1200), q.onSample(good))
    }

    @Test
    fun ladderStaysBelowTheCeiling() {
        // The ladder starts at the ceiling and keeps only the lower rungs, so there are three here
        // instead of four.
        val q = AdaptiveQuality(QualityStep(720, 30, 2000))
        assertEquals(listOf(QualityStep(720, 30, 2000), QualityStep(540, 30, 1200), QualityStep(360, 24, 600)), q.ladder)
    }
}
