package com.cybetro.remotedesk.ui

import androidx.compose.runtime.MutableState
import com.cybetro.remotedesk.auth.AdminApi

internal suspend fun deleteDevice(
    d: AdminApi.Device,
    confirmDelete: MutableState<AdminApi.Device?>,
    refreshKey: MutableState<Int>
) {
    // If deletion throws, the confirmation stays set and no refresh happens.
    AdminApi.delete(d.id)
    confirmDelete.value = null
    refreshKey.value++
}
