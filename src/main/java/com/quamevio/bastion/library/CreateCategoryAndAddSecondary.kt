package com.quamevio.bastion.library

import androidx.compose.runtime.MutableState

/**
 * Creates a new category through [onCreateCategory]. When an id comes back,
 * [onAddSecondary] receives it and the id is also added to the local
 * [secondaryIds] working set.
 */
internal suspend fun createCategoryAndAddSecondary(
    onCreateCategory: suspend (name: String, colorHex: String) -> String?,
    name: String,
    colorHex: String,
    onAddSecondary: (String) -> Unit,
    secondaryIds: MutableState<Set<String>>,
) {
    // A null id means nothing was created, so neither the callback nor the local set changes.
    val newId = onCreateCategory(name, colorHex) ?: return
    onAddSecondary(newId)
    // Set addition ignores an id already present.
    secondaryIds.value = secondaryIds.value + newId
}
