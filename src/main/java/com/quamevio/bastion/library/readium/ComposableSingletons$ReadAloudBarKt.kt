/*
 * Holds seven fixed composable lambdas for the read-aloud controls, each drawing one Material
 * filled icon tinted GoldLight, with a content description that accessibility services read out.
 * As vals of a Kotlin object, each lambda is built once when the object is first accessed, and the
 * same instance is returned on every reference. None takes parameters or reads state, so each one
 * draws the same thing on every call.
 */
package com.quamevio.bastion.library.readium

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.quamevio.bastion.ui.theme.GoldLight

// Shared icon contents used by the read-aloud bar.
object `ComposableSingletons$ReadAloudBarKt` {
    internal val `lambda$443020688`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.RecordVoiceOver,
                contentDescription = "Read aloud",
                tint = GoldLight,
            )
        }

    /**
     * This uses the same Close icon as the stop lambda at the end. Only the content description
     * differs, and that is what tells the two apart for screen readers.
     */
    internal val `lambda$_1378093543`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close",
                tint = GoldLight,
            )
        }

    internal val `lambda$_1034580972`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.SkipPrevious,
                contentDescription = "Sentence before",
                tint = GoldLight,
            )
        }

    /**
     * Pause and the Play lambda below are separate instances that take no playing flag, so
     * switching between them means passing one lambda or the other.
     */
    internal val `lambda$155410617`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Pause,
                contentDescription = "Pause",
                tint = GoldLight,
            )
        }

    internal val `lambda$_886668647`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "Play",
                tint = GoldLight,
            )
        }

    internal val `lambda$_2137331267`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.SkipNext,
                contentDescription = "Sentence after",
                tint = GoldLight,
            )
        }

    internal val `lambda$500629788`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Stop reading aloud",
                tint = GoldLight,
            )
        }
}
