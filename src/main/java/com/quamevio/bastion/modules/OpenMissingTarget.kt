/*
 * Resolves the missing screen's open target on the IO dispatcher and passes it to onOpen, or
 * passes null if the lookup throws.
 */
package com.quamevio.bastion.modules

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openMissingTarget(
    onOpen: (AndroidHostItems.OpenTarget?) -> Unit,
    host: ModuleHost,
    screen: ModuleHostCore.Screen.Missing,
) = onOpen(withContext(Dispatchers.IO) { runCatching { host.items.openTarget(screen.ref) }.getOrNull() })
