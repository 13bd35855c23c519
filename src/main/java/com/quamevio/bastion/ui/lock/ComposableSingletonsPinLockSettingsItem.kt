/*
 * Supplies fixed text labels for the PIN lock settings item. Two are plain labels, and three take
 * a RowScope receiver for button-style slots, two of which read "Cancel".
 */
package com.quamevio.bastion.ui.lock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsPinLockSettingsItem {
    internal val lambda1338566816: @Composable (() -> Unit) =
        { Text("Auto-Lock") }

    internal val lambda663103136: @Composable (() -> Unit) =
        { Text("Change PIN") }

    /**
     * The RowScope receiver lets this label and the two below drop straight into row-based button
     * content.
     */
    internal val lambda1273681721: @Composable (RowScope.() -> Unit) =
        { Text("Done") }

    internal val lambda510796944: @Composable (RowScope.() -> Unit) =
        { Text("Cancel") }

    internal val lambda1372708635: @Composable (RowScope.() -> Unit) =
        { Text("Cancel") }
}
