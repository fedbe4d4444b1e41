package com.cybetro.remotedesk

import androidx.compose.runtime.Composable
import com.cybetro.remotedesk.ui.SetupGuide

/** The Setup sub-screen opened from the Device tab: the guided permission flow for this phone. */
@Composable
fun EnrollScreen() {
    SetupGuide()
}
