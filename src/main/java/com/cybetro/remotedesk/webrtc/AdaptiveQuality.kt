package com.cybetro.remotedesk.webrtc

/**
 * Viewer-side quality ladder below [ceiling]. Each stats sample counts as bad (slow decode, dropped
 * or frozen frames, high RTT, or the host's encoder bandwidth-limited) or good; [DOWN_AFTER] bad
 * samples in a row step one rung down, [UP_AFTER] good ones step one rung up.
 */
class AdaptiveQuality(private val ceiling: QualityStep) {

    /** One stats sample; the deltas count since the previous sample. */
    data class Sample(
        val decodeMs: Double?,
        val dropDelta: Int,
        val freezeDelta: Int,
        val rttMs: Int?,
        val hostQualityLimited: Boolean,
    )

    /** Rungs from [ceiling] down; none exceeds the ceiling on any axis. */
    val ladder: List<QualityStep> = (listOf(ceiling) + RUNGS.map {
        QualityStep(minOf(it.maxShort, ceiling.maxShort), minOf(it.maxFps, ceiling.maxFps), minOf(it.maxKbps, ceiling.maxKbps))
    }).distinct()

    private var index = 0
    private var bad = 0
    private var good = 0

    /** The current rung. */
    val current: QualityStep get() = ladder[index]

    /** Feeds one sample; returns the new step when the rung changes, else null. */
    fun onSample(s: Sample): QualityStep? {
        val isBad = (s.decodeMs ?: 0.0) > MAX_DECODE_MS || s.dropDelta > MAX_DROPS ||
            s.freezeDelta > 0 || (s.rttMs ?: 0) > MAX_RTT_MS || s.hostQualityLimited
        if (isBad) { bad++; good = 0 } else { good++; bad = 0 }
        val next = when {
            bad >= DOWN_AFTER && index < ladder.lastIndex -> index + 1
            good >= UP_AFTER && index > 0 -> index - 1
            else -> return null
        }
        index = next
        bad = 0
        good = 0
        return current
    }

    private companion object {
        val RUNGS = listOf(QualityStep(720, 30, 2500), QualityStep(540, 30, 1200), QualityStep(360, 24, 600))
        const val MAX_DECODE_MS = 30.0
        const val MAX_DROPS = 3
        const val MAX_RTT_MS = 400
        const val DOWN_AFTER = 2
        const val UP_AFTER = 10
    }
}
