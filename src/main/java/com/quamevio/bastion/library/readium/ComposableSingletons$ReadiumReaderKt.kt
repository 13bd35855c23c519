/*
 * Keeps two text lambdas with a RowScope receiver, Cancel and Copy link, created once with the
 * object. The receiver limits them to row scopes such as button content.
 */
package com.quamevio.bastion.library.readium

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels used by the reader's link dialog.
object `ComposableSingletons$ReadiumReaderKt` {
    internal val `lambda$_1682872217`: @Composable RowScope.() -> Unit =
        {
            Text("Cancel")
        }

    internal val `lambda$_1412474530`: @Composable RowScope.() -> Unit =
        {
            Text("Copy link")
        }
}
