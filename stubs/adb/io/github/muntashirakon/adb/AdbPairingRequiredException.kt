// Stands in for libadb-android's io.github.muntashirakon.adb.AdbPairingRequiredException.
package io.github.muntashirakon.adb

/** The device does not know our key: pair first. */
class AdbPairingRequiredException(message: String) : Exception(message)
