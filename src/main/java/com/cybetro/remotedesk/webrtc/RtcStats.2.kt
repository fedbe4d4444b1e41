package com.cybetro.remotedesk.webrtc

import org.webrtc.RTCStats

internal fun RTCStats.str(key: String): String? = members[key]?.toString()
/**
 * Null when the key is absent or holds a non-Number; integer counters come back as Double.
 */
internal fun RTCStats.num(key: String): Double? = (members[key] as? Number)?.toDouble()
internal fun RTCStats.bool(key: String): Boolean? = members[key] as? Boolean
