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
internal object `ComposableSingletons$AdminScreenKt` {
    /**
     * None of these lambdas capture state, so each is built once and reused across recompositions.
     * The RowScope receiver fits button content slots, where children are laid out in a row.
     */
    internal val `lambda$-230559234`: @Composable RowScope.() -> Unit = {
        Text("Rename")
    }

    /**
     * contentDescription is null because the Text beside it already labels the button. The end
     * padding keeps the icon off the label.
     */
    internal val `lambda$-787665447`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.UploadFile, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
        Text("Choose APK file")
    }

    /**
     * Lambdas without a receiver fit title, text and label slots, which supply no scope.
     */
    internal val `lambda$222740550`: @Composable () -> Unit = {
        Text("What's new (optional)")
    }

    /**
     * A 6.dp gap here, against 8.dp on the upload button; change both if they should match.
     */
    internal val `lambda$1388112895`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
        Text("Resume")
    }

    /**
     * Several vals render the same text, but each is a separate object, so editing one leaves the
     * others unchanged.
     */
    internal val `lambda$-1219868739`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-1301835695`: @Composable RowScope.() -> Unit = {
        Text("Publish")
    }

    internal val `lambda$-314435313`: @Composable RowScope.() -> Unit = {
        Text("Choose another")
    }

    internal val `lambda$-1941628331`: @Composable RowScope.() -> Unit = {
        Text("Create\u2026")
    }

    internal val `lambda$-1479260794`: @Composable RowScope.() -> Unit = {
        Text("Reset password")
    }

    internal val `lambda$182731074`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val `lambda$-357698432`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$7018523`: @Composable () -> Unit = {
        Text("Rename device")
    }

    /**
     * The error color marks Delete as the destructive choice, unlike the plain Cancel next to it.
     */
    internal val `lambda$-2096715541`: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-1758427991`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1011358563`: @Composable () -> Unit = {
        Text("This removes the device permanently. It would need to register again (with a new ID) to come back.")
    }

    internal val `lambda$1438144889`: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-959842949`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-995805695`: @Composable () -> Unit = {
        Text("Removes this APK from the server. Devices already on this version are unaffected.")
    }

    internal val `lambda$802230104`: @Composable RowScope.() -> Unit = {
        Text("Publish")
    }

    internal val `lambda$1833271002`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-770776957`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-1365342584`: @Composable () -> Unit = {
        Text("Create a login")
    }

    internal val `lambda$-1787547495`: @Composable () -> Unit = {
        Text("Username")
    }

    internal val `lambda$-405044208`: @Composable () -> Unit = {
        Text("Password")
    }

    internal val `lambda$1613073095`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1061037149`: @Composable () -> Unit = {
        Text("New password")
    }

    internal val `lambda$1867881508`: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-495960154`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-696420692`: @Composable () -> Unit = {
        Text("Removes this login. Their devices keep working but are no longer linked to an account.")
    }

    /**
     * Shown in the error color because confirming discards data already sent.
     */
    internal val `lambda$-1572667808`: @Composable RowScope.() -> Unit = {
        Text("Cancel upload", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1415157090`: @Composable RowScope.() -> Unit = {
        Text("Keep it")
    }

    internal val `lambda$820591463`: @Composable () -> Unit = {
        Text("Cancel this upload?")
    }

    internal val `lambda$-1980463384`: @Composable () -> Unit = {
        Text("What was already sent is thrown away.")
    }
}
