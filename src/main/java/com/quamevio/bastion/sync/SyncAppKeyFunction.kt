/*
 * Maps a list index to the key of the app at that index.
 */
package com.quamevio.bastion.sync

internal class SyncAppKeyFunction(
    private val key: (InstalledApp) -> Any,
    private val items: List<InstalledApp>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
