package com.quamevio.bastion.maps

import android.app.Application
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.database.MapPackageEntity
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.ui.theme.CategorySwatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.maplibre.geojson.Point

class MapsViewModel(application: Application) : AndroidViewModel(application) {
    private val annotationRepo: AnnotationRepository

    val omtPacks: StateFlow<List<OmtStyle.Pack>>

    val layerMeta: StateFlow<Map<String, MBTilesProvider.TileMeta>>

    val activeAttributions: StateFlow<List<MapCredits.Credit>>

    val importResults: Flow<MapImportResult>

    private val noticeEvents: Channel<String>

    val notices: Flow<String>

    private val emergencyPins: EmergencyPinRepository

    fun moveAnnotation(id: String, lat: Double, lng: Double) = viewModelScope.launch {
        // Point.fromLngLat takes longitude first, so lng and lat are swapped relative to this
        // method's parameters.
        annotationRepo.moveAnnotation(id, Point.fromLngLat(lng, lat).toJson())
    }

    fun deleteAnnotation(id: String) = viewModelScope.launch {
        annotationRepo.deleteAnnotation(id)
        // The annotation is gone, so any emergency pin pointing at it goes too.
        emergencyPins.unpinEverywhere(
            EmergencyPinKind.ANNOTATION, id,
        )
    }

    /** Name of the package being converted, or null: guards the sheet against a double run. */
    private val _converting = MutableStateFlow<String?>(null)
    val converting: StateFlow<String?> = _converting

    /**
     * Convert an overlay package to a drawing layer: parse it off the main thread, then hand it
     * to the converter. Only one conversion runs at a time.
     */
    fun convertOverlay(pkg: MapPackageEntity) {
        if (_converting.value != null) return
        // The guard is claimed before the coroutine launches, so a second call arriving before it
        // starts is still rejected.
        _converting.value = pkg.name
        viewModelScope.launch {
            // The finally releases the guard on every exit: unreadable file, early return,
            // exception or cancellation of viewModelScope.
            try { convert(pkg) } finally { _converting.value = null }
        }
    }

    private suspend fun convert(pkg: MapPackageEntity) {
        val doc = withContext(Dispatchers.IO) { parseOverlay(pkg) }
        // A null parse means the package could not be read; nothing is converted.
        if (doc == null) {
            noticeEvents.send("\"${pkg.name}\" could not be read.")
            return
        }
        // Swatch colours are packed into ARGB ints here, so the converter on Dispatchers.Default
        // receives only names and ints.
        val categories = CategorySwatch.entries.map { it.name to it.color.toArgb() }
        val result = withContext(Dispatchers.Default) {
            convertDocument(doc, pkg, categories)
        }
        when (result) {
            OverlayConverter.Result.Empty ->
                noticeEvents.send("\"${pkg.name}\" has nothing to convert.")
            is OverlayConverter.Result.TooLarge ->
                noticeEvents.send(
                    "\"${pkg.name}\" has ${result.count} shapes — too many for a drawing layer " +
                        "(limit 2000). It stays a read-only layer.",
                )
            is OverlayConverter.Result.Converted -> {
                val added = annotationRepo.addConvertedLayer(result.layer)
                if (added) {
                    // Switch the overlay off so the map is not drawn twice.
                    setLayerVisible(pkg.id, false)
                    LayerSheetMemory.setLastTab(LayerSheetTab.ANNOTATIONS)
                    // The count drives the wording: exactly 1 reads "object", anything else,
                    // including 0, reads "objects".
                    val objects = result.layer.objects.size
                    // With 3 skipped the suffix is " (3 unreadable skipped)"; with 0 it is empty.
                    val skipped = if (result.skipped > 0) " (${result.skipped} unreadable skipped)" else ""
                    noticeEvents.send(
                        "Drawing layer \"${result.layer.layer.name}\" created with $objects " +
                            "${if (objects == 1) "object" else "objects"}$skipped. " +
                            "The overlay was switched off.",
                    )
                } else {
                    // The layer already exists: point at it instead of overwriting it.
                    val existing = annotationRepo.layer(result.layer.layer.id)?.name ?: pkg.name
                    // Both outcomes open the Annotations tab, so the user lands where the drawing
                    // layer lives.
                    LayerSheetMemory.setLastTab(LayerSheetTab.ANNOTATIONS)
                    noticeEvents.send(
                        "Already converted — the drawing layer \"$existing\" is under Annotations.",
                    )
                }
            }
        }
    }

    val tileLayers: StateFlow<List<ResolvedLayer>>
}
