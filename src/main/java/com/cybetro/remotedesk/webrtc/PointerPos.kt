/*
 * Holds a pointer index with its x and y coordinates as floats.
 */
package com.cybetro.remotedesk.webrtc

data class PointerPos(val pointer: Int, val x: Float, val y: Float)
