package com.quamevio.bastion.database

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * Resolves category names to stable [CategoryEntity] ids.
 *
 * Matching is done on [CategoryNames.key] and is scoped to a single module.
 */
class CategoryResolver(private val categoryDao: CategoryDao) {

    /** Result of [createTyped]. */
    sealed interface Typed {
        data class Created(val category: CategoryEntity) : Typed
        data class Existing(val category: CategoryEntity) : Typed
        data object Invalid : Typed
    }

    /**
     * This never takes the lock, so locked blocks can call it; kotlinx Mutex is not reentrant and
     * locking here would deadlock them.
     */
    suspend fun find(module: String, name: String): CategoryEntity? =
        match(categoryDao.getByModule(module), name)

    suspend fun resolveFolder(
        module: String,
        segment: String,
        spellings: FolderSpellings? = null,
    ): String? {
        if (!isUsable(segment)) return null
        // The lock is shared across every resolver instance, so the lookup and the insert cannot
        // interleave with another caller creating the same name.
        return lock.withLock {
            // The spelled title is used only when creating; an existing match keeps its stored
            // name.
            find(module, segment)?.id ?: insertLocked(
                module,
                spellings?.titleFor(segment) ?: CategoryNames.title(segment),
                null,
                null,
            )?.id
        }
    }

    /**
     * Creates a category from a typed name. Reserved and blank names are rejected, and an existing
     * match is reported as [Typed.Existing].
     */
    suspend fun createTyped(module: String, name: String, colorToken: String? = null): Typed {
        val clean = name.trim()
        if (!isUsable(clean)) return Typed.Invalid
        return lock.withLock {
            // Invalid is also returned when the insert is rejected and no match is found
            // afterwards.
            find(module, clean)?.let { Typed.Existing(it) }
                ?: insertLocked(module, clean, colorToken, sortOrder = null)?.let { Typed.Created(it) }
                ?: Typed.Invalid
        }
    }

    /**
     * Returns the existing category for [name] or creates it with an explicit [sortOrder], reporting
     * whether it was created.
     */
    suspend fun findOrCreateExact(
        module: String,
        name: String,
        colorToken: String?,
        sortOrder: Int,
    ): Pair<CategoryEntity, Boolean>? {
        val clean = name.trim()
        if (!isUsable(clean)) return null
        return lock.withLock {
            find(module, clean)?.let { it to false }
                ?: insertLocked(module, clean, colorToken, sortOrder)?.let { it to true }
        }
    }

    /**
     * Renames [id], rejecting when another category in the same module already has the new name under
     * folded matching.
     */
    suspend fun rename(module: String, id: String, newName: String): Boolean {
        val clean = newName.trim()
        if (!isUsable(clean)) return false
        return lock.withLock {
            val key = CategoryNames.key(clean)
            // The renamed row itself is excluded, so a different spelling of its own name is
            // allowed.
            val clash = categoryDao.getByModule(module).any { it.id != id && CategoryNames.key(it.name) == key }
            if (clash) false else {
                categoryDao.rename(id, clean)
                true
            }
        }
    }

    // Must be called with [lock] held. When the insert is rejected, the row that already exists is
    // looked up instead.
    private suspend fun insertLocked(
        module: String,
        name: String,
        colorToken: String?,
        sortOrder: Int?,
    ): CategoryEntity? {
        // Without an explicit sortOrder, the module's next sort order is used.
        val entity = CategoryEntity(
            UUID.randomUUID().toString(),
            module,
            name,
            colorToken,
            false,
            sortOrder ?: categoryDao.nextSortOrder(module),
        )
        // A negative insert result counts as rejected; the stored row matching the name is
        // returned instead, or null if none matches.
        if (categoryDao.insert(entity) >= 0) return entity
        return find(module, name)
    }

    companion object {
        private val RESERVED_KEYS = setOf("all", "uncategorized")

        /**
         * The key is trimmed before the check, so surrounding whitespace cannot slip past the
         * reserved set.
         */
        fun isReserved(name: String): Boolean = CategoryNames.key(name).trim() in RESERVED_KEYS

        fun isUsable(name: String): Boolean = !CategoryNames.isBlank(name) && !isReserved(name)

        /**
         * Picks the category whose key matches [name]; ties are broken by `sortOrder`, then by `id`,
         * so the answer is stable.
         */
        fun match(categories: List<CategoryEntity>, name: String): CategoryEntity? {
            val key = CategoryNames.key(name)
            return categories
                .filter { CategoryNames.key(it.name) == key }
                .minWithOrNull(compareBy({ it.sortOrder }, { it.id }))
        }

        /** Serialises lookup-then-insert across all resolvers. */
        val lock = Mutex()
    }
}
