package com.quamevio.bastion.maps

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationType
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.emergency.EmergencyPinRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.maplibre.geojson.Point

class MapsViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = MapPrefs.get(application)
    private val annotationRepo = AnnotationRepository(BastionDatabase.get(application))

    /** The AOR that newly created layers belong to. */
    private val activeAor: MutableStateFlow<String> = MutableStateFlow("ALL")

    // ---- Layer editing ----
    private val _editLayerId = MutableStateFlow<String?>(null)
    val editLayerId: StateFlow<String?> = _editLayerId
    private val _droppedPins = MutableStateFlow<List<String>>(emptyList())
    /**
     * Eager sharing keeps the count current even before the UI collects it. It starts at 0.
     */
    val droppedPinCount: StateFlow<Int> = _droppedPins.map { it.size }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    /** true = place pins/shape points at the fixed crosshair (center of view);
     *  false = drop at the press. */
    private val _placeAtCrosshair = MutableStateFlow(prefs.getBoolean("annot_place_at_crosshair", true))
    val placeAtCrosshair: StateFlow<Boolean> = _placeAtCrosshair

    /** Emergency pin store, cleared of a layer's pins when the layer is deleted. */
    private val emergencyPins = EmergencyPinRepository.get(application)

    fun deleteAnnotationLayer(id: String) = viewModelScope.launch {
        annotationRepo.deleteLayer(id)
        // Drop any emergency pins that still point at the deleted layer.
        emergencyPins.unpinEverywhere(EmergencyPinKind.ANNOTATION_LAYER, id)
    }

    /**
     * Move a layer one step up or down the active list by swapping its sort
     * order with that of its neighbour.
     */
    fun moveAnnotationLayer(id: String, up: Boolean) {
        viewModelScope.launch {
            val current = annotationLayers.value
            val fromIndex = current.indexOfFirst { it.id == id }
            if (fromIndex < 0) return@launch
            // Index 0 cannot move up and the last index cannot move down; both cases return
            // without writing.
            val toIndex = if (up) fromIndex - 1 else fromIndex + 1
            if (toIndex < 0 || toIndex >= current.size) return@launch
            val mine = current[fromIndex]
            val theirs = current[toIndex]
            // The two layers trade sort orders. If both already share the same value, the list
            // order stays unchanged.
            annotationRepo.setLayerSortOrder(mine.id, theirs.sortOrder)
            annotationRepo.setLayerSortOrder(theirs.id, mine.sortOrder)
        }
    }

    fun createAndEditLayer(name: String) {
        viewModelScope.launch {
            // The name is trimmed and the layer joins the current AOR. Editing switches to it only
            // after the id exists.
            val id = annotationRepo.createLayer(name.trim(), activeAor.value)
            _editLayerId.value = id
            _droppedPins.value = emptyList()
        }
    }
    /**
     * Clearing the dropped pins keeps undo from reaching pins from an earlier editing session.
     */
    fun editLayer(id: String) { _editLayerId.value = id; _droppedPins.value = emptyList() }
    fun endEdit() { _editLayerId.value = null; _droppedPins.value = emptyList() }
    fun setPlaceAtCrosshair(on: Boolean) {
        _placeAtCrosshair.value = on
        // This key must match the one read when _placeAtCrosshair is created, so the choice
        // survives restarts.
        prefs.edit().putBoolean("annot_place_at_crosshair", on).apply()
    }
    fun undoLastPin() {
        // An empty list makes undo a no-op. The id leaves the list before its annotation is
        // deleted, so repeated taps move back through earlier pins.
        val id = _droppedPins.value.lastOrNull() ?: return
        _droppedPins.value = _droppedPins.value.dropLast(1)
        deleteAnnotation(id)
    }
    fun layerObjects(layerId: String): Flow<List<AnnotationEntity>> = annotationRepo.observeAnnotationsForLayer(layerId)
    suspend fun annotationById(id: String?) = annotationRepo.annotation(id)

    fun requestAnnotationFocus(id: String) = MapFocusHandoff.requestAnnotation(prefs, id)
    fun consumeAnnotationFocus(): String? = MapFocusHandoff.consumeAnnotation(prefs)

    // ---- Annotations on layers ----
    fun addShape(layerId: String, type: AnnotationType, geometryJson: String, notes: String, colorToken: String?) {
        viewModelScope.launch {
            annotationRepo.addAnnotation(layerId, type, geometryJson, notes, colorToken, null)
        }
    }

    fun addPin(layerId: String, lat: Double, lng: Double, notes: String, colorToken: String?, icon: String?) {
        viewModelScope.launch {
            // Point.fromLngLat takes longitude first, so lng comes before lat here.
            val geom = Point.fromLngLat(lng, lat).toJson()
            val id = annotationRepo.addAnnotation(layerId, AnnotationType.PIN, geom, notes, colorToken, icon)
            // Only pins dropped on the layer being edited are recorded, so undo never reaches pins
            // added to other layers.
            if (_editLayerId.value == layerId) {
                _droppedPins.value = _droppedPins.value + id
            }
        }
    }

    fun updateAnnotationMeta(id: String, notes: String, colorToken: String?, icon: String?) = viewModelScope.launch { annotationRepo.updateAnnotationMeta(id, notes, colorToken, icon) }

}
