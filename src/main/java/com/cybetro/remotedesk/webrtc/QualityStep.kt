/*
 * Immutable grouping of maxShort, maxFps and maxKbps limits; equality compares all three.
 */
package com.cybetro.remotedesk.webrtc

data class QualityStep(val maxShort: Int, val maxFps: Int, val maxKbps: Int)
