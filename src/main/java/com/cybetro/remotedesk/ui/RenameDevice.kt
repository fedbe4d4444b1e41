package com.cybetro.remotedesk.ui

import androidx.compose.runtime.MutableState
import com.cybetro.remotedesk.auth.AdminApi

internal suspend fun renameDevice(
    d: AdminApi.Device,
    name: MutableState<String>,
    renaming: MutableState<AdminApi.Device?>,
    refreshKey: MutableState<Int>
) {
    // Runs before clearing state, so a throw leaves the rename dialog open without refreshing.
    AdminApi.rename(d.id, name.value)
    renaming.value = null
    refreshKey.value++
}
