/*
 * Holds seven fixed composable lambdas. Four take a RowScope receiver, so they can only be called
 * inside a row scope and fit slots typed RowScope.() -> Unit, such as Material 3 button content.
 * The other three are plain content lambdas. As object vals, each is created once and reused.
 */
package com.quamevio.bastion.library.readium

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.ui.theme.GoldLight

// Shared button and icon contents used by the note and picture dialogs.
object `ComposableSingletons$ReadiumExtrasKt` {
    /**
     * The text uses the surrounding default style, unlike the picture label further down, which
     * sets its own color and size.
     */
    internal val `lambda$1438907802`: @Composable () -> Unit =
        {
            Text("Note")
        }

    internal val `lambda$_820247723`: @Composable RowScope.() -> Unit =
        {
            Text("Go to note")
        }

    internal val `lambda$967622099`: @Composable RowScope.() -> Unit =
        {
            Text("Close")
        }

    internal val `lambda$1459140187`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close picture",
                tint = GoldLight,
            )
        }

    internal val `lambda$_1786050515`: @Composable RowScope.() -> Unit =
        {
            Text("\u2039 Back to where you were")
        }

    /**
     * Color and a 14 sp font size are set explicitly, so they override whatever style the
     * enclosing slot would supply.
     */
    internal val `lambda$429524234`: @Composable RowScope.() -> Unit =
        {
            Text(
                "Highlight picture",
                color = GoldLight,
                fontSize = 14.sp,
            )
        }

    internal val `lambda$1010432427`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close",
                tint = GoldLight,
            )
        }
}
