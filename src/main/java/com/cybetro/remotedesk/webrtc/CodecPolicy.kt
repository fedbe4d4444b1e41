/*
 * Decides H.264 codec preference and encoder settings as pure functions over plain integers,
 * strings and maps. On the SDP side, h264Profile decodes a six-hex-digit profile-level-id through
 * the PATTERNS bit masks, and offerRank orders codecs from that result. On the encoder side,
 * requiredAvcLevel maps resolution and frame rate to the smallest covering AVC_LEVELS entry, and
 * the profile helpers pick from a declared ProfileLevel list. encoderPlans combines these: it
 * builds shared core and tuning key maps once, then returns Plan key sets ordered from most to
 * least demanding, each with a readable summary.
 */
package com.cybetro.remotedesk.webrtc

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Codec capability policy for H.264 negotiation and MediaCodec encoder configuration. Everything here
 * is a pure function over {display dimensions, fps, intra-refresh, declared profile/level + cbr/vbr/
 * intra-refresh capabilities, Android API level} with no Android framework types, so the whole
 * negotiation matrix is JVM-unit-testable.
 */
object CodecPolicy {

    enum class H264Profile { CONSTRAINED_BASELINE, BASELINE, MAIN, CONSTRAINED_HIGH, HIGH, PREDICTIVE_HIGH_444 }

    // ---- MediaCodec constants ----
    const val BITRATE_MODE_VBR = 1        // MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
    const val BITRATE_MODE_CBR = 2        // MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
    const val KEY_INTRA_REFRESH_PERIOD = "intra-refresh-period"   // MediaFormat.KEY_INTRA_REFRESH_PERIOD
    const val KEY_BITRATE_MODE = "bitrate-mode"
    const val KEY_FRAME_RATE = "frame-rate"
    const val KEY_MAX_B_FRAMES = "max-bframes"
    const val KEY_LATENCY = "latency"
    const val KEY_PRIORITY = "priority"
    const val KEY_LOW_LATENCY = "low-latency"
    const val KEY_PROFILE = "profile"
    const val KEY_LEVEL = "level"

    // ---- SDP fmtp parameter names ----
    const val FMTP_PACKETIZATION_MODE = "packetization-mode"
    const val FMTP_PROFILE_LEVEL_ID = "profile-level-id"

    private const val DEFAULT_PROFILE_LEVEL_ID = "42e01f"   // SDP default when profile-level-id absent = Constrained Baseline 3.1
    /**
     * Lower bound for intraRefreshPeriod, so low frame rates or short periods still give at least
     * this many frames.
     */
    private const val MIN_INTRA_REFRESH_FRAMES = 10

    // profile_idc + constraint-set byte mask ('x' = don't care). First match wins.
    private val PATTERNS = listOf(
        Pattern(66, "x1xx0000", H264Profile.CONSTRAINED_BASELINE),
        Pattern(77, "1xxx0000", H264Profile.CONSTRAINED_BASELINE),
        Pattern(88, "11xx0000", H264Profile.CONSTRAINED_BASELINE),
        Pattern(66, "x0xx0000", H264Profile.BASELINE),
        Pattern(88, "10xx0000", H264Profile.BASELINE),
        Pattern(77, "0x0x0000", H264Profile.MAIN),
        Pattern(100, "00000000", H264Profile.HIGH),
        Pattern(100, "00001100", H264Profile.CONSTRAINED_HIGH),
        Pattern(244, "00000000", H264Profile.PREDICTIVE_HIGH_444),
    )

    /**
     * h264Profile rejects a profile-level-id whose last byte is not in this set; for example, 0x1f
     * = 31 passes.
     */
    private val SDP_LEVELS = setOf(10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62)

    /** Offer rank of a codec (lower = more preferred); H264 without packetization-mode=1 ranks 2. */
    fun offerRank(name: String, params: Map<String, String?>?): Int = when {
        // packetization-mode must be exactly "1" before the profile counts, so Constrained High
        // with mode 1 ranks 0, Constrained Baseline ranks 1, and any H264 without mode 1 ranks 2
        // whatever its profile.
        name.equals("H264", ignoreCase = true) -> if (!packetizationMode1(params)) 2 else when (h264Profile(params)) {
            H264Profile.CONSTRAINED_HIGH -> 0
            H264Profile.CONSTRAINED_BASELINE -> 1
            else -> 2
        }
        name.equals(VP8, ignoreCase = true) -> 3
        else -> 4
    }

