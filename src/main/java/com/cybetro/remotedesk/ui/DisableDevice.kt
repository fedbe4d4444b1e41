package com.cybetro.remotedesk.ui

import androidx.compose.runtime.MutableState
import com.cybetro.remotedesk.auth.AdminApi

/** Disable a device and refresh the list. */
private suspend fun disableDevice(device: AdminApi.Device, refreshKey: MutableState<Int>) {
    AdminApi.disable(device.id)
    // Bumped only after the disable call returns, so the reload comes after it.
    refreshKey.value++
}
