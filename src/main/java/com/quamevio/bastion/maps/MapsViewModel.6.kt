package com.quamevio.bastion.maps

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.database.MapPackageEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.sync.RecallSender
import com.quamevio.bastion.sync.SyncIndexStore
import com.quamevio.bastion.sync.provisioning.ProvisioningBundle
import com.quamevio.bastion.sync.provisioning.RevocationStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

class MapsViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var prefs: SharedPreferences
    private lateinit var waypointRepo: WaypointRepository
    private lateinit var mapPackages: MapPackageRepository
    private lateinit var layerStore: LayerStateStore
    private lateinit var activeProfileId: MutableStateFlow<String>
    private lateinit var layerStates: MutableStateFlow<Map<String, MapLayerState>>
    private lateinit var tileLayers: StateFlow<List<ResolvedLayer>>
    private lateinit var metaCache: MutableMap<String, MBTilesProvider.TileMeta>
    private lateinit var overlayCache: MutableMap<String, KmlParser.KmlDocument>
    private lateinit var revocationStore: RevocationStore
    private lateinit var license: LicenseManager
    private lateinit var enterpriseStore: EnterpriseIdentityStore
    internal lateinit var emergencyPins: EmergencyPinRepository
    lateinit var pinnedWaypointIds: StateFlow<Set<String>>
        private set
    lateinit var pinnedAnnotationIds: StateFlow<Set<String>>
        private set

    fun deletePackage(pkg: MapPackageEntity) {
        // Neither the built-in "base-world" package nor the package behind the current base tile
        // layer can be deleted. When no base layer exists, effectiveBaseId() is null and only
        // "base-world" is protected.
        if (pkg.id == "base-world" || pkg.id == effectiveBaseId()) return
        viewModelScope.launch {
            mapPackages.delete(pkg)
            // Forget the package's filename in the maps sync index.
            SyncIndexStore(prefs).forget("maps", File(pkg.filePath).name)
            // These caches are keyed by package id, so stale entries are dropped.
            metaCache.remove(pkg.id)
            overlayCache.remove(pkg.id)
            // A new map is assigned so the StateFlow sees a changed value and emits.
            layerStates.value = layerStates.value.toMutableMap().also { it.remove(pkg.id) }
            // Saved after removal so the deleted package's layer state is not restored later.
            layerStore.save(layerStates.value.values)
        }
    }

    /** Id of the package behind the first base tile layer, if any. */
    private fun effectiveBaseId(): String? =
        tileLayers.value.firstOrNull { it.isBase }?.pkg?.id

    /**
     * Both an enterprise unlock and the GOLD_ADMIN role are required.
     */
    fun canRecall(): Boolean =
        license.isEnterpriseUnlocked() && enterpriseStore.load().role == EnterpriseRole.GOLD_ADMIN

    /** Recall: record and block the map, request the recall to be sent, then delete it. */
    fun recallPackage(pkg: MapPackageEntity, reason: String) {
        // Same guard as deletePackage, checked before anything is recorded, so a protected base
        // map never gets a revocation entry or a recall request.
        if (pkg.id == "base-world" || pkg.id == effectiveBaseId()) return
        viewModelScope.launch {
            // Persist + block before requesting the recall to be sent.
            revocationStore.addIssue(
                ProvisioningBundle.Revocation("MAP", pkg.md5, reason),
                pkg.name,
            )
            // The block is keyed by the package's md5, not its id, so it applies to any package
            // with the same content.
            revocationStore.block(pkg.md5)
            RecallSender.request()
        }
        // This runs outside the coroutine above, and deletePackage launches its own.
        deletePackage(pkg)
    }

    fun createWaypoint(title: String, lat: Double, lng: Double, notes: String, activeProfile: OperationalProfile) {
        viewModelScope.launch { waypointRepo.create(title, lat, lng, notes, activeProfile) }
    }

    fun moveWaypoint(waypoint: WaypointEntity, lat: Double, lng: Double) {
        viewModelScope.launch { waypointRepo.move(waypoint, lat, lng) }
    }

    fun updateWaypoint(waypoint: WaypointEntity, title: String, notes: String) {
        viewModelScope.launch { waypointRepo.update(waypoint, title, notes) }
    }

    /** Pin a waypoint as an emergency location pin. */
    fun pinWaypoint(waypointId: String, global: Boolean) {
        viewModelScope.launch {
            // The profile id is read when the pin is made.
            emergencyPins.pin(
                EmergencyPinKind.LOCATION,
                waypointId, global, activeProfileId.value,
            )
        }
    }

    fun unpinWaypoint(waypointId: String) {
        viewModelScope.launch {
            // Removes the pin in every scope, whether it was pinned globally or per profile.
            emergencyPins.unpinEverywhere(
                EmergencyPinKind.LOCATION, waypointId,
            )
        }
    }

    fun pinAnnotation(annotationId: String, global: Boolean) {
        viewModelScope.launch {
            emergencyPins.pin(
                EmergencyPinKind.ANNOTATION,
                annotationId, global, activeProfileId.value,
            )
        }
    }

}
