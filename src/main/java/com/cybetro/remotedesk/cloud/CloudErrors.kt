/*
 * Turns a session error code into a user-facing sentence through a single when expression; any
 * code not listed falls through to else and comes back unchanged, so the default end() reason
 * "user_stop" is shown as "user_stop".
 */
package com.cybetro.remotedesk.cloud

/**
 * Plain-language mapping of cloud error codes, kept in one place.
 */
object CloudErrors {

    /** Human-readable message for an error [code]; echoes unknown codes verbatim. */
    fun describe(code: String?): String = when (code) {
        // A missing reason and an empty one both count as a plain ending; CloudSession.replay
        // passes endReason ?: "" when no reason was recorded, so a listener told about that ending
        // would see "Ended" here.
        null, "" -> "Ended"
        "offline" -> "Not connected to the server"
        "bad_password" -> "Wrong password"
        "locked" -> "Unattended access is locked for 15 minutes (too many wrong passwords)"
        "busy" -> "That device is in another session"
        "declined", "user_declined" -> "The other side declined"
        "unattended_off" -> "Unattended access is off on that device"
        "target_offline" -> "That device is offline"
        "target_not_approved" -> "That device isn't approved yet"
        "invalid_target" -> "That's this phone's own ID"
        "unknown_target" -> "No device with that ID"
        "rate_limited" -> "Too many attempts, wait a moment"
        "timeout" -> "No answer in time"
        "cancelled" -> "Cancelled"
        "admin" -> "Ended by the owner"
        "peer_disconnected" -> "The other device disconnected"
        "peer_ended" -> "The session was ended"
        "no_capture" -> "That device isn't sharing its screen right now"
        "no_session" -> "The session no longer exists"
        "already_in_session" -> "You're already in a session"
        "connection_lost" -> "Lost the connection to the server"
        "device_disabled" -> "A device was disabled by the owner"
        "weak_challenge" -> "The other device sent an unsafe password check"
        else -> code
    }
}
