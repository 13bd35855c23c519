/*
 * Lazy-list content-type function that returns null for every item.
 */
package com.quamevio.bastion.sync

private object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
