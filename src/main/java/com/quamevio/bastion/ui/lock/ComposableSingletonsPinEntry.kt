/*
 * Provides fixed composable content for the PIN entry controls: a backspace icon, a fingerprint
 * row offering biometric unlock and a padded emergency row. As object vals, each is built once and
 * then reused by every caller. None of them reads state, so only the theme colours can change what
 * they draw.
 */
package com.quamevio.bastion.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.ui.theme.GoldLight

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsPinEntry {
    internal val lambda938781545: @Composable (() -> Unit) =
        { Icon(Icons.AutoMirrored.Filled.Backspace, "Backspace", tint = MaterialTheme.colorScheme.primary) }

    /**
     * The RowScope receiver lets this content sit directly inside a row-shaped slot. The 8 dp
     * spacer separates the fingerprint icon from its label. The null description leaves the label
     * text to describe the control.
     */
    internal val lambda872564138: @Composable (RowScope.() -> Unit) =
        {
            Icon(Icons.Filled.Fingerprint, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.size(8.dp))
            Text("Use biometric", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        }

    /**
     * Unlike the biometric content, this builds its own Row, so it needs no receiver scope. That
     * Row has 20 dp horizontal padding, 12 dp vertical padding and 8 dp gaps.
     */
    internal val lambda906952392: @Composable (() -> Unit) =
        {
            Row(
                Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // GoldLight, not the primary colour, sets the emergency entry apart from the other
                // lock controls.
                Icon(Icons.Filled.Warning, null, tint = GoldLight)
                Text("Emergency", color = GoldLight, fontWeight = FontWeight.SemiBold)
            }
        }
}
