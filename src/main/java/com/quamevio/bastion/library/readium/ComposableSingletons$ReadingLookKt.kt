/*
 * Keeps a single composable lambda that draws the Tune icon in GoldLight and is labelled "Reading
 * settings" for accessibility services. It is created once with the object and reused on every
 * reference.
 */
package com.quamevio.bastion.library.readium

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.quamevio.bastion.ui.theme.GoldLight

// Shared icon content used by the reading settings.
object `ComposableSingletons$ReadingLookKt` {
    internal val `lambda$529398255`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Tune,
                contentDescription = "Reading settings",
                tint = GoldLight,
            )
        }
}