    /**
     * Null params, an absent key or any value other than the string "1" all give false.
     */
    private fun packetizationMode1(params: Map<String, String?>?): Boolean =
        params?.get(FMTP_PACKETIZATION_MODE) == "1"

    /** Decodes the SDP profile-level-id; null when malformed, at an unknown level or matching no pattern. */
    fun h264Profile(params: Map<String, String?>?): H264Profile? {
        // A null map or a missing key falls back to the default id, so callers without fmtp still
        // get a profile.
        val raw = params?.get(FMTP_PROFILE_LEVEL_ID) ?: DEFAULT_PROFILE_LEVEL_ID
        if (raw.length != 6) return null
        // Non-hex text returns null; the length check above keeps the value within 24 bits.
        val v = raw.toIntOrNull(16) ?: return null
        // The top byte is profile_idc, the middle byte holds the constraint flags and the low byte
        // is the level.
        val idc = (v shr 16) and 0xff
        val iop = (v shr 8) and 0xff
        if (v and 0xff !in SDP_LEVELS) return null
        // Example: "640c1f" gives idc 100, iop 0b00001100 and level 31; the HIGH pattern needs iop
        // 0, so the first match is CONSTRAINED_HIGH.
        return PATTERNS.firstOrNull { it.matches(idc, iop) }?.profile
    }

    /**
     * codecLevel is the value later placed under KEY_LEVEL; both caps count 16x16 macroblocks.
     */
    class AvcLevel(val codecLevel: Int, val label: String, val maxMbPerSec: Long, val maxFrameMbs: Int)

    /**
     * Listed in ascending order, which requiredAvcLevel relies on to return the smallest fit.
     */
    val AVC_LEVELS = listOf(
        AvcLevel(1, "1", 1485, 99),
        AvcLevel(2, "1b", 1485, 99),
        AvcLevel(4, "1.1", 3000, 396),
        AvcLevel(8, "1.2", 6000, 396),
        AvcLevel(16, "1.3", 11880, 396),
        AvcLevel(32, "2", 11880, 396),
        AvcLevel(64, "2.1", 19800, 792),
        AvcLevel(128, "2.2", 20250, 1620),
        AvcLevel(256, "3", 40500, 1620),
        AvcLevel(512, "3.1", 108000, 3600),
        AvcLevel(1024, "3.2", 216000, 5120),
        AvcLevel(2048, "4", 245760, 8192),
        AvcLevel(4096, "4.1", 245760, 8192),
        AvcLevel(8192, "4.2", 522240, 8704),
        AvcLevel(16384, "5", 589824, 22080),
        AvcLevel(32768, "5.1", 983040, 36864),
        AvcLevel(65536, "5.2", 2073600, 36864),
        AvcLevel(131072, "6", 4177920, 139264),
        AvcLevel(262144, "6.1", 8355840, 139264),
        AvcLevel(524288, "6.2", 16711680, 139264),
    )

    /** Smallest level whose MB/frame + MB/s caps cover the stream (shape uses the padded 16 px MB). */
    fun requiredAvcLevel(width: Int, height: Int, fps: Int): Int {
        /**
         * Rounds up to whole macroblocks, so 1080 rows count as 68.
         */
        val wMb = (width + 15) / 16
        val hMb = (height + 15) / 16
        val frameMbs = wMb * hMb
        /**
         * fps is clamped to at least 1, so a zero or negative rate still gets a frame-size check.
         */
        val mbPerSec = frameMbs.toLong() * max(fps, 1)
        val maxDim = max(wMb, hMb).toLong()
        for (lvl in AVC_LEVELS) {
            if (frameMbs > lvl.maxFrameMbs) continue
            if (mbPerSec > lvl.maxMbPerSec) continue
            // Shape limit: the longer side in macroblocks, squared, may not exceed 8 times the
            // frame cap, so very narrow frames need a higher level.
            if (maxDim * maxDim > lvl.maxFrameMbs * 8L) continue
            // Example: 1920x1080 at 60 gives 8160 MB and 489600 MB/s; levels 4 and 4.1 fail on
            // MB/s, and 4.2 (8192) passes all three checks.
            return lvl.codecLevel
        }
        /**
         * Beyond level 6.2 the largest level is still returned, even though it does not cover the
         * stream.
         */
        return AVC_LEVELS.last().codecLevel
    }

