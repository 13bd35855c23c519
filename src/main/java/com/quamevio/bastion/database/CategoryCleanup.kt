package com.quamevio.bastion.database

import android.content.SharedPreferences
import android.util.Log
import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * The one-off clean-up of categories that duplicate one another. Runs at most
 * once per install; after it succeeds the result is never recomputed.
 */
class CategoryCleanup(
    private val db: BastionDatabase,
    private val prefs: SharedPreferences,
) {

    /**
     * Runs the whole clean-up in one transaction if it has not run before.
     * @return the number of duplicate categories removed, or null if it had
     *   already run and did nothing.
     */
    suspend fun runOnce(): Int? {
        // The flag is checked under the lock CategoryResolver also holds, so two concurrent runs
        // cannot both merge, and resolution never interleaves with the rewrite.
        CategoryResolver.lock.withLock {
            if (prefs.getBoolean(DONE_FLAG, false)) return null
            val merged = db.withTransaction { mergeAll() }
            // Only after the whole transaction has committed: a crash
            // mid-merge rolls back AND re-runs on the next start, so a merge
            // is never half-applied and never skipped.
            prefs.edit().putBoolean(DONE_FLAG, true).commit()
            if (merged > 0) {
                Log.i(TAG, "Merged $merged duplicate categories.")
            }
            return merged
        }
    }

    private suspend fun mergeAll(): Int {
        val dao = db.categoryCleanupDao()
        val categories = dao.allCategories()
        val memory = dao.allMemory()
        var total = 0
        for (module in MODULES) {
            // Categories are planned per module, so a category is never merged with one from
            // another module.
            val cats = categories.filter { it.module == module }
            val plan = if (module == "LIBRARY") {
                val spellings = FolderSpellings().also { f ->
                    dao.documentRelativePaths().forEach { f.addRelativePath(it) }
                }
                // For example, "a/b/file.pdf" gives folders [a, b]; a document absent from this
                // map gets no folders.
                val paths = dao.documentPaths().associate { it.id to it.relativePath }
                // Each document's folders: its relative path without the file name.
                val items = items(dao.documentPrimaries(), dao.documentSecondaries())
                    .map { it.copy(folders = paths[it.id]?.split('/')?.dropLast(1).orEmpty()) }
                CategoryDedup.plan(cats, items, memory, spellings)
            } else {
                CategoryDedup.plan(cats, items(dao.shortcutPrimaries(), dao.shortcutSecondaries()), memory)
            }
            if (!plan.isEmpty) {
                apply(plan, books = module == "LIBRARY")
                // Each loser is one removed duplicate, which is what runOnce returns.
                total += plan.loserIds.size
            }
        }
        return total
    }

    private fun items(primaries: List<ItemPrimaryRow>, secondaries: List<MembershipRow>): List<CategoryDedup.Item> {
        // An item with no secondary rows gets an empty set.
        val bySecondary = secondaries.groupBy { it.itemId }
        return primaries.map { primary ->
            CategoryDedup.Item(
                id = primary.id,
                primaryId = primary.primaryCategoryId,
                secondaryIds = bySecondary[primary.id].orEmpty().map { it.categoryId }.toSet(),
            )
        }
    }

    private suspend fun apply(plan: CategoryDedup.Plan, books: Boolean) {
        val dao = db.categoryCleanupDao()
        for (move in plan.items) {
            if (books) {
                dao.setDocumentPrimary(move.itemId, move.primaryId)
                for (id in move.addSecondaryIds) {
                    dao.addDocumentSecondary(DocumentCategoryEntity(move.itemId, id))
                }
                // The remove call is skipped when there is nothing to remove.
                if (move.removeSecondaryIds.isNotEmpty()) {
                    dao.removeDocumentSecondaries(move.itemId, move.removeSecondaryIds.toList())
                }
            } else {
                dao.setShortcutPrimary(move.itemId, move.primaryId)
                for (id in move.addSecondaryIds) {
                    dao.addShortcutSecondary(ToolShortcutCategoryEntity(move.itemId, id))
                }
                if (move.removeSecondaryIds.isNotEmpty()) {
                    dao.removeShortcutSecondaries(move.itemId, move.removeSecondaryIds.toList())
                }
            }
        }
        for (move in plan.memory) {
            dao.putMemory(move.keep)
            dao.removeMemory(move.md5, move.removeCategoryIds.toList())
        }
        // Losers are deleted only after every item and memory move has been written, and only when
        // the plan names any.
        if (plan.loserIds.isNotEmpty()) dao.deleteCategories(plan.loserIds)
        for (group in plan.groups) {
            // Survivor names and colours are set after the losers are gone, then explicit renames
            // are applied last.
            dao.setNameAndColor(group.survivorId, group.name, group.colorToken)
        }
        for (rename in plan.renames) {
            dao.rename(rename.categoryId, rename.name)
        }
    }

    companion object {
        private const val TAG = "CategoryCleanup"
        /** Set once the clean-up has committed; while it is set nothing runs again. */
        const val DONE_FLAG = "categories_key_merge_v2_done"

        private val MODULES = listOf("LIBRARY", "TOOLS")

        /** Convenience entry point: runs the clean-up on a background scope.
         *  A no-op once [DONE_FLAG] is set. */
        fun launch(db: BastionDatabase, prefs: SharedPreferences) {
            // Only a shortcut to skip starting a coroutine; runOnce checks the flag again under
            // the lock.
            if (prefs.getBoolean(DONE_FLAG, false)) return
            // A scope of its own, not tied to any lifecycle; failures are caught inside so they
            // never propagate.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                try {
                    CategoryCleanup(db, prefs).runOnce()
                } catch (e: Exception) {
                    // A failed clean-up is not run-once forever — it runs
                    // again next start. Never let it crash the app.
                    Log.e(TAG, "Category clean-up failed; it runs again next start.", e)
                }
            }
        }
    }
}
