package com.quamevio.bastion.maps

/** Default item selector that supplies no value for any item. */
private object AnnotationObjectNoKey : (Any?) -> Nothing? {
    /**
     * Accepts any item, including null, and never inspects it.
     */
    override fun invoke(item: Any?): Nothing? = null
}