    /** Level for a session sized from its short edge: (maxShort + 8) x (maxShort * 12 / 5) at maxFps. */
    fun sessionAvcLevel(maxShort: Int, maxFps: Int): Int {
        // Example: maxShort 1080 at 60 fps checks 1088x2592, which is 11016 MB and 660960 MB/s;
        // level 5 fails on MB/s, so the result is 5.1 (32768).
        val maxLong = maxShort * 12 / 5
        return requiredAvcLevel(width = maxShort + 8, height = maxLong, fps = maxFps)
    }

    /**
     * Known levels print their label, unknown values print as hex such as "0x3", and null prints
     * "-".
     */
    fun levelName(codecLevel: Int?): String =
        AVC_LEVELS.firstOrNull { it.codecLevel == codecLevel }?.label
            ?: codecLevel?.let { "0x" + Integer.toHexString(it) } ?: "-"

    /**
     * Maps the profile integers used in this object to names; any other value prints in decimal.
     */
    fun profileName(profile: Int?): String = when (profile) {
        null -> "-"
        1 -> "Baseline"
        65536 -> "ConstrainedBaseline"
        2 -> "Main"
        8 -> "High"
        524288 -> "ConstrainedHigh"
        else -> profile.toString()
    }

    data class ProfileLevel(val profile: Int, val level: Int)

    /** Max declared level for a profile (CodecCapabilities.getProfileLevels()), null if absent. */
    fun maxLevel(profileLevels: List<ProfileLevel>, profile: Int): Int? =
        profileLevels.filter { it.profile == profile }.maxOfOrNull { it.level }

    /**
     * From API 27, 65536 (ConstrainedBaseline) is preferred if declared at any level; otherwise 1
     * is used. The declared level is not checked.
     */
    fun baselineProfile(profileLevels: List<ProfileLevel>, api: Int): Int? = when {
        api >= 27 && maxLevel(profileLevels, 65536) != null -> 65536
        maxLevel(profileLevels, 1) != null -> 1
        else -> null
    }

    /** Constrained High (API 27+) or else High when its declared level reaches needLevel; null otherwise. */
    fun constrainedHighProfile(profileLevels: List<ProfileLevel>, api: Int, needLevel: Int): Int? {
        // Constrained High is only considered from API 27, and its declared maximum must reach
        // needLevel; otherwise High is checked the same way.
        if (api >= 27) {
            val chl = maxLevel(profileLevels, 524288)
            if (chl != null && chl >= needLevel) return 524288
        }
        val hl = maxLevel(profileLevels, 8)
        if (hl != null && hl >= needLevel) return 8
        return null
    }

    data class Decision(val offer: Boolean, val reason: String)

    /** Whether a Constrained High profile can be used for this codec, with a readable reason. */
    fun constrainedHighDecision(
        profileLevels: List<ProfileLevel>,
        api: Int,
        needLevel: Int,
        encoder: Boolean,
        codecName: String?,
    ): Decision {
        /**
         * The missing-codec check comes first, then the encoder API gate; decoders skip the API
         * gate.
         */
        if (codecName == null) return Decision(false, "no H.264 ${if (encoder) "encoder" else "decoder"}")
        if (encoder && api < CHP_ENCODER_MIN_API) return Decision(false, "$codecName: API $api < $CHP_ENCODER_MIN_API")
        val parts = mutableListOf<String>()
        /**
         * The detail lists each declared maximum, for example "High≤5.1,ConstrainedHigh≤4.2", or
         * "no High" when none is declared.
         */
        maxLevel(profileLevels, 8)?.let { parts.add("High≤${levelName(it)}") }
        if (api >= 27) {
            maxLevel(profileLevels, 524288)
                ?.let { parts.add("ConstrainedHigh≤${levelName(it)}") }
        }
        val detail = parts.ifEmpty { listOf("no High") }.joinToString(",")
        /**
         * Example reason: "enc [High≤5.1], needs 4.2 → High"; when no profile qualifies, the arrow
         * part is left out and offer is false.
         */
        val chp = constrainedHighProfile(profileLevels, api, needLevel)
        return Decision(
            chp != null,
            "$codecName [$detail], needs ${levelName(needLevel)}" + (if (chp != null) " → ${profileName(chp)}" else ""),
        )
    }

    /**
     * Gates Constrained High for encoders, both here and in encoderPlans.
     */
    const val CHP_ENCODER_MIN_API = 29

