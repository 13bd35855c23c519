package com.quamevio.bastion.tools

import com.quamevio.bastion.database.CategoryDao
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.ToolLoadoutDao
import com.quamevio.bastion.database.ToolLoadoutEntity
import com.quamevio.bastion.database.ToolShortcutCategoryEntity
import com.quamevio.bastion.database.ToolShortcutDao
import com.quamevio.bastion.database.ToolShortcutEntity
import com.quamevio.bastion.tools.model.ToolEntry
import com.quamevio.bastion.tools.model.ToolLoadout
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class ToolsRepository(
    private val loadoutDao: ToolLoadoutDao,
    private val shortcutDao: ToolShortcutDao,
    private val categoryDao: CategoryDao
) {

    /**
     * If several loadouts are flagged isActive, the first in list order wins, so DAO ordering
     * decides. An empty list gives null.
     */
    companion object {
        const val DEFAULT_LOADOUT_ID = "default"

        /**
         * Pure selection rule: if any loadout is flagged [ToolLoadoutEntity.isActive]
         * (a manual override) it wins; otherwise the first loadout whose profileId
         * matches [activeProfileId]; otherwise the first unbound loadout (a "base"
         * loadout, profileId null); otherwise any loadout; otherwise null.
         */
        fun chooseActive(
            loadouts: List<ToolLoadoutEntity>,
            activeProfileId: String
        ): ToolLoadoutEntity? =
            loadouts.firstOrNull { it.isActive }
                ?: loadouts.firstOrNull { it.profileId == activeProfileId }
                ?: loadouts.firstOrNull { it.profileId == null }
                ?: loadouts.firstOrNull()
    }

    /** Creates the "Default" loadout when there are no loadouts yet. */
    suspend fun ensureSeeded() {
        // Seeds only when the table is empty, so deleting every loadout makes the next call
        // recreate "Default".
        if (loadoutDao.count() == 0) {
            // isActive = false keeps the seed from acting as a manual override. profileId = null
            // makes it the fallback when no loadout is bound to the active profile.
            loadoutDao.upsert(
                ToolLoadoutEntity(
                    id = DEFAULT_LOADOUT_ID,
                    name = "Default",
                    profileId = null,
                    isActive = false
                )
            )
        }
    }

    /** All loadouts, each with its ordered tool entries resolved to domain models. */
    fun loadouts(): Flow<List<ToolLoadout>> = combine(
        loadoutDao.observeAll(),
        shortcutDao.observeAll(),
        shortcutDao.observeAllSecondaries(),
        categoryDao.observeByModule("TOOLS")
    ) { loadouts, shortcuts, secondaries, categories ->
        val resolver = Resolver(categories, secondaries)
        // A loadout with no shortcuts gets an empty entry list via orEmpty rather than being
        // dropped.
        val byLoadout = shortcuts.groupBy { it.loadoutId }
        loadouts.map { it.toDomain(byLoadout[it.id].orEmpty(), resolver) }
    }

    /**
     * The currently-active loadout and its entries, as a single re-emitting
     * state. Active, in priority order: (1) any [ToolLoadoutEntity.isActive]
     * manual override, wins over everything; (2) else the loadout whose
     * profileId matches [activeProfileId]; (3) else a loadout bound to *no*
     * profile (a "base" loadout); (4) else any loadout. Null when there are no
     * loadouts at all.
     */
    fun activeLoadout(activeProfileId: String): Flow<ToolLoadout?> = combine(
        loadoutDao.observeAll(),
        shortcutDao.observeAll(),
        shortcutDao.observeAllSecondaries(),
        categoryDao.observeByModule("TOOLS")
    ) { loadouts, shortcuts, secondaries, categories ->
        val active = chooseActive(loadouts, activeProfileId) ?: return@combine null
        val resolver = Resolver(categories, secondaries)
        // activeProfileId is fixed for this flow, so changes to loadouts, shortcuts or categories
        // re-emit. Switching profile needs a new call with the new id.
        active.toDomain(shortcuts.filter { it.loadoutId == active.id }, resolver)
    }

    suspend fun addApp(loadoutId: String, packageName: String) {
        // Unlike addInstalledApp, this neither seeds nor checks for duplicates. The entry goes to
        // the end via nextSortOrder with a blank label and no category.
        val entity = ToolShortcutEntity(
            id = UUID.randomUUID().toString(),
            packageName = packageName,
            customLabel = "",
            primaryCategoryId = null,
            aorTag = null,
            sortOrder = shortcutDao.nextSortOrder(loadoutId),
            pinnedToEmergency = false,
            loadoutId = loadoutId
        )
        shortcutDao.upsert(entity)
    }

    /**
     * Adds [packageName] to the current active loadout (see [activeLoadout] for
     * the priority order), copying the label and primary category from an
     * existing shortcut of the same package that has a primary category, if
     * one exists, otherwise with a blank label and no category. Never
     * duplicates when the package is already in the target loadout. Returns
     * false if there is no loadout or the package is already in it.
     */
    suspend fun addInstalledApp(activeProfileId: String, packageName: String): Boolean {
        ensureSeeded()
        // On a fresh install the seeded "Default" loadout is picked here by the base-loadout rule,
        // because it is unbound and not flagged active.
        val target = chooseActive(loadoutDao.getAllOnce(), activeProfileId) ?: return false
        // The new row gets a random UUID, so the upsert below never replaces an existing shortcut.
        // This lookup is the only thing stopping the same package appearing twice in one loadout.
        if (shortcutDao.getByLoadoutAndPackage(target.id, packageName) != null) return false
        // This searches every loadout, not just the target. It skips shortcuts without a primary
        // category so an uncategorized copy never supplies the label. With several matches, the
        // first in getAllOnce order wins.
        val existing = shortcutDao.getAllOnce()
            .firstOrNull { it.packageName == packageName && it.primaryCategoryId != null }
        val entity = ToolShortcutEntity(
            id = UUID.randomUUID().toString(),
            packageName = packageName,
            customLabel = existing?.customLabel ?: "",
            primaryCategoryId = existing?.primaryCategoryId,
            aorTag = null,
            sortOrder = shortcutDao.nextSortOrder(target.id),
            pinnedToEmergency = false,
            loadoutId = target.id
        )
        shortcutDao.upsert(entity)
        return true
    }

    /** Whether [packageName] is already a tool in the current active loadout. */
    suspend fun isInActiveLoadout(activeProfileId: String, packageName: String): Boolean {
        val target = chooseActive(loadoutDao.getAllOnce(), activeProfileId) ?: return false
        return shortcutDao.getByLoadoutAndPackage(target.id, packageName) != null
    }

    suspend fun removeApp(loadoutId: String, packageName: String) =
        shortcutDao.deleteByPackage(loadoutId, packageName)

    suspend fun setPinned(loadoutId: String, packageName: String, pinned: Boolean) =
        shortcutDao.setPinned(loadoutId, packageName, pinned)

    suspend fun updateEntryDetails(
        loadoutId: String, packageName: String, customLabel: String, aorTag: String?
    ) = shortcutDao.updateEntryDetails(loadoutId, packageName, customLabel, aorTag)

    /**
     * This writes positions 0, 1, 2… in list order, e.g. ["a", "b"] gives a=0, b=1. Packages left
     * out of the list keep their old sortOrder and may tie with a rewritten one.
     */
    suspend fun reorderEntries(loadoutId: String, orderedPackageNames: List<String>) =
        orderedPackageNames.forEachIndexed { index, pkg ->
            shortcutDao.setSortOrder(loadoutId, pkg, index)
        }

    // --- Category tagging ---

    /** Replaces a shortcut's single primary bucket. */
    suspend fun setPrimaryCategory(shortcutId: String, categoryId: String?) =
        shortcutDao.setPrimaryCategoryExclusive(shortcutId, categoryId)

    /** Adds a secondary category tag. */
    suspend fun addSecondaryCategory(shortcutId: String, categoryId: String) =
        shortcutDao.addSecondaryCategory(shortcutId, categoryId)

    /** Removes a secondary category tag. */
    suspend fun removeSecondaryCategory(shortcutId: String, categoryId: String) =
        shortcutDao.removeSecondary(shortcutId, categoryId)

    /**
     * Bulk-assigns [categoryId] as the primary bucket for every shortcut id in
     * [shortcutIds].
     */
    suspend fun setPrimaryForShortcuts(shortcutIds: Set<String>, categoryId: String?) =
        shortcutIds.forEach { shortcutDao.setPrimaryCategoryExclusive(it, categoryId) }

    /**
     * Bulk-adds [categoryId] as a *secondary* tag for every shortcut id in
     * [shortcutIds].
     */
    suspend fun addSecondaryToShortcuts(shortcutIds: Set<String>, categoryId: String) =
        shortcutIds.forEach { shortcutDao.addSecondaryCategory(it, categoryId) }

    // --- Loadout management (names bound to profiles, manual override, and
    // creating/deleting loadouts). Plain DAO passthroughs — callers re-read
    // the loadouts Flow for the result. ---

    /** Creates an empty loadout, optionally bound to [profileId]. Returns its id. */
    suspend fun createLoadout(name: String, profileId: String? = null): String {
        val id = UUID.randomUUID().toString()
        loadoutDao.upsert(
            ToolLoadoutEntity(
                id = id,
                name = name,
                profileId = profileId,
                isActive = false
            )
        )
        return id
    }

    /** Renames a loadout and binds/unbinds it to [profileId]. */
    suspend fun updateLoadoutDetails(id: String, name: String, profileId: String?) =
        loadoutDao.updateDetails(id, name, profileId)

    /** Deletes a loadout. */
    suspend fun deleteLoadout(loadoutId: String) = loadoutDao.delete(loadoutId)

    /** Which loadout (if any) is a manual override, observed reactively. */
    fun manualOverrideId(): Flow<String?> = loadoutDao.observeManualOverrideId()

    /** Forces [loadoutId] active, or clears the override with null. */
    suspend fun setManualOverride(loadoutId: String?) {
        // Null clears the override, so selection falls back to profile matching.
        if (loadoutId == null) loadoutDao.clearManualOverride()
        else loadoutDao.setManualOverride(loadoutId)
    }

    /** Every pinned entry, one per package. */
    fun pinnedApps(): Flow<List<ToolEntry>> = combine(
        shortcutDao.observePinned(),
        shortcutDao.observeAllSecondaries(),
        categoryDao.observeByModule("TOOLS")
    ) { pinned, secondaries, categories ->
        val resolver = Resolver(categories, secondaries)
        // The same package pinned in several loadouts yields one entry. distinctBy keeps the first
        // in observePinned order, so the label and categories come from that row.
        pinned.map(resolver::toDomainEntry).distinctBy { it.packageName }
    }

    // --- helpers ---

    /**
     * Resolves category ids on entities into domain [CategoryEntity] objects.
     * Built once per emission from the already-observed category + secondary
     * tables (lookups are map reads, not per-row database queries).
     */
    private class Resolver(
        categories: List<CategoryEntity>,
        secondaries: List<ToolShortcutCategoryEntity>
    ) {
        /**
         * associateBy keeps the last category when ids repeat.
         */
        private val catById: Map<String, CategoryEntity> = categories.associateBy { it.id }
        private val secIdsByShortcut: Map<String, List<String>> =
            secondaries.groupBy({ it.shortcutId }, { it.categoryId })

        /**
         * Categories are looked up only among the "TOOLS" module list. A primary id not found
         * there becomes null and unknown secondary ids are dropped, so a deleted or other-module
         * category never surfaces.
         */
        fun toDomainEntry(e: ToolShortcutEntity) = ToolEntry(
            id = e.id,
            packageName = e.packageName,
            customLabel = e.customLabel,
            primary = e.primaryCategoryId?.let(catById::get),
            secondaries = secIdsByShortcut[e.id].orEmpty().mapNotNull(catById::get),
            aorTag = e.aorTag,
            sortOrder = e.sortOrder,
            pinnedToEmergency = e.pinnedToEmergency
        )
    }

    /**
     * sortedBy is stable, so entries with equal sortOrder keep the order the DAO returned them in.
     */
    private fun ToolLoadoutEntity.toDomain(
        shortcuts: List<ToolShortcutEntity>,
        resolver: Resolver
    ) = ToolLoadout(
        id = id,
        name = name,
        profileId = profileId,
        appEntries = shortcuts.sortedBy { it.sortOrder }.map(resolver::toDomainEntry)
    )
}
