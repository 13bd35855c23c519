package com.quamevio.bastion.maps

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Ref ids of the emergency pins of kind ANNOTATION. */
internal fun pinnedAnnotationIds(model: MapsViewModel): StateFlow<Set<String>> =
    model.db.emergencyPinDao().observeAll()
        .map { rows -> rows.filter { it.kind == "ANNOTATION" }.mapTo(mutableSetOf()) { it.refId } }
        .stateIn(model.viewModelScope, SharingStarted.Eagerly, emptySet())
