package com.quamevio.bastion.sync.provisioning

import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.database.CategoryDao
import com.quamevio.bastion.database.CategoryResolver
import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.database.ToolLoadoutDao
import com.quamevio.bastion.database.ToolLoadoutEntity
import com.quamevio.bastion.database.ToolShortcutDao
import com.quamevio.bastion.database.ToolShortcutEntity
import com.quamevio.bastion.database.WaypointDao
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.sync.SyncServerProfileRepository
import com.quamevio.bastion.sync.model.AuthType
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import java.util.UUID

/**
 * Idempotent, **stable-ID** merge of a [ProvisioningBundle]. Stable IDs + last-write-wins
 * make repeat imports no-ops and reconcile against whatever an already-installed device
 * holds.
 *
 *  Merge order (dependency-safe): categories →
 *  waypoints → profiles (bare) → servers → loadouts → base pins (bare refs, doc deferred).
 */
class ProvisioningMerger(
    private val categoryDao: CategoryDao,
    private val waypointDao: WaypointDao,
    private val documentDao: DocumentDao,
    private val loadoutDao: ToolLoadoutDao,
    private val shortcutDao: ToolShortcutDao,
    private val profileRepo: ProfileRepository,
    private val serverRepo: SyncServerProfileRepository,
    private val emergencyPins: EmergencyPinRepository,
    private val deferredPins: DeferredPinStore,
) {
    private val categoryResolver = CategoryResolver(categoryDao)

    /** A per-section breakdown of the merge. */
    data class Result(
        val categories: Int = 0,
        val waypoints: Int = 0,
        val profiles: Int = 0,
        val servers: Int = 0,
        val loadouts: Int = 0,
        val apps: Int = 0,
        val basePins: Int = 0,
        val deferred: Int = 0,
    )

    suspend fun merge(bundle: ProvisioningBundle): Result {
        val cats = mergeCategories(bundle.categories)
        val wps = mergeWaypoints(bundle.waypoints)
        val profs = mergeProfiles(bundle.profiles)
        val srvs = mergeServers(bundle.servers)
        val (loadouts, apps) = mergeLoadouts(bundle.loadouts)
        // Pins run last because LOCATION refs are checked against waypoints upserted earlier in
        // this same call. A pin whose waypoint arrives in this bundle therefore resolves now
        // instead of staying deferred.
        val (pinsApplied, pinsDeferred) = mergeBasePins(bundle.basePins)
        // Each count is the number of bundle items processed, not the number of rows that actually
        // changed, so a repeat import reports the same counts.
        return Result(cats, wps, profs, srvs, loadouts, apps, pinsApplied, pinsDeferred)
    }

    private suspend fun mergeCategories(items: List<ProvisioningBundle.Category>): Int {
        var n = 0
        for (c in items) {
            // A null result skips the category entirely, and it is not counted.
            val found = categoryResolver.findOrCreateExact(c.module, c.name, c.colorToken, c.sortOrder) ?: continue
            val (existing, created) = found
            // A freshly created row already carries the bundle's values; an existing one is refreshed.
            if (!created) {
                categoryDao.update(existing.copy(colorToken = c.colorToken, sortOrder = c.sortOrder))
            }
            n++
        }
        return n
    }

    private suspend fun mergeWaypoints(items: List<ProvisioningBundle.Waypoint>): Int {
        var n = 0
        for (w in items) {
            // Preserve the device-local user nickname across the re-import: every firm-derived
            // field below is overwritten by the merge, but `alias` is device-local by contract,
            // so carry it forward from the row being replaced (or keep its old title when that differs).
            val existing = waypointDao.getById(w.id)
            // For example, a row titled "Ridge" with no alias, re-imported as "Hill 402", is saved
            // with title "Hill 402" and alias "Ridge". `createdAt` and the emergency-pin flag also
            // survive the upsert.
            waypointDao.upsert(
                WaypointEntity(
                    id = w.id,
                    title = w.title,
                    lat = w.lat,
                    lng = w.lng,
                    mgrs = w.mgrs,
                    notes = w.notes,
                    aorTag = w.aorTag,
                    createdAt = existing?.createdAt ?: System.currentTimeMillis(),
                    pinnedToEmergency = existing?.pinnedToEmergency ?: false,
                    alias = existing?.alias ?: existing?.title?.takeIf { it != w.title },
                )
            )
            n++
        }
        return n
    }

    private suspend fun mergeProfiles(items: List<ProvisioningBundle.Profile>): Int {
        // With nothing to merge, this skips loading every stored profile.
        if (items.isEmpty()) return 0
        val existing = profileRepo.loadAll().associateBy { it.id }
        var n = 0
        for (p in items) {
            // An unknown or null AOR string becomes null, which clears the AOR on a prior profile
            // instead of keeping its old value.
            val aorTag = p.aor?.let { runCatching { AOR.valueOf(it) }.getOrNull() }
            val prior = existing[p.id]
            val merged = prior?.copy(name = p.name, aor = aorTag, locationContext = p.locationContext)
                ?: OperationalProfile(id = p.id, name = p.name, aor = aorTag, locationContext = p.locationContext)
            profileRepo.save(merged)
            n++
        }
        return n
    }

    private suspend fun mergeServers(items: List<ProvisioningBundle.Server>): Int {
        var n = 0
        for (s in items) {
            // Re-fetch each pass: `save` may have just changed the default out from under us.
            val existing = serverRepo.loadAll().firstOrNull { it.id == s.id }
            val currentDefault = serverRepo.defaultProfile()
            // A server that is already default stays so; otherwise the bundle may only claim the
            // default when no other server holds it.
            val isDefault = existing?.isDefault == true ||
                ((currentDefault == null || currentDefault.id == s.id) && s.isDefault)
            // For example, if A is the local default and the bundle marks B as default, B is saved
            // as non-default and A keeps the default. If no default exists yet, B takes it.
            serverRepo.save(
                SyncServerProfile(
                    id = s.id,
                    name = s.name,
                    host = s.host,
                    port = s.port,
                    username = s.username,
                    authType = AuthType.fromKey(s.authType),
                    privateKeyPath = existing?.privateKeyPath, // secrets stay device-local
                    transport = Transport.fromKey(s.transport),
                    remotePath = s.remotePath,
                    isDefault = isDefault,
                    hostKeyFingerprint = existing?.hostKeyFingerprint,
                    // The bundle carries neither; a re-import keeps what this device set.
                    sourceKind = existing?.sourceKind ?: SourceKind.HOME,
                    lane = existing?.lane,
                ),
                null,
                null,
            )
            n++
        }
        return n
    }

    private suspend fun mergeLoadouts(items: List<ProvisioningBundle.Loadout>): Pair<Int, Int> {
        var loadouts = 0
        var apps = 0
        for (l in items) {
            // Preserve `isActive` of a loadout the user already made active.
            val existing = loadoutDao.getById(l.id)
            // New loadouts always start inactive. `updateDetails` touches only the name and
            // profile, so an existing loadout keeps its active flag.
            if (existing == null) {
                loadoutDao.upsert(ToolLoadoutEntity(id = l.id, name = l.name, profileId = l.profileId, isActive = false))
            } else {
                loadoutDao.updateDetails(l.id, l.name, l.profileId)
            }
            loadouts++
            for (a in l.apps) {
                val existingApp = shortcutDao.getByLoadoutAndPackage(l.id, a.packageName)
                // Names are looked up only in the "TOOLS" module. A blank, missing or unmatched
                // name keeps the shortcut's current category, which is null for a new one.
                val primaryId = a.primaryCategoryName
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { categoryResolver.find("TOOLS", it)?.id }
                    ?: existingApp?.primaryCategoryId
                shortcutDao.upsert(
                    ToolShortcutEntity(
                        id = existingApp?.id ?: UUID.randomUUID().toString(),
                        packageName = a.packageName,
                        customLabel = a.customLabel,
                        primaryCategoryId = primaryId,
                        aorTag = existingApp?.aorTag,
                        sortOrder = a.sortOrder,
                        pinnedToEmergency = existingApp?.pinnedToEmergency ?: false,
                        loadoutId = l.id,
                    )
                )
                apps++
            }
        }
        return loadouts to apps
    }

    /**
     * Apply carried base pins (plus any previously deferred ones), resolving targets by the
     * portable refs. Unresolved ones are kept deferred for the next import. Annotation pins
     * are always deferred (no stable annotation ID).
     */
    private suspend fun mergeBasePins(fromBundle: List<ProvisioningBundle.BasePin>): Pair<Int, Int> {
        val prior = deferredPins.pending()
        // Prior deferred pins come first, so when the bundle repeats the same kind and ref,
        // `distinctBy` keeps the stored copy. Each pin is then applied at most once per merge.
        val combined = (prior + fromBundle).distinctBy { it.kind to it.ref }
        var applied = 0
        val stillDeferred = mutableListOf<ProvisioningBundle.BasePin>()
        for (pin in combined) {
            // A kind string that does not name an `EmergencyPinKind` is skipped and never added to
            // `stillDeferred`, so it is dropped from the store for good.
            val kind = runCatching { EmergencyPinKind.valueOf(pin.kind) }.getOrNull() ?: continue
            val localRef = resolveBasePinRef(kind, pin.ref)
            if (localRef == null) {
                stillDeferred += pin
            } else {
                emergencyPins.pin(kind, localRef, true, null)
                applied++
            }
        }
        // This replaces the whole deferred set rather than appending to it. When every pin
        // resolves, the list is empty and the store is cleared.
        deferredPins.set(stillDeferred)
        return applied to stillDeferred.size
    }

    private suspend fun resolveBasePinRef(kind: EmergencyPinKind, ref: String): String? = when (kind) {
        EmergencyPinKind.APP -> ref // package name, portable as-is
        EmergencyPinKind.LOCATION -> if (waypointDao.getById(ref) != null) ref else null
        // Documents travel by content MD5 and map to whatever local id holds that content. No
        // match keeps the pin deferred.
        EmergencyPinKind.DOCUMENT -> documentDao.getByMd5(ref)?.id
        // No stable annotation ID to resolve against; keep deferred.
        EmergencyPinKind.ANNOTATION, EmergencyPinKind.ANNOTATION_LAYER -> null
    }
}
