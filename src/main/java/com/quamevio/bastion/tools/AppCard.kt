package com.quamevio.bastion.tools

import android.graphics.drawable.Drawable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.modules.ModuleSigner
import com.quamevio.bastion.modules.ModuleStanding
import com.quamevio.bastion.tools.model.ToolEntry

/**
 * One tool on the Tools grid: icon, label, its module standing and primary category, the
 * favourite and Emergency marks, and a menu with the per-tool actions. A tap launches it, a long
 * press starts multi-select; in multi-select both toggle the card.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppCard(
    entry: ToolEntry,
    label: String,
    standing: ModuleStanding?,
    onModuleDetails: () -> Unit,
    icon: Drawable?,
    showCategory: Boolean,
    selectionMode: Boolean,
    selected: Boolean,
    onLaunch: () -> Unit,
    onEnterSelection: () -> Unit,
    onToggleSelection: () -> Unit,
    pinned: Boolean,
    favorite: Boolean,
    onPin: (Boolean) -> Unit,
    onToggleFavorite: () -> Unit,
    onRemove: () -> Unit,
    onChangePrimary: () -> Unit,
    onEditCategories: () -> Unit,
    onUnpin: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClickLabel = label,
                onClick = if (selectionMode) onToggleSelection else onLaunch,
                onLongClick = if (selectionMode) onToggleSelection else onEnterSelection
            ),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
        )
    ) {
        Box(Modifier.fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                AppIconImage(icon, null, 48.dp)
                Text(
                    label, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall
                )
                standingLine(standing)?.let {
                    Text(it, fontSize = 10.sp, color = MaterialTheme.colorScheme.primary, maxLines = 1)
                }
                if (showCategory) entry.primary?.let { MiniCategoryChip(it, primary = true) }
            }
            Row(Modifier.align(Alignment.TopStart).padding(4.dp)) {
                if (favorite) Icon(Icons.Filled.Star, "Favourite", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
                if (pinned) Icon(Icons.Filled.PushPin, "Pinned to Emergency", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.error)
            }
            Box(Modifier.align(Alignment.TopEnd)) {
                if (selectionMode) {
                    if (selected) Icon(Icons.Filled.CheckCircle, "Selected", Modifier.padding(4.dp), tint = MaterialTheme.colorScheme.primary)
                } else {
                    IconButton(onClick = { menu = true }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Filled.MoreVert, "Actions for $label")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = { Text("Details") }, onClick = { menu = false; onModuleDetails() })
                        DropdownMenuItem(
                            text = { Text(if (favorite) "Remove from favourites" else "Add to favourites") },
                            onClick = { menu = false; onToggleFavorite() }
                        )
                        if (pinned) {
                            DropdownMenuItem(text = { Text("Unpin from Emergency") }, onClick = { menu = false; onUnpin() })
                        } else {
                            DropdownMenuItem(text = { Text("Pin to Emergency (this profile)") }, onClick = { menu = false; onPin(false) })
                            DropdownMenuItem(text = { Text("Pin to Emergency (all profiles)") }, onClick = { menu = false; onPin(true) })
                        }
                        DropdownMenuItem(text = { Text("Primary category") }, onClick = { menu = false; onChangePrimary() })
                        DropdownMenuItem(text = { Text("Edit categories") }, onClick = { menu = false; onEditCategories() })
                        DropdownMenuItem(text = { Text("Select") }, onClick = { menu = false; onEnterSelection() })
                        DropdownMenuItem(
                            text = { Text("Remove from loadout", color = MaterialTheme.colorScheme.error) },
                            onClick = { menu = false; onRemove() }
                        )
                    }
                }
            }
        }
    }
}

/** A short line for a module's standing; null for a plain app. */
private fun standingLine(standing: ModuleStanding?): String? = when (standing) {
    null -> null
    is ModuleStanding.Refused -> "Refused module"
    is ModuleStanding.Allowed -> if (standing.signer == ModuleSigner.PTG) "PTG module" else "Outside module"
}
