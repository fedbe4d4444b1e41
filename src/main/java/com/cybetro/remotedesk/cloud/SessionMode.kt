package com.cybetro.remotedesk.cloud

/** How a host accepts clients, with the string used on the wire. */
enum class SessionMode(val wire: String) {
    /**
     * Also the result of of() for null, empty or unrecognised wire strings.
     */
    ATTENDED("attended"),

    UNATTENDED("unattended"),
    ;

    companion object {
        /** Anything other than the unattended wire value maps to [ATTENDED]. */
        fun of(s: String?) = if (s == UNATTENDED.wire) UNATTENDED else ATTENDED
    }
}
