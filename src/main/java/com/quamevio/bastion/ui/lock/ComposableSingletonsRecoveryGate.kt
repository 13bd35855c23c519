/*
 * Holds the fixed text for a reset-app-data confirmation: a title, an explanatory body, cancel and
 * reset actions, and a separate "Reset App Data" entry label.
 */
package com.quamevio.bastion.ui.lock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsRecoveryGate {
    internal val lambda489281384: @Composable (RowScope.() -> Unit) =
        { Text("Cancel") }

    /**
     * The theme's error colour marks Reset as the destructive choice, setting it apart from
     * Cancel.
     */
    internal val lambda960637734: @Composable (RowScope.() -> Unit) =
        { Text("Reset", color = MaterialTheme.colorScheme.error) }

    internal val lambda1050344819: @Composable (() -> Unit) =
        { Text("Reset app data?") }

    /**
     * The body is joined by string concatenation, so words meet only at the spaces written inside
     * each piece. The explicit blank line is the only break between the two paragraphs.
     */
    internal val lambda1286022994: @Composable (() -> Unit) =
        {
            Text(
                "This clears BASTION's index and settings — your library organization, categories, " +
                    "reading progress, maps, tools, profiles, and emergency info — and can't be undone." +
                    "\n\nYour imported books are NOT deleted: copied book files stay on the device " +
                    "(re-add them afterward) and linked files in your own folders are untouched.",
            )
        }

    internal val lambda405122137: @Composable (RowScope.() -> Unit) =
        { Text("Reset App Data") }
}
