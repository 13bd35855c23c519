package com.quamevio.bastion.library

/** Default content type: every item shares the null content type. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts them all in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
