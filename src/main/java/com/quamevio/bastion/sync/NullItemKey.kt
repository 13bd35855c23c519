/*
 * Key function that returns null for every item, whatever the item is.
 */
package com.quamevio.bastion.sync

object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
