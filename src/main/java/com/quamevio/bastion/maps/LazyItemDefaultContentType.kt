/*
 * Single shared function that returns null as the content type for every item.
 */
package com.quamevio.bastion.maps

object LazyItemDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
