package com.cybetro.remotedesk.ui

/**
 * Each label holds display text, kept apart from the constant name.
 */
private enum class AdminSection(val label: String) { DEVICES("Devices"), USERS("Users"), RELEASES("Releases"), AUDIT("Audit log") }
