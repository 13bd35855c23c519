/*
 * Fallback item key function that ignores its argument and always returns null.
 */
package com.quamevio.bastion.tools

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
