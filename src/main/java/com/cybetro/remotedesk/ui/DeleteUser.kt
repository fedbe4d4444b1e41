package com.cybetro.remotedesk.ui

import androidx.compose.runtime.MutableState
import com.cybetro.remotedesk.auth.AdminApi

/** Delete a user, close the confirmation and refresh the list. */
private suspend fun deleteUser(
    user: AdminApi.AdminUser,
    confirmDeleteUser: MutableState<AdminApi.AdminUser?>,
    refreshKey: MutableState<Int>,
) {
    AdminApi.deleteUser(user.id)
    confirmDeleteUser.value = null
    // Incrementing refreshKey is the refresh signal, so the list reloads after each delete.
    refreshKey.value++
}