    /** Rate-control policy: CBR > VBR > absent. */
    fun bitrateMode(cbrSupported: Boolean, vbrSupported: Boolean): Int? = when {
        // CBR wins whenever it is listed; VBR is used only without CBR; null means no bitrate-mode
        // key is set.
        cbrSupported -> BITRATE_MODE_CBR
        vbrSupported -> BITRATE_MODE_VBR
        else -> null
    }

    fun intraRefreshPeriod(enabled: Boolean, supported: Boolean, fps: Int, seconds: Double): Int? {
        // Returns null if the feature is disabled, if the encoder does not support it, or if fps
        // is not positive.
        if (!enabled || !supported || fps <= 0) return null
        // Example: 60 fps for 1.0 s gives 60 frames, while 5 fps gives 5, which is raised to 10.
        return max(MIN_INTRA_REFRESH_FRAMES, (fps * seconds).roundToInt())
    }

    /**
     * sdpProfile selects the branch in encoderPlans; only CONSTRAINED_HIGH with avc true takes the
     * High-family path.
     */
    data class EncoderRequest(
        val avc: Boolean,
        val sdpProfile: H264Profile?,     // profile of the negotiated SDP offer
        val width: Int,
        val height: Int,
        val fps: Int,
        val intraRefreshEnabled: Boolean,
        val intraRefreshSeconds: Double = 1.0,
    )

    data class EncoderCaps(
        val api: Int,
        val profileLevels: List<ProfileLevel>,
        val cbr: Boolean,
        val vbr: Boolean,
        val intraRefresh: Boolean,
    )

    /**
     * keys is the complete MediaFormat key set for one attempt; summary describes it for display.
     */
    data class Plan(val label: String, val keys: Map<String, Number>, val summary: String)

    /**
     * Ordered MediaFormat key sets to try. "full" adds the tuning keys (priority, low-latency, bitrate
     * mode, intra-refresh); later plans carry only profile/level and core keys.
     */
    fun encoderPlans(req: EncoderRequest, caps: EncoderCaps): List<Plan> {
        /**
         * The 60 fps fallback only feeds the level and intra-refresh calculations; the frame-rate
         * key is set only for a positive req.fps, and the summary then shows "libwebrtc".
         */
        val fps = if (req.fps > 0) req.fps else 60
        val reqLevel = requiredAvcLevel(req.width, req.height, fps)
        val notes = ArrayList<String>()
        val core = linkedMapOf<String, Number>()
        if (req.fps > 0) core[KEY_FRAME_RATE] = req.fps.toFloat()
        /**
         * max-bframes is added only from API 29, and the summary reports its absence as n/a.
         */
        if (caps.api >= 29) core[KEY_MAX_B_FRAMES] = 0
        core[KEY_LATENCY] = 1

        /**
         * Tuning keys go only into plans built with withTuning true, which is the first plan of
         * each branch.
         */
        val tuning = linkedMapOf<String, Number>(KEY_PRIORITY to 0)
        if (caps.api >= 30) tuning[KEY_LOW_LATENCY] = 1

        val mode = bitrateMode(caps.cbr, caps.vbr)
        if (mode != null) {
            tuning[KEY_BITRATE_MODE] = mode
            // The notes appear only in the summaries of tuning plans.
            notes.add("bitrate=" + if (mode == BITRATE_MODE_CBR) "CBR" else "VBR(no CBR)")
        } else {
            notes.add("bitrate=default(no CBR/VBR listed)")
        }

        val ir = intraRefreshPeriod(req.intraRefreshEnabled, caps.intraRefresh, fps, req.intraRefreshSeconds)
        if (ir != null) {
            tuning[KEY_INTRA_REFRESH_PERIOD] = ir
            notes.add("intra-refresh=${ir}f")
        } else {
            notes.add("intra-refresh=off" + (if (!req.intraRefreshEnabled) "(disabled)" else "(unsupported)"))
        }

        // Profile/level strategy: a Constrained High offer tries the encoder's High-family profile first,
        // then High, then Baseline; other offers use the Baseline profile without a level.
        val plans = mutableListOf<Plan>()
        /**
         * A non-AVC request has no safe profile, so its plans carry no profile or level keys.
         */
        val safeProfile: Int? = if (req.avc) baselineProfile(caps.profileLevels, caps.api) else null
        val safeLevel: Int? = safeProfile?.let {
            // The level is capped at the baseline profile's declared maximum; without a
            // declaration, the required level is used unchanged.
            maxLevel(caps.profileLevels, it)?.let { maxLvl -> minOf(reqLevel, maxLvl) } ?: reqLevel
        }

        /**
         * Non-Constrained-High offers get profile keys only; the level is left to the encoder.
         */
        if (!req.avc || req.sdpProfile != H264Profile.CONSTRAINED_HIGH) {
            plans.add(plan(core, tuning, reqLevel, notes, "full", profileKeys(safeProfile, null), true))
            plans.add(plan(core, tuning, reqLevel, notes, "essential", profileKeys(safeProfile, null), false))
        } else {
            // needLevel 0 accepts any declared level, because the level is capped separately
            // below.
            val chp = if (caps.api >= CHP_ENCODER_MIN_API) constrainedHighProfile(caps.profileLevels, caps.api, 0) else null
            if (chp != null) {
                // Example: required 4.2 with a declared maximum of 4.1 sends 4.1.
                val chpLevel = minOf(reqLevel, maxLevel(caps.profileLevels, chp) ?: reqLevel)
                plans.add(plan(core, tuning, reqLevel, notes, "full", profileKeys(chp, chpLevel), true))
                // The second plan drops tuning and uses plain High (8) when declared, otherwise
                // the same Constrained High profile.
                val hp = if (maxLevel(caps.profileLevels, 8) != null) 8 else chp
                val hpLevel = minOf(reqLevel, maxLevel(caps.profileLevels, hp) ?: reqLevel)
                plans.add(plan(core, tuning, reqLevel, notes, "essential", profileKeys(hp, hpLevel), false))
                // Baseline is added last, as a fallback, only when the encoder declares a baseline
                // profile.
                if (safeProfile != null) {
                    plans.add(plan(core, tuning, reqLevel, notes, "baseline", profileKeys(safeProfile, safeLevel), false))
                }
            } else {
                // A Constrained High offer on an encoder without a qualifying High profile falls
                // back to baseline, here with a capped level.
                plans.add(plan(core, tuning, reqLevel, notes, "full", profileKeys(safeProfile, safeLevel), true))
                plans.add(plan(core, tuning, reqLevel, notes, "essential", profileKeys(safeProfile, safeLevel), false))
            }
        }

        // Drop consecutive plans with identical keys.
        return plans.filterIndexed { i, p -> i == 0 || p.keys != plans[i - 1].keys }
    }

