package com.quamevio.bastion.modules

/** Same lookup for the content type. */
class PickFlowContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any? {
    /**
     * The index is the absolute list position; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
