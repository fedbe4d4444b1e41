package com.cybetro.remotedesk.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is a composable with no captured state, created once and held here, so every caller
 * gets the same instance on each recomposition and the argument never appears changed.
 */
object `ComposableSingletons$CloudUiKt` {
    /**
     * Values typed RowScope.() -> Unit fit Row-based content slots such as material3 button
     * bodies; the plain () -> Unit ones fit slots without a receiver, such as labels and titles.
     */
    internal val `lambda$1758613047`: @Composable RowScope.() -> Unit =
        { Text(text = "Accept") }

    internal val `lambda$_882933459`: @Composable RowScope.() -> Unit =
        { Text(text = "Allow background running") }

    internal val `lambda$_1668931349`: @Composable RowScope.() -> Unit =
        { Text(text = "Allow indicator") }

    internal val `lambda$_1034362549`: @Composable () -> Unit =
        { Text(text = "Allow remote control?") }

    /**
     * Draws nothing; it fills a slot that takes content but should show none.
     */
    internal val `lambda$2035809292`: @Composable () -> Unit = {}

    internal val `lambda$314191864`: @Composable () -> Unit =
        { Text(text = "Password") }

    internal val `lambda$128414105`: @Composable RowScope.() -> Unit =
        { Text(text = "Change password") }

    internal val `lambda$_1471411172`: @Composable () -> Unit =
        { Text(text = "Phone name, e.g. \"Alex's Pixel\"") }

    internal val `lambda$2130277081`: @Composable () -> Unit =
        { Text(text = "Phone name") }

    internal val `lambda$_650824665`: @Composable RowScope.() -> Unit =
        { Text(text = "Connect") }

    internal val `lambda$_183963370`: @Composable RowScope.() -> Unit =
        { Text(text = "Save") }

    /**
     * "Save", "Cancel" and "Connect" each appear more than once as separate instances, so editing
     * one label leaves the others unchanged.
     */
    internal val `lambda$_424032101`: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val `lambda$_1822131870`: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val `lambda$793213217`: @Composable RowScope.() -> Unit =
        { Text(text = "Open auto-start settings") }

    internal val `lambda$4632697`: @Composable RowScope.() -> Unit =
        { Text(text = "Open app settings") }

    internal val `lambda$889826872`: @Composable () -> Unit =
        { Text(text = "Partner ID") }

    internal val `lambda$_1364083450`: @Composable RowScope.() -> Unit =
        { Text(text = "Decline") }

    internal val `lambda$289813423`: @Composable () -> Unit =
        { Text(text = "Repeat") }

    internal val `lambda$_1981118425`: @Composable () -> Unit =
        { Text(text = "Unattended password") }

    internal val `lambda$_1532225008`: @Composable () -> Unit =
        { Text(text = "Unattended connection") }

    internal val `lambda$393803256`: @Composable () -> Unit =
        { Text(text = "Server override (empty = default)") }

    internal val `lambda$_1090199487`: @Composable RowScope.() -> Unit =
        { Text(text = "Retry now") }

    internal val `lambda$731335443`: @Composable RowScope.() -> Unit =
        { Text(text = "Save") }

    internal val `lambda$1795016715`: @Composable RowScope.() -> Unit =
        { Text(text = "Refuse") }

    internal val `lambda$665593563`: @Composable RowScope.() -> Unit =
        { Text(text = "Save") }

    internal val `lambda$_844829622`: @Composable RowScope.() -> Unit =
        { Text(text = "Connect") }

    internal val `lambda$1842055942`: @Composable RowScope.() -> Unit =
        { Text(text = "Get my ID") }
}
