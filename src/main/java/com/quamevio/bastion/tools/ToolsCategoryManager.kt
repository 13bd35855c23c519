/*
 * Manages the TOOLS module's categories through CategoryDao, with creation and renaming going
 * through CategoryResolver. Creation turns the resolver's typed result into a nullable category. A
 * separate one-time step reads an older JSON-array preference and creates a category for each name
 * in it, guarded by a boolean preference flag.
 */
package com.quamevio.bastion.tools

import android.content.SharedPreferences

import com.quamevio.bastion.database.CategoryDao
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.CategoryResolver

import org.json.JSONArray

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow

/** Tools custom categories backed by CategoryEntity. Legacy tools_custom_categories
 *  prefs are ported once. */
class ToolsCategoryManager(
    private val prefs: SharedPreferences,
    private val categoryDao: CategoryDao,
) {
    fun observeCategories(): Flow<List<CategoryEntity>> = categoryDao.observeByModule("TOOLS")

    private val resolver = CategoryResolver(categoryDao)

    /**
     * A duplicate name still returns the stored category through Existing; only Invalid yields
     * null.
     */
    suspend fun create(name: String, colorToken: String? = null): CategoryEntity? =
        when (val typed = resolver.createTyped("TOOLS", name, colorToken)) {
            is CategoryResolver.Typed.Created -> typed.category
            is CategoryResolver.Typed.Existing -> typed.category
            CategoryResolver.Typed.Invalid -> null
        }

    suspend fun rename(id: String, newName: String): Boolean = resolver.rename("TOOLS", id, newName)

    suspend fun setColor(id: String, colorToken: String?) = categoryDao.setColor(id, colorToken)

    suspend fun delete(id: String) = categoryDao.delete(id)

    /** One-time port of the legacy tools_custom_categories JSON-array prefs into CategoryEntity.
     *  Idempotent via a flag. */
    suspend fun portLegacyPrefsOnce() {
        // Once the flag is set, every later call returns here without reading prefs.
        if (prefs.getBoolean(PORTED_FLAG, false)) return
        val json = prefs.getString(LEGACY_PREFS_KEY, null)
        if (json != null) {
            try {
                val arr = JSONArray(json)
                // If an element throws partway through, the names already created stay, and the
                // flag is still set below, so the remainder is never retried.
                for (i in 0 until arr.length()) create(arr.getString(i))
            } catch (e: CancellationException) {
                // Rethrown before the broad catch so cancellation is not swallowed; the flag then
                // stays unset and the port runs again next time.
                throw e
            } catch (_: Exception) {
                // legacy blob unreadable — nothing to port
            }
        }
        // Set even when no blob exists or the blob failed to parse.
        prefs.edit().putBoolean(PORTED_FLAG, true).apply()
    }

    companion object {
        const val UNCATEGORIZED = "Uncategorized"
        const val ALL = "All"

        private const val LEGACY_PREFS_KEY = "tools_custom_categories"
        private const val PORTED_FLAG = "tools_categories_ported"
    }
}
