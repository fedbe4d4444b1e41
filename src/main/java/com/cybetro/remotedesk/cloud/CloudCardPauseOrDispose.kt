package com.cybetro.remotedesk.cloud

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * The pause-or-dispose result of a resume effect that has nothing to undo.
 */
internal class CloudCardPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {

    override fun runPauseOrOnDisposeEffect() {
        // nothing to release on pause or dispose
    }
}
