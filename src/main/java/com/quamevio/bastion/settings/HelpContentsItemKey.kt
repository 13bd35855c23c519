/*
 * Adapts a two-argument key function to the lazy list's index-only key lambda.
 */
package com.quamevio.bastion.settings

/** The item key for the help screen's contents list: the given key function applied to the index and its item. See [HelpScreenItemKey]. */
internal class HelpContentsItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The item is looked up by index first, so an index outside the list throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
