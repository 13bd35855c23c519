/*
 * Holds two fixed composable lambdas for the lock layer: a primary-tinted back-arrow icon and a
 * bold, letter-spaced emergency heading. As vals of an object, each is built once on first use and
 * then shared by every caller.
 */
package com.quamevio.bastion.ui.lock

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsLockLayer {
    /**
     * The "Back" content description lets accessibility services announce the icon.
     */
    internal val lambda575429234: @Composable (() -> Unit) =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.primary) }

    internal val lambda1603685138: @Composable (() -> Unit) =
        {
            Text(
                "EMERGENCY — LOCKED",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
        }
}
