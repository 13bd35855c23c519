/*
 * Supplies shared composable content for a bridge activity: a full-screen loading spinner and five
 * button labels for accept, allow and close prompts. Each field wraps its lambda with
 * composableLambdaInstance under a fixed integer key, so one instance is reused across
 * compositions instead of a new lambda being made on each call. The labels take a RowScope
 * receiver, which fits slots such as button content that lay their children out in a row.
 */
package com.quamevio.bastion.modules

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal object `ComposableSingletons$ModuleBridgeActivityKt` {
    internal val `lambda$-1576259246`: @Composable () -> Unit = composableLambdaInstance(
        -1576259246, false
    ) @Composable {
        // The Box fills the space its slot gives it and centres its only child, so the spinner
        // sits in the middle of that space; its colour is the theme's primary colour, read at
        // composition time.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
            content = { CircularProgressIndicator(color = MaterialTheme.colorScheme.primary) }
        )
    } as @Composable () -> Unit

    internal val `lambda$-1013420300`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1013420300, false
    ) @Composable { _: RowScope, ->
        Text("Accept")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-887704714`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -887704714, false
    ) @Composable { _: RowScope, ->
        Text("Don't accept")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$811691305`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        811691305, false
    ) @Composable { _: RowScope, ->
        Text("Allow")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-1126541593`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1126541593, false
    ) @Composable { _: RowScope, ->
        Text("Don't allow")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-1663216768`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1663216768, false
    ) @Composable { _: RowScope, ->
        Text("Close")
    } as @Composable RowScope.() -> Unit
}
