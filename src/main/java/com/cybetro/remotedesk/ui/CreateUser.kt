package com.cybetro.remotedesk.ui

import androidx.compose.runtime.MutableState
import com.cybetro.remotedesk.auth.AdminApi

/** Create a new operator. Surfaces server errors inline. */
private suspend fun createUser(
    username: MutableState<String>,
    password: MutableState<String>,
    showCreateUser: MutableState<Boolean>,
    refreshKey: MutableState<Int>,
    userError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Only the username is trimmed; the password is sent exactly as typed.
    AdminApi.createUser(username.value.trim(), password.value)
        .onSuccess {
            showCreateUser.value = false
            refreshKey.value++
        }.onFailure { userError.value = it.message }
    // Cleared after success and failure alike, so the form re-enables either way.
    busy.value = false
}
