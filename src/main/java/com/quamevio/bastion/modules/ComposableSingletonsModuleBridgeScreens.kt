/*
 * Provides the fixed labels and icons used across the module bridge screens: Close, Cancel, Keep,
 * Remove link and Open button texts, plus a clear icon and a search icon. Each is a single shared
 * composable lambda keyed by its own integer and created once with the object. Several fields
 * render the same "Close" text but stay separate instances with different keys, so each field
 * keeps its own identity in the composition.
 */
package com.quamevio.bastion.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ModuleBridgeScreensKt` {
    internal val `lambda$1513092501`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1513092501, false
    ) @Composable { _: RowScope, ->
        Text("Close")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-967855331`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -967855331, false
    ) @Composable { _: RowScope, ->
        Text("Cancel")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-619842076`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -619842076, false
    ) @Composable { _: RowScope, ->
        Text("Close")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-913817278`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -913817278, false
    ) @Composable { _: RowScope, ->
        Text("Keep")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-1286825463`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1286825463, false
    ) @Composable { _: RowScope, ->
        Text("Remove link")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-92881954`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -92881954, false
    ) @Composable { _: RowScope, ->
        Text("Close")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-2025820225`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -2025820225, false
    ) @Composable { _: RowScope, ->
        Text("Close")
    } as @Composable RowScope.() -> Unit

    /**
     * Unlike the labels, this lambda has no RowScope receiver, so it fits a plain composable slot
     * rather than button row content.
     */
    internal val `lambda$-559526377`: @Composable () -> Unit = composableLambdaInstance(
        -559526377, false
    ) @Composable {
        // The content description lets screen readers announce the icon as the control that clears
        // the search text.
        Icon(Icons.Filled.Clear, contentDescription = "Clear search")
    } as @Composable () -> Unit

    internal val `lambda$-1594176895`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1594176895, false
    ) @Composable { _: RowScope, ->
        Text("Close")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-964757821`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -964757821, false
    ) @Composable { _: RowScope, ->
        Text("Open")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-393071855`: @Composable () -> Unit = composableLambdaInstance(
        -393071855, false
    ) @Composable {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it, and its meaning has to come from the text around it.
        Icon(Icons.Filled.Search, contentDescription = null)
    } as @Composable () -> Unit
}
