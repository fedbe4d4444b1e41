package com.cybetro.remotedesk.ui

import androidx.compose.runtime.MutableState
import com.cybetro.remotedesk.auth.AdminApi

/** Set a new password for a user. */
private suspend fun resetUserPassword(
    user: AdminApi.AdminUser,
    password: MutableState<String>,
    resettingUser: MutableState<AdminApi.AdminUser?>,
    userError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    AdminApi.resetUserPassword(user.id, password.value)
        .onSuccess {
            // Only success closes the dialog; on failure it stays open with userError set.
            resettingUser.value = null
        }.onFailure { userError.value = it.message }
    // Cleared whether the reset succeeded or failed.
    busy.value = false
}
