package com.quamevio.bastion.library

/** Every paragraph has the same (null) content type. */
class ItemTypeFunction(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Read only for its bounds check; an out-of-range index throws.
        items[i]
        return null
    }
}
