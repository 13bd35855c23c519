/*
 * Ignores its argument and always returns null, whatever item is passed.
 */
package com.quamevio.bastion.maps

/** Default content type for list items: none. */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
