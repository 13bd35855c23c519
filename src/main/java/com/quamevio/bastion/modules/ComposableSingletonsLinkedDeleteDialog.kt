/*
 * Holds three button labels for a dialog that deletes an item which has links: one keeps the
 * links, one cancels, and one removes the links too. Each label is built once, when the object is
 * first used, and every caller shares it after that.
 */
package com.quamevio.bastion.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$LinkedDeleteDialogKt` {
    internal val `lambda$-367104959`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -367104959, false
    ) @Composable { _: RowScope, ->
        Text("Delete, keep the links")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$837017102`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        837017102, false
    ) @Composable { _: RowScope, ->
        Text("Cancel")
    } as @Composable RowScope.() -> Unit

    /**
     * The error colour from the current theme marks this as the choice that removes the most.
     */
    internal val `lambda$467712451`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        467712451, false
    ) @Composable { _: RowScope, ->
        Text("Delete and remove the links", color = MaterialTheme.colorScheme.error)
    } as @Composable RowScope.() -> Unit
}
