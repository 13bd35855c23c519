/*
 * Wraps a key function taking an index and its item so the lazy list can call it with only the
 * index.
 */
package com.quamevio.bastion.settings

/** The item key for the help screen's list: the given key function applied to the index and its item. See [HelpScreenContentType]. */
internal class HelpScreenItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Items are read by index, so an out-of-range index throws before the key function runs.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
