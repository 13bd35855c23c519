package com.quamevio.bastion.modules

/**
 * The default content type of a pick list row: no item declares one.
 */
object PickFlowNullKey : (Any?) -> kotlin.Nothing? {
    /**
     * Every item maps to the same null, so all rows count as one content type.
     */
    override operator fun invoke(ignored: Any?): kotlin.Nothing? = null
}
