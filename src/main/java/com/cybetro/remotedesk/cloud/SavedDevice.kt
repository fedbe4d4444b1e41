/*
 * Holds a saved device's id, name and last-used time in milliseconds.
 */
package com.cybetro.remotedesk.cloud

data class SavedDevice(val id: String, val name: String, val lastUsedMs: Long)
