/*
 * Resolves a ref's open target on the caller's context, returning null when the lookup throws.
 */
package com.quamevio.bastion.modules

internal suspend fun openRefTarget(host: ModuleHost, ref: ModuleHostCore.Ref): AndroidHostItems.OpenTarget? =
    runCatching { host.items.openTarget(ref) }.getOrNull()
