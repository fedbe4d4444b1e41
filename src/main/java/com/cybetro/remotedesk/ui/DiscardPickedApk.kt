package com.cybetro.remotedesk.ui

import androidx.compose.runtime.MutableState
import com.cybetro.remotedesk.auth.AdminApi

/** Discard the upload of the picked APK, if there is one. */
private suspend fun discardPickedApk(pickedApk: MutableState<AdminApi.PickedApk?>) {
    // With no picked APK, no call is made; the discard goes by the APK's version.
    pickedApk.value?.let { AdminApi.discardUpload(it.version) }
}
