package com.cybetro.remotedesk.cloud

/** A device's standing with the server, with the string used on the wire. */
enum class DeviceStatus(val wire: String) {
    APPROVED("approved"),
    /** Registered without an account: waits for an admin. */
    PENDING("pending"),
    DISABLED("disabled"),
    ;

    companion object {
        /** null for a missing or unknown wire string. */
        fun of(s: String?): DeviceStatus? = entries.firstOrNull { it.wire == s }
    }
}