    /**
     * Null arguments simply leave their keys out.
     */
    private fun profileKeys(profile: Int?, level: Int?): Map<String, Int> {
        val m = linkedMapOf<String, Int>()
        profile?.let { m[KEY_PROFILE] = it }
        level?.let { m[KEY_LEVEL] = it }
        return m
    }

    private fun plan(
        core: Map<String, Number>,
        tuning: Map<String, Number>,
        reqLevel: Int,
        notes: List<String>,
        label: String,
        profileKeys: Map<String, Number>,
        withTuning: Boolean,
    ): Plan {
        // Insertion order is profile, core, then tuning; the three maps share no key, so nothing
        // is overwritten.
        val keys = linkedMapOf<String, Number>()
        keys.putAll(profileKeys)
        keys.putAll(core)
        if (withTuning) keys.putAll(tuning)
        val summary = buildString {
            // The summary is built from the final keys, so it reflects exactly what each plan
            // sets.
            append("profile=" + profileName(keys[KEY_PROFILE]?.toInt()))
            append(" level=" + levelName(keys[KEY_LEVEL]?.toInt()))
            append(" need=" + levelName(reqLevel))
            append(" bframes=" + if (keys.containsKey(KEY_MAX_B_FRAMES)) "0" else "n/a(API<29)")
            append(" fps=" + (keys[KEY_FRAME_RATE]?.toInt()?.toString() ?: "libwebrtc"))
            if (withTuning) notes.forEach { append(' ').append(it) }
        }
        return Plan(label, keys, summary)
    }

    private class Pattern(val idc: Int, mask: String, val profile: H264Profile) {
        /**
         * Bits are built most significant first; "x1xx0000" gives care 0b01001111 and value
         * 0b01000000.
         */
        private val care = mask.fold(0) { acc, c -> (acc shl 1) or if (c == 'x') 0 else 1 }
        private val value = mask.fold(0) { acc, c -> (acc shl 1) or if (c == '1') 1 else 0 }
        /**
         * Only the bits marked as cared-for must equal value; bits marked 'x' are ignored.
         */
        fun matches(idc: Int, iop: Int): Boolean = idc == this.idc && (iop and care) == value
    }
}
