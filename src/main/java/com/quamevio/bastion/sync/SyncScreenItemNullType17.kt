/*
 * Content-type function that returns null for every item, whatever it holds.
 */
package com.quamevio.bastion.sync

object SyncScreenItemNullType17 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
