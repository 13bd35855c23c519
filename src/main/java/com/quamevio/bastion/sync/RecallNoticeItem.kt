package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The Sync screen's recall notice item (moved out of ComposableSingletonsSyncScreen.kt). */
internal val lambdaNeg1403276113: @Composable LazyItemScope.() -> Unit = {
    // A queued recall shows a "waiting" notice; otherwise the last recall result, if any.
    val pending by RecallSender.pending.collectAsState()
    val result by RecallSender.lastResult.collectAsState()
    val shown = when {
        // Pending takes priority: while a recall is queued, the last result is hidden even if one
        // exists. With nothing queued and no result yet, shown is null and the item draws nothing,
        // so it takes no height.
        pending -> "1 recall waiting to send — it goes out when the network is armed."
        else -> result
    }
    if (shown != null) {
        // The error color marks only the queued state; a finished result uses the muted variant
        // color whatever it says. Both flows are read with collectAsState, so a change to either
        // one recomposes this item.
        Text(
            text = shown, style = MaterialTheme.typography.bodySmall,
            color = if (pending) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
