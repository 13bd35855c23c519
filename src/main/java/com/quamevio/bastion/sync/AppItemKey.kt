/*
 * Maps a list index to the caller-supplied key for that app.
 */
package com.quamevio.bastion.sync

private class AppItemKey(private val key: (InstalledApp) -> Any, private val items: List<InstalledApp>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
