/*
 * Declares three fixed identifiers, with ordinals following declaration order: CONNECT, DEVICE,
 * PROFILE.
 */
package com.cybetro.remotedesk.ui.theme

enum class HomeTab { CONNECT, DEVICE, PROFILE }
