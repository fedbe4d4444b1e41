package com.cybetro.remotedesk.cloud

/**
 * Device IDs: nine digits, the first not zero, e.g. `482913075`, shown as `482 913 075`. Users may
 * type them with spaces or dashes.
 */
object DeviceIds {
    private val VALID = Regex("[1-9][0-9]{8}")

    fun isValid(id: String?): Boolean = id != null && VALID.matches(id)

    /** Drops the spaces and dashes a user may type: "482 913-075" gives "482913075". */
    fun normalize(id: String): String = id.filterNot { it.isWhitespace() || it == '-' }

    /** Groups of three for display; anything not a valid ID is shown as it is. */
    fun format(id: String): String = if (isValid(id)) id.chunked(3).joinToString(" ") else id
}
