/*
 * Small Compose pieces for a sheet that manages annotation layers, all driven by MutableState
 * objects the caller owns and passes in. The search field and the add button share one query
 * state, so text typed into the field decides whether adding is allowed. The new-layer, add and
 * cancel buttons all flip one shared showAdd flag to open or close the add flow. The confirm
 * helpers always call their callback first and then clear the pending state, so the callback still
 * gets the selected layer.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.database.AnnotationLayerEntity

@Composable
internal fun LayerSearchField(query: MutableState<String>) {
    // Every edit is written straight back into query, so other readers of that state recompose
    // with the new text.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(LayerManagerCopy.SEARCH_PLACEHOLDER) }
    )
}

@Composable
private fun AddLayerButton(
    onAdd: (String) -> Unit,
    query: MutableState<String>,
    showAdd: MutableState<Boolean>
) {
    // The name is trimmed before onAdd, and the button stays disabled while the query is blank. So
    // onAdd never gets an empty name; for example "  Trails " becomes "Trails".
    TextButton(
        onClick = {
            onAdd(query.value.trim())
            showAdd.value = false
        },
        enabled = query.value.isNotBlank()
    ) { Text(LayerManagerCopy.ACTION_ADD_AND_DRAW) }
}

@Composable
private fun CancelAddButton(showAdd: MutableState<Boolean>) {
    TextButton(onClick = { showAdd.value = false }) {
        Text(LayerManagerCopy.CANCEL)
    }
}

@Composable
private fun LayerListEmptyItem(canAdd: Boolean, isEmpty: Boolean, showAdd: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The new-layer button is shown only when adding is allowed.
        if (canAdd) {
            TextButton(onClick = { showAdd.value = true }) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 4.dp)
                )
                Text(LayerManagerCopy.NEW_LAYER)
            }
        }
        when {
            isEmpty -> {
                Text(
                    if (canAdd) "Add a layer, then tap the map to drop pins." else "No annotation layers yet. Open the viewer to draw one.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            !canAdd -> {
                Text(
                    "Open the viewer to draw. Toggle, reorder, or remove here.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }
        }
    }
}

private fun confirmDeleteLayer(
    onDelete: (Long) -> Unit,
    layer: MapsViewModel.ResolvedLayer,
    pendingDelete: MutableState<MapsViewModel.ResolvedLayer?>
) {
    // The layer's pkg id is passed on, not the ResolvedLayer itself.
    onDelete(layer.pkg.id)
    pendingDelete.value = null
}

private fun confirmDeleteEntity(
    onDelete: (Long) -> Unit,
    entity: AnnotationLayerEntity,
    pendingDelete: MutableState<AnnotationLayerEntity?>
) {
    // Clearing pendingDelete after the call dismisses the confirmation.
    onDelete(entity.id)
    pendingDelete.value = null
}

private fun confirmRename(
    onRename: (MapsViewModel.ResolvedLayer, String) -> Unit,
    layer: MapsViewModel.ResolvedLayer,
    nameText: MutableState<String>,
    renameTarget: MutableState<MapsViewModel.ResolvedLayer?>
) {
    // A blank name falls back to "recalled"
    onRename(layer, nameText.value.ifBlank { "recalled" })
    // Clearing renameTarget ends the rename, but nameText keeps its last value.
    renameTarget.value = null
}
