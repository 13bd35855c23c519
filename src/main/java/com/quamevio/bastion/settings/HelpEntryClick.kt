/*
 * Passes a tapped contents entry's item on to the pick callback, as a no-argument click handler.
 */
package com.quamevio.bastion.settings

/** The tap handler for one contents entry (remembered in [HelpContentsItem]): picks the entry's item. */
internal class HelpEntryClick(private val onPick: (Int) -> Unit, private val entry: HelpPage.Entry) : () -> Unit {
    override fun invoke() = onPick(entry.item)
}
