/*
 * Shared log tag and VP8 codec name for both codec factories.
 */
package com.cybetro.remotedesk.webrtc

internal const val TAG = "RtcCodecs"

internal const val VP8 = "VP8"
