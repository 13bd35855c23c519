package com.quamevio.bastion.database

/**
 * Collapses duplicate categories into one survivor. Categories whose names
 * share a key form a group; the first by sort order (then id) survives.
 *
 * Everything that pointed at the losers is re-pointed at the survivor:
 *
 *  - items' primary and secondary ids
 *  - each image's remembered categories, one row per survivor
 *
 * Pure on purpose: rows in, a plan out.
 */
object CategoryDedup {

    data class Plan(
        val groups: List<Group>,
        val items: List<ItemChange>,
        val memory: List<MemoryChange>,
        /** Lone categories whose folder spelling differs from their row name. */
        val renames: List<Rename> = emptyList(),
    ) {
        /**
         * Item and memory changes exist only when a group does, so they need no check here.
         */
        val isEmpty: Boolean get() = groups.isEmpty() && renames.isEmpty()
        val loserIds: List<String> get() = groups.flatMap { it.loserIds }
    }

    data class Group(
        val survivorId: String,
        val loserIds: List<String>,
        /** Title of the most used spelling. */
        val name: String,
        /** The survivor's own, else the first one present in sort order. */
        val colorToken: String?,
    )

    data class Item(
        val id: String,
        val primaryId: String?,
        val secondaryIds: Set<String>,
        val folders: List<String> = emptyList(),
    )

    data class ItemChange(
        val itemId: String,
        val primaryId: String?,
        val addSecondaryIds: Set<String>,
        val removeSecondaryIds: Set<String>,
    )

    data class MemoryChange(
        val md5: String,
        val removeCategoryIds: Set<String>,
        /** Survivor row, primary when any of the merged rows held it. */
        val keep: ContentCategoryMemoryEntity,
    )

    data class Rename(val categoryId: String, val name: String)

    fun plan(
        categories: List<CategoryEntity>,
        items: List<Item>,
        memory: List<ContentCategoryMemoryEntity> = emptyList(),
        folders: FolderSpellings? = null,
    ): Plan {
        val counts = memberCounts(items)
        val groups = categories
            .groupBy { CategoryNames.key(it.name) }
            .values
            .filter { it.size > 1 && !CategoryNames.isBlank(it.first().name) }
            .map { group(it, counts, folders) }

        // Lone categories may be retitled from their folder spellings.
        val renames = if (folders == null) emptyList() else loneRenames(categories, items, folders)

        /**
         * Keys partition the categories, so each loser maps to exactly one survivor.
         */
        val survivorOf = groups
            .flatMap { g -> g.loserIds.map { it to g.survivorId } }
            .toMap()

        return Plan(
            groups = groups,
            items = items.mapNotNull { itemChange(it, survivorOf) },
            memory = memoryChanges(memory, survivorOf),
            renames = renames,
        )
    }

    private fun loneRenames(
        categories: List<CategoryEntity>,
        items: List<Item>,
        folders: FolderSpellings,
    ): List<Rename> {
        val groups = categories.groupBy { CategoryNames.key(it.name) }
        return categories.mapNotNull { category ->
            if (groups.getValue(CategoryNames.key(category.name)).size > 1) return@mapNotNull null
            if (CategoryNames.isBlank(category.name)) return@mapNotNull null

            // Only when some item tagged with the category also sits in a folder of that name.
            val tagged = items.any {
                (category.id == it.primaryId || category.id in it.secondaryIds) && category.name in it.folders
            }
            if (!tagged) return@mapNotNull null

            val truth = folders.titleFor(category.name)
            // A matching spelling needs no rename.
            if (truth == category.name) null else Rename(category.id, truth)
        }
    }

    private fun memberCounts(items: List<Item>): Map<String, Int> {
        val counts = HashMap<String, Int>()
        for (item in items) {
            // Set plus list yields a set, so an item whose primary is also a secondary counts
            // once.
            for (id in item.secondaryIds + listOfNotNull(item.primaryId)) {
                counts[id] = (counts[id] ?: 0) + 1
            }
        }
        return counts
    }

    private fun group(
        dupes: List<CategoryEntity>,
        members: Map<String, Int>,
        folders: FolderSpellings?,
    ): Group {
        // Lowest sort order wins, ties broken by id.
        val sorted = dupes.sortedWith(compareBy({ it.sortOrder }, { it.id }))
        val survivor = sorted.first()

        // Each category's name is repeated once per item using it, at least once, then folder
        // spellings are added. "Work" on 3 items and unused "work" give Work, Work, Work, work, so
        // "Work" wins.
        val spellings = sorted.flatMap { c -> List(maxOf(1, members[c.id] ?: 0)) { c.name } } +
                (folders?.occurrencesFor(survivor.name) ?: emptyList())

        return Group(
            survivorId = survivor.id,
            loserIds = sorted.drop(1).map { it.id },
            name = CategoryNames.title(CategoryNames.mostUsedFirst(spellings)),
            colorToken = survivor.colorToken ?: sorted.firstNotNullOfOrNull { it.colorToken },
        )
    }

    private fun itemChange(item: Item, survivorOf: Map<String, String>): ItemChange? {
        val primary = item.primaryId?.let { survivorOf[it] ?: it }
        // The primary is subtracted so no id is both primary and secondary. With a loser as
        // primary and its survivor as secondary, the survivor becomes primary and leaves the
        // secondaries.
        val secondary = item.secondaryIds
            .map { survivorOf[it] ?: it }
            .toSet() - setOfNotNull(primary)

        // Items touching no loser produce no change.
        if (primary == item.primaryId && secondary == item.secondaryIds) return null

        return ItemChange(
            itemId = item.id,
            primaryId = primary,
            addSecondaryIds = secondary - item.secondaryIds,
            removeSecondaryIds = item.secondaryIds - secondary,
        )
    }

    private fun memoryChanges(
        rows: List<ContentCategoryMemoryEntity>,
        survivorOf: Map<String, String>,
    ): List<MemoryChange> = buildList {
        for ((md5, image) in rows.groupBy { it.md5 }) {
            val touched = image.filter { it.categoryId in survivorOf }

            // Images without loser rows yield nothing. The survivor's own row is never in
            // removeCategoryIds; keep stands in for it.
            touched.groupBy { survivorOf.getValue(it.categoryId) }.forEach { (survivorId, hit) ->
                val existing = image.find { it.categoryId == survivorId }
                val primary = existing?.isPrimary == true || hit.any { it.isPrimary }
                add(
                    MemoryChange(
                        md5 = md5,
                        removeCategoryIds = hit.map { it.categoryId }.toSet(),
                        // Primary if the survivor's own row or any merged row was.
                        keep = ContentCategoryMemoryEntity(md5, survivorId, primary),
                    )
                )
            }
        }
    }
}
