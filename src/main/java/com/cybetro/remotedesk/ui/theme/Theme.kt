/*
 * Picks one of two fixed palettes from ThemeController.mode and uses it two ways: as the RdPalette
 * in LocalRdPalette, and as a Material 3 color scheme built from the same palette fields. After
 * each composition, AppTheme also sets the contrast of the system bar icons from the same mode. It
 * then places the content inside a full-size Surface. Both palettes pass their colors by position,
 * so each must follow RdPalette's constructor order exactly.
 */
package com.cybetro.remotedesk.ui.theme

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Palette values passed positionally in RdPalette's constructor order.
val DarkPalette = RdPalette(
    true,
    Color(0xFF060D1A), Color(0xFF0B1F3A), Color(0xFF0F1D35), Color(0xFF16284A),
    Color(0xFF1B3058), Color(0x14FFFFFF), Color(0x29FFFFFF), Color(0xFFF3F6FB),
    Color(0xFFAEB9CF), Color(0xFF6E7A92), Color(0xFFFFC83D), Color(0xFFF59E0B),
    Color(0xFF0B1F3A), Color(0xFF22C55E), Color(0xFF15803D), Color(0xFFF59E0B),
    Color(0xFFF87171), Color(0xFFB91C1C), Color(0xFF3B82F6), Color(0x2422C55E),
    Color(0x24F87171), Color(0x24F59E0B),
)

/**
 * This holds the same 22 colors in the same slot order as DarkPalette; the leading boolean is true
 * for DarkPalette and false here.
 */
val LightPalette = RdPalette(
    false,
    Color(0xFFF3F6FB), Color(0xFFDCE6F5), Color(0xFFFFFFFF), Color(0xFFEAF0F8),
    Color(0xFFDFE7F2), Color(0x170B1F3A), Color(0x2E0B1F3A), Color(0xFF0B1F3A),
    Color(0xFF4A5A75), Color(0xFF8793A8), Color(0xFFD99A00), Color(0xFFB45309),
    Color.White, Color(0xFF16A34A), Color(0xFF166534), Color(0xFFD97706),
    Color(0xFFDC2626), Color(0xFF991B1B), Color(0xFF2563EB), Color(0x1E16A34A),
    Color(0x1ADC2626), Color(0x1ED97706),
)

/**
 * As a static local, providing a new palette recomposes the whole provided subtree instead of
 * tracking single reads; code outside any provider gets DarkPalette.
 */
val LocalRdPalette: ProvidableCompositionLocal<RdPalette> = staticCompositionLocalOf { DarkPalette }

/**
 * High-tech theme wrapper. Swaps the whole luxe-gold palette between dark +
 * light modes based on [ThemeController]. All UI within the subtree reads
 * colors from [LocalRdPalette] and updates automatically when the mode
 * flips. Status bar + nav bar icons adapt too.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Any mode other than DARK, here only LIGHT, selects the light palette and the light scheme.
    val isDark = ThemeController.mode == ThemeMode.DARK
    val p = if (isDark) DarkPalette else LightPalette

    val scheme = if (isDark) {
        // Both branches map the same palette fields and differ only in the builder, whose own
        // defaults fill the roles not set here, such as tertiary.
        darkColorScheme(
            primary = p.gold, onPrimary = p.onGold,
            secondary = p.blue, onSecondary = Color.White,
            background = p.bg, onBackground = p.text,
            surface = p.card, onSurface = p.text,
            surfaceVariant = p.cardAlt, onSurfaceVariant = p.textDim,
            error = p.red, onError = Color.White,
            outline = p.border, outlineVariant = p.border,
        )
    } else {
        lightColorScheme(
            primary = p.gold, onPrimary = p.onGold,
            secondary = p.blue, onSecondary = Color.White,
            background = p.bg, onBackground = p.text,
            surface = p.card, onSurface = p.text,
            surfaceVariant = p.cardAlt, onSurfaceVariant = p.textDim,
            error = p.red, onError = Color.White,
            outline = p.border, outlineVariant = p.border,
        )
    }

    val view = LocalView.current
    // This runs after every successful composition, so the bar icons follow the current mode.
    SideEffect {
        // When the view's context is not an Activity, there is no window to style, so the step is
        // skipped.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).apply {
            // Dark-content (dark icons) when showing a light status bar.
            isAppearanceLightStatusBars = !isDark
            isAppearanceLightNavigationBars = !isDark
        }
    }

    // The palette is provided outside MaterialTheme, so content and Material components see the
    // same p.
    CompositionLocalProvider(LocalRdPalette provides p) {
        MaterialTheme(colorScheme = scheme) {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .background(p.backdrop)
            ) { content() }
        }
    }
}
