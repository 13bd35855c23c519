/*
 * Key function that returns null for every item, whatever its type.
 */
package com.quamevio.bastion.sync

object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
