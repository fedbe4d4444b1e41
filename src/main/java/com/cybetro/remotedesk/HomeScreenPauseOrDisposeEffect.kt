package com.cybetro.remotedesk

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Result handed back from a lifecycle resume/pause effect block; its pause and dispose step does
 * nothing.
 */
class HomeScreenPauseOrDisposeEffect(
    val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo when the home screen pauses or leaves composition.
    }
}
