/*
 * Holds two button labels for the module panel screen, one to open the module as its own app and
 * one to try again. Each is a single composable lambda with a RowScope receiver, built once and
 * shared by every caller.
 */
package com.quamevio.bastion.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ModulePanelScreenKt` {
    internal val `lambda$850024052`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        850024052, false
    ) @Composable { _: RowScope, ->
        Text("Open as its own app")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-772712974`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -772712974, false
    ) @Composable { _: RowScope, ->
        Text("Try again")
    } as @Composable RowScope.() -> Unit
}
