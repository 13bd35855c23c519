/*
 * Holds fixed composable lambdas, each drawing one text label inside a row scope, such as a
 * button's content. Every label is a field of a single object, so the same lambda instance is
 * shared by all callers. Labels that set a color read the theme's primary color each time they
 * compose.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$StorageUsageSettingsKt` {
    /**
     * No color is given, so the text takes the color supplied by its surroundings.
     */
    internal val `lambda$-980175708`: @Composable RowScope.() -> Unit =
        {
            Text(
                "Scan linked folders",
            )
        }
    internal val `lambda$-1142305610`: @Composable RowScope.() -> Unit =
        {
            Text(
                "Done",
                color = MaterialTheme.colorScheme.primary,
            )
        }
    internal val `lambda$1363822797`: @Composable RowScope.() -> Unit =
        {
            Text(
                "Cancel",
                color = MaterialTheme.colorScheme.primary,
            )
        }
    /**
     * Same content as the other "Done" label, but kept as a separate instance.
     */
    internal val `lambda$599482739`: @Composable RowScope.() -> Unit =
        {
            Text(
                "Done",
                color = MaterialTheme.colorScheme.primary,
            )
        }
    internal val `lambda$1526237492`: @Composable RowScope.() -> Unit =
        {
            Text(
                "Retry",
                color = MaterialTheme.colorScheme.primary,
            )
        }
}
