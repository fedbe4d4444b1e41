package com.cybetro.remotedesk.ui

/**
 * Private to this file, so only code in Mode.kt can use these two states.
 */
private enum class Mode { LOGIN, REGISTER }
