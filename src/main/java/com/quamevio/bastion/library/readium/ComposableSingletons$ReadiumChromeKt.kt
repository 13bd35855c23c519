/*
 * Keeps one composable lambda that shows the auto-mirrored Toc icon in GoldLight. The
 * auto-mirrored variant flips in right-to-left layouts, which the plain filled icon would not do.
 */
package com.quamevio.bastion.library.readium

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Toc
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.quamevio.bastion.ui.theme.GoldLight

// Shared icon content used by the reader chrome.
object `ComposableSingletons$ReadiumChromeKt` {
    internal val `lambda$857787814`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Toc,
                contentDescription = "Contents",
                tint = GoldLight,
            )
        }
}
