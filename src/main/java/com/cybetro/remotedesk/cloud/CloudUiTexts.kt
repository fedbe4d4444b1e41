package com.cybetro.remotedesk.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is a composable with no captured state, created once and held here, so every caller
 * gets the same instance on each recomposition and the argument never appears changed.
 */
object CloudUiTexts {
    /**
     * Values typed RowScope.() -> Unit fit Row-based content slots such as material3 button
     * bodies; the plain () -> Unit ones fit slots without a receiver, such as labels and titles.
     */
    internal val AcceptText: @Composable RowScope.() -> Unit =
        { Text(text = "Accept") }

    internal val AllowBackgroundText: @Composable RowScope.() -> Unit =
        { Text(text = "Allow background running") }

    internal val AllowIndicatorText: @Composable RowScope.() -> Unit =
        { Text(text = "Allow indicator") }

    internal val AllowRemoteControlTitle: @Composable () -> Unit =
        { Text(text = "Allow remote control?") }

    /**
     * Draws nothing; it fills a slot that takes content but should show none.
     */
    internal val NoContent: @Composable () -> Unit = {}

    internal val PasswordLabel: @Composable () -> Unit =
        { Text(text = "Password") }

    internal val ChangePasswordText: @Composable RowScope.() -> Unit =
        { Text(text = "Change password") }

    internal val PhoneNameHint: @Composable () -> Unit =
        { Text(text = "Phone name, e.g. \"Alex's Pixel\"") }

    internal val PhoneNameLabel: @Composable () -> Unit =
        { Text(text = "Phone name") }

    internal val ConnectText: @Composable RowScope.() -> Unit =
        { Text(text = "Connect") }

    internal val SaveNameText: @Composable RowScope.() -> Unit =
        { Text(text = "Save") }

    /**
     * "Save", "Cancel" and "Connect" each appear more than once as separate instances, so editing
     * one label leaves the others unchanged.
     */
    internal val CancelRequestText: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val CancelPasswordText: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val OpenAutostartText: @Composable RowScope.() -> Unit =
        { Text(text = "Open auto-start settings") }

    internal val OpenAppSettingsText: @Composable RowScope.() -> Unit =
        { Text(text = "Open app settings") }

    internal val PartnerIdLabel: @Composable () -> Unit =
        { Text(text = "Partner ID") }

    internal val DeclineText: @Composable RowScope.() -> Unit =
        { Text(text = "Decline") }

    internal val RepeatLabel: @Composable () -> Unit =
        { Text(text = "Repeat") }

    internal val UnattendedPasswordLabel: @Composable () -> Unit =
        { Text(text = "Unattended password") }

    internal val UnattendedConnectionLabel: @Composable () -> Unit =
        { Text(text = "Unattended connection") }

    internal val ServerOverrideLabel: @Composable () -> Unit =
        { Text(text = "Server override (empty = default)") }

    internal val RetryNowText: @Composable RowScope.() -> Unit =
        { Text(text = "Retry now") }

    internal val SavePasswordText: @Composable RowScope.() -> Unit =
        { Text(text = "Save") }

    internal val RefuseText: @Composable RowScope.() -> Unit =
        { Text(text = "Refuse") }

    internal val SaveOverrideText: @Composable RowScope.() -> Unit =
        { Text(text = "Save") }

    internal val ConnectWithPasswordText: @Composable RowScope.() -> Unit =
        { Text(text = "Connect") }

    internal val GetMyIdText: @Composable RowScope.() -> Unit =
        { Text(text = "Get my ID") }
}
