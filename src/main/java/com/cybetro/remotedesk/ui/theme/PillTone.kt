/*
 * Declares four fixed tone values, with ordinals in order: Good, Bad, Warn, Neutral.
 */
package com.cybetro.remotedesk.ui.theme

enum class PillTone { Good, Bad, Warn, Neutral }
