package com.quamevio.bastion.library

/**
 * Creates a new category through [onCreate]. When an id comes back, [onPick]
 * selects it.
 */
internal suspend fun createCategoryAndPick(
    onCreate: suspend (name: String, colorHex: String) -> String?,
    name: String,
    colorHex: String,
    onPick: (String) -> Unit,
) {
    // A null id leaves the selection untouched.
    val newId = onCreate(name, colorHex) ?: return
    onPick(newId)
}
