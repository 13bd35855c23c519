/*
 * A key function that ignores its argument and always returns null.
 */
package com.quamevio.bastion.sync

internal object SyncAppNoKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
