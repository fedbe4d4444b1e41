package com.cybetro.remotedesk.ui.theme

/**
 * Theme mode — the app's light/dark choice.
 */
enum class ThemeMode { LIGHT, DARK }
