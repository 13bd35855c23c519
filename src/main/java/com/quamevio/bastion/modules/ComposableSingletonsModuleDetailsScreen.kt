/*
 * Supplies the texts for two confirmations on the module details screen: forgetting the module and
 * removing its remembered key. Each confirming action has a matching Cancel label. The two
 * destructive confirmations, "Forget" and "Remove the key", use the theme's error colour, while
 * "Forget this module" and "Remove the remembered key" keep the default colour. Every field is one
 * shared composable lambda that is built once, with the object.
 */
package com.quamevio.bastion.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ModuleDetailsScreenKt` {
    internal val `lambda$-1856443909`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1856443909, false
    ) @Composable { _: RowScope, ->
        Text("Forget this module")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$138329514`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        138329514, false
    ) @Composable { _: RowScope, ->
        Text("Cancel")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$1755769964`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1755769964, false
    ) @Composable { _: RowScope, ->
        Text("Forget", color = MaterialTheme.colorScheme.error)
    } as @Composable RowScope.() -> Unit

    internal val `lambda$1814990701`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1814990701, false
    ) @Composable { _: RowScope, ->
        Text("Remove the key", color = MaterialTheme.colorScheme.error)
    } as @Composable RowScope.() -> Unit

    /**
     * This lambda takes no RowScope receiver, so it suits a plain slot such as a dialog title
     * rather than button content.
     */
    internal val `lambda$132271942`: @Composable () -> Unit = composableLambdaInstance(
        132271942, false
    ) @Composable {
        Text("Remove the remembered key?")
    } as @Composable () -> Unit

    internal val `lambda$197550251`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        197550251, false
    ) @Composable { _: RowScope, ->
        Text("Cancel")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$1814505338`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1814505338, false
    ) @Composable { _: RowScope, ->
        Text("Remove the remembered key")
    } as @Composable RowScope.() -> Unit
}
