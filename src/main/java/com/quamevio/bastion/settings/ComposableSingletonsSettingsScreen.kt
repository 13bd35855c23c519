/*
 * Holds two fixed primary-coloured text lambdas for a settings screen; their RowScope receiver
 * limits them to Row-style slots such as button content.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$SettingsScreenKt` {
    internal val `lambda$_1084566647`: @Composable RowScope.() -> Unit = {
        Text(
            text = "+ New Profile",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * A hard-coded 12 sp still follows the user's font scale but ignores the theme's typography.
     */
    internal val `lambda$_770313054`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Activate",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
        )
    }
}
