package com.cybetro.remotedesk.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** One full set of color tokens for a dark or light theme. */
data class RdPalette(
    val isDark: Boolean,
    val bg: Color,
    val bgTop: Color,
    val card: Color,
    val cardAlt: Color,
    val pressed: Color,
    val border: Color,
    val borderStrong: Color,
    val text: Color,
    val textDim: Color,
    val textFaint: Color,
    val gold: Color,
    val goldDeep: Color,
    val onGold: Color,
    val green: Color,
    val greenDeep: Color,
    val amber: Color,
    val red: Color,
    val redDeep: Color,
    val blue: Color,
    val successBg: Color,
    val dangerBg: Color,
    val noticeBg: Color,
) {
    /** Vertical gradient from [bgTop] down into [bg]. */
    val backdrop: Brush
        get() = Brush.verticalGradient(listOf(bgTop, bg, bg))
}
