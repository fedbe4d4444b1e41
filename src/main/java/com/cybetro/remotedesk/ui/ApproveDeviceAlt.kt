package com.cybetro.remotedesk.ui

import androidx.compose.runtime.MutableState
import com.cybetro.remotedesk.auth.AdminApi

/**
 * Approve a device by id, then bump refreshKey so the list reloads.
 */
private suspend fun approveDeviceAlt(device: AdminApi.Device, refreshKey: MutableState<Int>) {
    AdminApi.approve(device.id)
    refreshKey.value++
}
