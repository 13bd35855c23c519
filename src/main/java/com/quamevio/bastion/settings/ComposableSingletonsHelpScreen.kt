/*
 * Holds fixed composable content for a help screen as shared lambdas: a muted fallback message
 * shown when a help page cannot open, a back label and a back-arrow icon. None captures state, so
 * each instance can be reused across recompositions.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$HelpScreenKt` {
    /**
     * The LazyItemScope receiver means this can only be emitted as an item inside a lazy list.
     */
    internal val `lambda$168743466`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "This help page could not be opened.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val `lambda$_2009027002`: @Composable () -> Unit = {
        Text(
            text = "Back to where you were",
        )
    }

    /**
     * A null contentDescription leaves the icon unannounced by accessibility services, so any
     * spoken meaning must come from elsewhere.
     */
    internal val `lambda$50895495`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }
}
