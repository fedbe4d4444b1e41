/*
 * Holds the fixed labels, icons and dialog texts for the admin screen as composable lambda values.
 * Each is built once, when the object is first used, so callers pass the same instance every time.
 * The values with a RowScope receiver fill row-shaped content slots such as button bodies. The
 * plain no-argument values fill title, text and label slots. No state is shared, and no order of
 * use is needed.
 */
package com.cybetro.remotedesk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas (button contents, dialog titles and texts) used by AdminScreen.
internal object AdminScreenTexts {
    internal val RenameText: @Composable RowScope.() -> Unit = {
        Text("Rename")
    }

    /**
     * The icon has a null content description, so screen readers announce only the text. The 8 dp
     * end padding keeps the icon apart from the label in the row.
     */
    internal val ChooseApkText: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.UploadFile, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
        Text("Choose APK file")
    }

    /**
     * This has no RowScope receiver, so it fits a field's label slot rather than a button body.
     */
    internal val NotesLabel: @Composable () -> Unit = {
        Text("What's new (optional)")
    }

    /**
     * The spacing here is 6 dp, not the 8 dp used for the APK button, so the two icon gaps differ.
     */
    internal val ResumeText: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
        Text("Resume")
    }

    /**
     * Several Cancel values draw the same text but are separate lambdas, so editing one leaves the
     * others as they are.
     */
    internal val CancelUploadText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val PublishText: @Composable RowScope.() -> Unit = {
        Text("Publish")
    }

    internal val ChooseAnotherText: @Composable RowScope.() -> Unit = {
        Text("Choose another")
    }

    /**
     * The escape renders as a single ellipsis character after the word.
     */
    internal val CreateUserText: @Composable RowScope.() -> Unit = {
        Text("Create\u2026")
    }

    internal val ResetPasswordText: @Composable RowScope.() -> Unit = {
        Text("Reset password")
    }

    internal val SaveNameText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val CancelRenameText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val RenameDeviceTitle: @Composable () -> Unit = {
        Text("Rename device")
    }

    /**
     * The error color is read from the current theme each time this composes, so it follows theme
     * changes.
     */
    internal val DeleteDeviceText: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val CancelDeleteDeviceText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * This text is the body of the delete-device confirmation. RenameDeviceTitle above is the only
     * device title defined here.
     */
    internal val DeleteDeviceMessage: @Composable () -> Unit = {
        Text("This removes the device permanently. It would need to register again (with a new ID) to come back.")
    }

    internal val DeleteReleaseText: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val CancelDeleteReleaseText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val DeleteReleaseMessage: @Composable () -> Unit = {
        Text("Removes this APK from the server. Devices already on this version are unaffected.")
    }

    internal val ConfirmPublishText: @Composable RowScope.() -> Unit = {
        Text("Publish")
    }

    internal val CancelPublishText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val CancelCreateUserText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val CreateLoginTitle: @Composable () -> Unit = {
        Text("Create a login")
    }

    internal val UsernameLabel: @Composable () -> Unit = {
        Text("Username")
    }

    internal val PasswordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    internal val CancelResetText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val NewPasswordLabel: @Composable () -> Unit = {
        Text("New password")
    }

    internal val DeleteUserText: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val CancelDeleteUserText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val DeleteUserMessage: @Composable () -> Unit = {
        Text("Removes this login. Their devices keep working but are no longer linked to an account.")
    }

    /**
     * This is the destructive choice in the cancel-upload dialog, so it uses the error color like
     * the Delete labels. KeepUploadText is the choice that dismisses it.
     */
    internal val ConfirmCancelUploadText: @Composable RowScope.() -> Unit = {
        Text("Cancel upload", color = MaterialTheme.colorScheme.error)
    }

    internal val KeepUploadText: @Composable RowScope.() -> Unit = {
        Text("Keep it")
    }

    internal val CancelUploadTitle: @Composable () -> Unit = {
        Text("Cancel this upload?")
    }

    /**
     * This is the body that goes with CancelUploadTitle.
     */
    internal val CancelUploadMessage: @Composable () -> Unit = {
        Text("What was already sent is thrown away.")
    }
}
