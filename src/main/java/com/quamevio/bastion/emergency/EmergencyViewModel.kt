package com.quamevio.bastion.emergency

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.maps.AnnotationOverlay
import com.quamevio.bastion.maps.CoordinateConverter
import com.quamevio.bastion.maps.MapFocusHandoff
import com.quamevio.bastion.sync.provisioning.DeferredPinStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Builds the emergency home screen's pinned items for a profile, sharing the app's "bastion_prefs"
 * with the map focus handoff and the deferred pin store.
 */
class EmergencyViewModel(app: Application) : AndroidViewModel(app) {

    private val db = BastionDatabase.getInstance(app)
    private val prefs: SharedPreferences = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private val pins = EmergencyPinRepository(db.emergencyPinDao())
    internal val documentDao = db.documentDao()
    internal val waypointDao = db.waypointDao()
    internal val annotationDao = db.annotationDao()
    internal val annotationLayerDao = db.annotationLayerDao()
    internal val deferredPins = DeferredPinStore(prefs)
    private val pm = app.packageManager

    /** Set the "center the map on this" handoff for the waypoint [id]. */
    fun requestWaypointFocus(id: String) = MapFocusHandoff.requestWaypoint(prefs, id)
    fun requestAnnotationFocus(id: String) = MapFocusHandoff.requestAnnotation(prefs, id)
    fun requestAnnotationLayerFocus(id: String) = MapFocusHandoff.requestLayer(prefs, id)

    /**
     * Every emission of the profile's pins re-reads the DAOs and the deferred pins. Deferred pins
     * therefore refresh only when the pin flow emits again. Pins whose target row is gone are
     * dropped, but APP pins are always kept.
     */
    fun observe(profileId: String): Flow<EmergencyPinsUi> =
        pins.observeForProfile(profileId).map { pinList ->
            val resolvedDocs = pinList.filter { it.kind == "DOCUMENT" }
                .mapNotNull { pin -> documentDao.getById(pin.refId)?.let { PinnedDocUi(it.id, it.title) } }
            // Deferred doc pins: id not resolvable yet — pin.label holds the title for display.
            val deferredDocs = deferredPins.pending()
                .filter { it.kind == "DOCUMENT" }
                .map { PinnedDocUi("", it.label.ifBlank { "Pinned document" }, false) }
            // LOCATION pins are waypoints. Resolve each to its title + MGRS so the home
            // screen shows something useful; missing waypoints are filtered out.
            val locs = pinList.filter { it.kind == "LOCATION" }
                .mapNotNull { pin -> waypointDao.getById(pin.refId)?.let { PinnedLocationUi(it.id, it.title, "Waypoint · ${it.mgrs}", LocKind.WAYPOINT) } }
            // ANNOTATION pins are drawn map objects. Resolve each to a label
            // + a coordinate readout (MGRS of its center) so the home screen shows something useful.
            val annos = pinList.filter { it.kind == "ANNOTATION" }
                .mapNotNull { pin ->
                    annotationDao.getById(pin.refId)?.let { a ->
                        val typeWord = a.type.lowercase().replaceFirstChar { it.uppercase() }
                        // The center can be null, and then the subtitle falls back to the type
                        // word instead of an MGRS readout.
                        val center = AnnotationOverlay.centerPoint(a.geometryJson)
                        val coord = center?.let { (lat, lon) -> CoordinateConverter.toMgrs(lat, lon) }
                        PinnedLocationUi(
                            refId = a.id,
                            title = a.notes.ifBlank { typeWord },
                            subtitle = "Annotation · ${coord ?: typeWord}",
                            kind = LocKind.ANNOTATION,
                        )
                    }
                }
            // ANNOTATION_LAYER pins are whole layers, not individual drawn objects. Resolve each to
            // the layer's name + its object count.
            val layers = pinList.filter { it.kind == "ANNOTATION_LAYER" }
                .mapNotNull { pin ->
                    annotationLayerDao.getById(pin.refId)?.let { layer ->
                        val n = annotationDao.getForLayer(layer.id).size
                        // The count covers every annotation in the layer: 1 gives "1 object",
                        // while 0 or 3 give "0 objects" or "3 objects".
                        PinnedLocationUi(
                            refId = layer.id,
                            title = layer.name,
                            subtitle = "Layer · $n object${if (n == 1) "" else "s"}",
                            kind = LocKind.LAYER,
                        )
                    }
                }
            // APP pins are other installed apps. Resolve to a display label (or the package name
            // itself as a fallback).
            val apps = pinList.filter { it.kind == "APP" }
                .map { resolveApp(it.refId) }
            // Resolved documents come before deferred ones. Locations are grouped as waypoints,
            // then annotations, then layers, so the pins' own order holds only within each group.
            EmergencyPinsUi(
                documents = resolvedDocs + deferredDocs,
                locations = locs + annos + layers,
                apps = apps,
            )
        }

    /** Resolve a package name to a user-facing app. `installed` tracks whether the package is
     *  actually on this device. */
    private fun resolveApp(packageName: String): PinnedAppUi =
        try {
            val info = pm.getApplicationInfo(packageName, 0)
            PinnedAppUi(packageName, pm.getApplicationLabel(info).toString(), installed = true)
        } catch (_: PackageManager.NameNotFoundException) {
            // An uninstalled package still yields an entry, labelled with its package name and
            // marked not installed, so the pin stays visible.
            PinnedAppUi(packageName, packageName, installed = false)
        }
}
