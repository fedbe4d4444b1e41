package com.cybetro.remotedesk.ui

import androidx.compose.runtime.MutableState
import com.cybetro.remotedesk.auth.AdminApi

internal suspend fun deleteRelease(
    r: AdminApi.Release,
    confirmDeleteRelease: MutableState<AdminApi.Release?>,
    refreshKey: MutableState<Int>
) {
    // Deleted by version; a throw here keeps the confirmation open, unrefreshed.
    AdminApi.deleteRelease(r.version)
    confirmDeleteRelease.value = null
    refreshKey.value++
}
