/*
 * Assigns the null content type to every help-list index, so every item is treated as the same
 * kind.
 */
package com.quamevio.bastion.settings

/** The content type for the same list; every item shares the default (null) type. See [HelpScreenItemKey]. */
internal class HelpScreenContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
