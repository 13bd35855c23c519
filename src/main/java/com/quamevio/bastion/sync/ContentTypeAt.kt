/*
 * Adapts a per-item content-type function to an index lookup over items, and null results pass
 * straight through.
 */
package com.quamevio.bastion.sync

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
