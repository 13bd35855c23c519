package com.quamevio.bastion.tools

import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.CategoryNames

/**
 * Filter {@code list} of chip categories against the current {@code query}.
 * A blank query returns the unfiltered list; otherwise the
 * {@link CategoryNames#matchesQuery} predicate is applied to each category
 * name.
 */
internal suspend fun filterChipCategories(
    list: List<CategoryEntity>,
    query: String,
): List<CategoryEntity> = if (query.isBlank()) list else list.filter {
    // Only non-blank queries reach here; whitespace-only queries return the original list instance
    // unchanged.
    CategoryNames.matchesQuery(it.name, query)
}
