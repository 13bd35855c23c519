package com.quamevio.bastion.modules

/**
 * Asks the host for the pickable items of [kind]. Any failure of the read
 * yields an empty list.
 */
internal suspend fun pickItemsLoad(host: ModuleHost, kind: String): List<ModulePick.Item> =
    runCatching { host.items.pickList(kind) }.getOrDefault(emptyList())
