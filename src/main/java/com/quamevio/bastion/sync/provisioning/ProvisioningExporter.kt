/*
 * Builds one in-memory ProvisioningBundle snapshot from the DAOs and repositories without writing
 * anything back. Category, profile and server rows are copied into bundle records. The global
 * emergency pins drive two steps: their LOCATION refIds pick which waypoints go out, and each pin
 * becomes a base pin. The tool categories fetched first are reused to turn shortcut category ids
 * into names.
 */
package com.quamevio.bastion.sync.provisioning

import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.database.CategoryDao
import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.database.EmergencyPinDao
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.database.ToolLoadoutDao
import com.quamevio.bastion.database.ToolShortcutDao
import com.quamevio.bastion.database.WaypointDao
import com.quamevio.bastion.sync.SyncServerProfileRepository

/**
 * What we export — the base's **system data**: the non-built-in LIBRARY and TOOLS categories, every profile
 * except the general one, the sync server catalog, the Tool Launcher's loadouts, the waypoints pinned as base
 * LOCATION pins, and the base emergency pins (apps, locations and documents), plus the license code and
 * revocations handed in by the caller.
 */
class ProvisioningExporter(
    private val categoryDao: CategoryDao,
    private val waypointDao: WaypointDao,
    private val documentDao: DocumentDao,
    private val loadoutDao: ToolLoadoutDao,
    private val shortcutDao: ToolShortcutDao,
    private val profileRepo: ProfileRepository,
    private val serverRepo: SyncServerProfileRepository,
    private val emergencyPinDao: EmergencyPinDao,
) {
    /**
     * sourceLabel and revocations pass through unchanged. A null licenseCode becomes an empty
     * string, and any other code is trimmed.
     */
    suspend fun export(
        sourceLabel: String,
        licenseCode: String? = null,
        revocations: List<ProvisioningBundle.Revocation> = emptyList(),
    ): ProvisioningBundle {
        val libraryCats = categoryDao.getByModule("LIBRARY")
        val toolCats = categoryDao.getByModule("TOOLS")
        // Rows come out as all LIBRARY categories, then all TOOLS categories, each in the order
        // getByModule returns them.
        val categories = (libraryCats + toolCats)
            .filter { !it.isBuiltIn }
            .map { ProvisioningBundle.Category(it.module, it.name, it.colorToken, it.sortOrder) }

        val general = OperationalProfile.general()
        // The general profile is mapped into the same four-field record shape, so each stored
        // profile can be compared to it with equals and left out.
        val generalProfile = ProvisioningBundle.Profile(general.id, general.name, general.aor?.name, general.locationContext)
        val profiles = profileRepo.loadAll()
            .map { ProvisioningBundle.Profile(it.id, it.name, it.aor?.name, it.locationContext) }
            .filter { it != generalProfile }

        // The authType and transport enums are exported as their constant names.
        val servers = serverRepo.loadAll().map {
            ProvisioningBundle.Server(it.id, it.name, it.host, it.port, it.username, it.authType.name, it.transport.name, it.remotePath, it.isDefault)
        }

        // Only waypoints pinned as base LOCATION pins are exported
        val baseRefIds = emergencyPinDao.getGlobalOnce()
            .filter { it.kind == "LOCATION" }
            .map { it.refId }
            .toSet()

        // A LOCATION pin whose refId matches no waypoint adds nothing here.
        val waypoints = waypointDao.getAllOnce().filter { it.id in baseRefIds }
            .map { ProvisioningBundle.Waypoint(it.id, it.title, it.lat, it.lng, it.mgrs, it.notes, it.aorTag) }

        // Tool Launcher loadouts. Each shortcut's category is exported by *name*, looked up among the tool categories.
        val toolCatIdToName = toolCats.associate { it.id to it.name }
        // Grouping once lets each loadout find its shortcuts with a single map lookup. If a
        // shortcut's category id is not among the tool categories, its category name is null.
        val shortcutsByLoadout = shortcutDao.getAllOnce().groupBy { it.loadoutId }
        val loadouts = loadoutDao.getAllOnce().map { l ->
            ProvisioningBundle.Loadout(
                id = l.id, name = l.name, profileId = l.profileId,
                apps = (shortcutsByLoadout[l.id] ?: emptyList()).sortedBy { it.sortOrder }.map { s ->
                    ProvisioningBundle.Loadout.App(s.packageName, s.customLabel, s.primaryCategoryId?.let { toolCatIdToName[it] }, s.sortOrder)
                },
            )
        }

        // The pins are read again here. A stored kind string that matches no EmergencyPinKind
        // constant makes valueOf throw, and that pin is skipped.
        val basePins = emergencyPinDao.getGlobalOnce().mapNotNull { pin ->
            val kind = runCatching { EmergencyPinKind.valueOf(pin.kind) }.getOrNull() ?: return@mapNotNull null
            when (kind) {
                // APP pins use the refId as both reference and label. LOCATION and DOCUMENT pins
                // are dropped when their row is missing, and documents are referenced by md5
                // rather than row id.
                EmergencyPinKind.APP -> ProvisioningBundle.BasePin(kind.name, pin.refId, pin.refId)
                EmergencyPinKind.LOCATION -> waypointDao.getById(pin.refId)?.let { ProvisioningBundle.BasePin(kind.name, it.id, it.title) }
                EmergencyPinKind.DOCUMENT -> documentDao.getById(pin.refId)?.let { ProvisioningBundle.BasePin(kind.name, it.md5, it.title) }
                EmergencyPinKind.ANNOTATION, EmergencyPinKind.ANNOTATION_LAYER -> null // Annotations are not exported
            }
        }

        // createdAt is the wall-clock time in milliseconds when the bundle is assembled.
        return ProvisioningBundle(
            createdAt = System.currentTimeMillis(), sourceLabel = sourceLabel,
            categories = categories, profiles = profiles, loadouts = loadouts, servers = servers,
            waypoints = waypoints, basePins = basePins,
            license = licenseCode?.trim().orEmpty(), revocations = revocations,
        )
    }
}
