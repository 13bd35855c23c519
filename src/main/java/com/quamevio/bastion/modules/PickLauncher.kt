package com.quamevio.bastion.modules

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Looks up the pick outcome; status 8 bumps the reload counter, any other answer goes to onDone. */
internal fun pickLauncher(
    scope: CoroutineScope,
    onDone: (ModuleHostCore.Answer) -> Unit,
    host: ModuleHost,
    kind: String,
    item: ModulePick.Item,
    reload: MutableIntState,
): () -> Unit =
    {
        scope.launch {
            // The lookup runs on IO; the result is handled back in the scope's own context.
            val answer = withContext(Dispatchers.IO) {
                // A failed lookup is reported as status 9.
                runCatching { host.core.pickOutcome(ModuleHostCore.Ref(kind, item.id)) }
                    .getOrElse { ModuleHostCore.Answer(9) }
            }
            if (answer.status == 8) {
                reload.intValue++
            } else {
                // The status 9 answer from a failed lookup also lands here.
                onDone(answer)
            }
        }
    }
