/*
 * Holds the fixed text blocks of the prompt shown when leaving a running sync as composable
 * lambdas in single shared values, so each lambda is created once and every caller reuses the same
 * instance.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SyncLeaveGuardKt` {
    internal val `lambda$-1330541063`: @Composable () -> Unit = {
        Text("Leaving stops the sync")
    }

    /**
     * The style comes from the current MaterialTheme, so the body text follows the theme's
     * bodyMedium size.
     */
    internal val `lambda$-635894056`: @Composable () -> Unit = {
        Text("The Network Gate is set to the Sync screen only, so leaving it stops the sync that is running. Keep syncing in the app lets it finish while you use BASTION (Tune auto-disarm → Anywhere in the app).", style = MaterialTheme.typography.bodyMedium)
    }

    /**
     * This and the next two lambdas take a RowScope receiver, so they can only fill slots whose
     * content runs inside a Row.
     */
    internal val `lambda$1358279722`: @Composable RowScope.() -> Unit = {
        Text("Keep syncing in the app")
    }

    internal val `lambda$972815891`: @Composable RowScope.() -> Unit = {
        Text("Stop and leave")
    }

    internal val `lambda$1734697202`: @Composable RowScope.() -> Unit = {
        Text("Stay")
    }
}
