/*
 * Gives every contents-list index the null content type, so all entries share one reuse pool.
 */
package com.quamevio.bastion.settings

/** The content type for the same list; every item shares the default (null) type. See [HelpScreenItemKey]. */
internal class HelpContentsContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
