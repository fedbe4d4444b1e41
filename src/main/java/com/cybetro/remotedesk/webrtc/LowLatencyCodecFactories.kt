package com.cybetro.remotedesk.webrtc

/**
 * The same tag the encoder and decoder factories log under.
 */
private const val TAG = "RtcCodecs"

private const val VP8 = "VP8"
