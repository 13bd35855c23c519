package com.quamevio.bastion.modules

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/** Content of one row in the pick list. */
class PickFlowItemContent(
    private val items: List<ModulePick.Item>,
    private val kind: String,
    private val scope: CoroutineScope,
    private val host: ModuleHost,
    private val onDone: (ModulePick.Item?) -> Unit,
    private val context: Context,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val icon = if (kind == "tool") {
            // Remembered per item id so the icon is not decoded again on
            // every recomposition.
            remember(item.id) { appIcon(context, item.id) }
        } else {
            // Only "tool" rows get an app icon; every other kind draws none.
            null
        }

        // The tap handler is kept as long as its captured values stay the same.
        val onTap = remember(scope, host, kind, item, onDone) {
            // The state holder itself is passed, not its current value, so the action is not tied
            // to the count at creation.
            PickRowAction(scope, onDone, host, kind, item, reload)
        }
        PickRow(item, kind, icon, onTap)
    }
}
