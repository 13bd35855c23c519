/*
 * Maps a list index to the content type of the app at that index.
 */
package com.quamevio.bastion.sync

internal class SyncAppContentTypeFunction(
    private val contentType: (InstalledApp) -> Any?,
    private val items: List<InstalledApp>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
