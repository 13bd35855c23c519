package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton lambda holders for the annotation object sheet. Every non-capturing slot lambda
 * (button content, menu item text, empty label) is kept as a single shared instance, so a
 * call site reuses it instead of allocating a fresh lambda per recomposition.
 */
internal object `ComposableSingletons$AnnotationObjectSheetKt` {
    // Empty slot content.
    internal val `lambda$371809709`: @Composable () -> Unit = { }
    internal val `lambda$663757024`: @Composable RowScope.() -> Unit = { Text("Export GeoJSON") }
    internal val `lambda$164342541`: @Composable () -> Unit = { Text("Pin to Emergency (this profile)") }
    internal val `lambda$-812333564`: @Composable () -> Unit = { Text("Pin to Emergency (all profiles)") }
    /**
     * These repeat the labels of the pair above but are held as separate instances.
     */
    internal val `lambda$-177803958`: @Composable () -> Unit = { Text("Pin to Emergency (this profile)") }
    internal val `lambda$-1084084095`: @Composable () -> Unit = { Text("Pin to Emergency (all profiles)") }
    internal val `lambda$-1245922967`: @Composable RowScope.() -> Unit = { Text("To ATAK") }
    /**
     * The leading space in the label keeps it apart from the icon, as the row adds no spacer. The
     * icon has no description because the text labels the button.
     */
    internal val `lambda$-1820253265`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Edit, contentDescription = null)
        Text(" Edit")
    }
    /**
     * The error color is read from the theme at composition, so the icon and text follow the
     * current color scheme.
     */
    internal val `lambda$-2059177240`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
        Text(" Delete", color = MaterialTheme.colorScheme.error)
    }
    internal val `lambda$1037875987`: @Composable RowScope.() -> Unit = { Text("Send to ATAK") }
}
