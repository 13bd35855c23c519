/*
 * Fallback content type function that ignores its argument and always returns null.
 */
package com.quamevio.bastion.tools

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
