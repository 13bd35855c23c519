/*
 * Content-type function that returns null for every item, whatever its type.
 */
package com.quamevio.bastion.sync

object NullItemContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
