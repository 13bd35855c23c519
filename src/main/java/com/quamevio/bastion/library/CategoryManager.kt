package com.quamevio.bastion.library

import android.content.SharedPreferences
import com.quamevio.bastion.database.CategoryDao
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.CategoryResolver
import com.quamevio.bastion.database.FolderSpellings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray

/**
 * Library folders, backed by the shared category store (LIBRARY module).
 */
class CategoryManager(
    private val prefs: SharedPreferences,
    private val categoryDao: CategoryDao,
) {
    private val resolver = CategoryResolver(categoryDao)

    fun observeCategories(): Flow<List<CategoryEntity>> =
        categoryDao.observeByModule("LIBRARY")

    suspend fun categories(): List<CategoryEntity> =
        categoryDao.getByModule("LIBRARY")

    /** Creates a typed folder, or returns the existing one. Null when the name is invalid. */
    suspend fun create(name: String, colorToken: String? = null): CategoryEntity? =
        when (val result = resolver.createTyped("LIBRARY", name, colorToken)) {
            is CategoryResolver.Typed.Created -> result.category
            is CategoryResolver.Typed.Existing -> result.category
            CategoryResolver.Typed.Invalid -> null
        }

    /** Resolves the folder for [name] in the LIBRARY module, creating it if needed; null for an unusable name. */
    internal suspend fun resolveOrCreate(name: String, spellings: FolderSpellings? = null): String? =
        resolver.resolveFolder("LIBRARY", name, spellings)

    suspend fun rename(id: String, newName: String): Boolean =
        resolver.rename("LIBRARY", id, newName)

    /** A null token clears the colour (the DAO's setColor takes only a token, so the row is updated). */
    suspend fun setColor(id: String, colorToken: String?) {
        if (colorToken != null) categoryDao.setColor(id, colorToken)
        else categories().firstOrNull { it.id == id }?.let { categoryDao.update(it.copy(colorToken = null)) }
    }

    suspend fun delete(id: String) = categoryDao.delete(id)

    /**
     * Ports the legacy `lib_custom_categories` JSON-array pref into the category store once.
     * The flag is set even when the value is malformed, so the port never re-runs.
     */
    suspend fun portLegacyPrefsOnce() {
        // The flag is checked first, so the port runs at most once.
        if (prefs.getBoolean(PORTED_FLAG, false)) return
        val raw = prefs.getString(LEGACY_PREFS_KEY, null)
        // No legacy value means nothing to port, but it is still marked done.
        if (raw == null) {
            prefs.edit().putBoolean(PORTED_FLAG, true).apply()
            return
        }
        // Unparseable JSON is marked done without creating any folders.
        val cats = try { JSONArray(raw) } catch (_: Exception) {
            prefs.edit().putBoolean(PORTED_FLAG, true).apply()
            return
        }
        try {
            // Duplicate names resolve to the existing folder, and invalid names return null and
            // are skipped. If an entry throws, folders already created stay and the rest are
            // dropped.
            for (i in 0 until cats.length()) create(cats.getString(i))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Consume the mark anyway: a malformed value must not retry on every open.
        }
        // This is written only after the loop, so an interrupted port reruns. It is safe because
        // create returns existing folders rather than duplicating them.
        prefs.edit().putBoolean(PORTED_FLAG, true).apply()
    }

    companion object {
        const val ALL = "All"
        const val UNCATEGORIZED = "Uncategorized"
        private const val LEGACY_PREFS_KEY = "lib_custom_categories"
        private const val PORTED_FLAG = "lib_categories_ported"
    }
}
