/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.quamevio.bastion.sync

internal object NullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
