/*
 * Maps a list index to the caller-supplied content type for that app.
 */
package com.quamevio.bastion.sync

private class AppItemContentType(private val contentType: (InstalledApp) -> Any?, private val items: List<InstalledApp>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
