/*
 * Holds three button labels for the tool launcher: open the module as a separate app, show the
 * module details, and close. Each is one composable lambda with a RowScope receiver, keyed by a
 * fixed integer and built once when the object is first used, so every caller shares the same
 * instance.
 */
package com.quamevio.bastion.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ToolLauncherKt` {
    internal val `lambda$-752372975`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -752372975, false
    ) @Composable { _: RowScope, ->
        Text("Open as a separate app")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$207259272`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        207259272, false
    ) @Composable { _: RowScope, ->
        Text("Module details")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-1537126730`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1537126730, false
    ) @Composable { _: RowScope, ->
        Text("Close")
    } as @Composable RowScope.() -> Unit
}
