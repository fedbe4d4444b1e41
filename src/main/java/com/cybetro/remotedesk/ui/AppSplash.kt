/*
 * Draws a full-screen splash: a centered gradient tile with a monitor icon and the app title, plus
 * a credit block pinned to the bottom edge. Every color comes from the palette read through
 * LocalRdPalette, so the splash follows whichever palette the surrounding theme provides. One
 * animated alpha value drives both columns, so the mark and the credit fade in together. It takes
 * no parameters and exposes no callback, so callers decide when to show and remove it.
 */
package com.cybetro.remotedesk.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cybetro.remotedesk.ui.theme.LocalRdPalette

/**
 * Lightweight native splash: RemoteDesk mark plus a "POWERED BY" credit line.
 * No assets, no images.
 */
@Composable
fun AppSplash() {
    val p = LocalRdPalette.current
    // The target turns to 1 after the first frame, so the mark fades in from 0.
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, this effect runs only when the composable enters the composition, not on
    // recomposition, so the fade plays once per appearance.
    LaunchedEffect(Unit) { shown = true }
    // The fade moves from 0 to 1 over 450 ms with the tween's default easing. The label only names
    // the animation in tooling.
    val fade by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(durationMillis = 450),
        label = "splash-fade",
    )

    // The Box centers its children by default, and the credit column overrides this with its own
    // bottom alignment.
    Box(modifier = Modifier.fillMaxSize().background(p.bgTop), contentAlignment = Alignment.Center) {
        // Alpha is set inside the graphicsLayer lambda, so each animation frame only changes
        // drawing, without new measuring or layout.
        Column(
            modifier = Modifier.graphicsLayer { alpha = fade },
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Mark
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .background(
                        brush = Brush.linearGradient(listOf(p.gold, p.goldDeep)),
                        shape = RoundedCornerShape(28.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A null description keeps screen readers off the icon, and the title below
                // carries the name. A 52dp icon in the 96dp tile leaves 22dp on each side.
                Icon(Icons.Default.Monitor, contentDescription = null, tint = p.onGold, modifier = Modifier.size(52.dp))
            }
            Text("RemoteDesk", color = p.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        }

        // "POWERED BY" — bottom reference
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp).graphicsLayer { alpha = fade },
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "POWERED BY",
                color = p.textFaint,
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.5.sp),
            )
            Text("Acme Software Works", color = p.gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // This 6dp top padding adds to the column's 2dp spacing, which puts 8dp above this
            // line.
            Text("v0.2.0", color = p.textFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
