package com.quamevio.bastion.library

import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.DocumentCategoryEntity
import com.quamevio.bastion.database.DocumentEntity

/** Bundles the three raw inputs (documents, category links, categories) into one value. */
internal fun combineCore(
    docs: List<DocumentEntity>,
    links: List<DocumentCategoryEntity>,
    categories: List<CategoryEntity>,
): Triple<List<DocumentEntity>, List<DocumentCategoryEntity>, List<CategoryEntity>> =
    Triple(docs, links, categories)
