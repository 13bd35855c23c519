package com.quamevio.bastion.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.library.LibraryViewModel.LibraryDoc
import com.quamevio.bastion.tools.swatchColor

/**
 * One document in the Tiles view: its format, title and primary category. A tap opens it, or
 * toggles it while selecting; a long press starts selecting.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DocumentTile(
    item: LibraryDoc,
    selectionMode: Boolean,
    selected: Boolean,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    onToggle: () -> Unit,
) {
    val doc = item.document
    Card(
        Modifier
            .padding(4.dp)
            .fillMaxWidth()
            .combinedClickable(onClick = if (selectionMode) onToggle else onOpen, onLongClick = onLongPress),
    ) {
        Box {
            Column(Modifier.padding(8.dp)) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.75f)
                        .background(
                            (item.primary?.let { swatchColor(it.colorToken) } ?: MaterialTheme.colorScheme.surfaceVariant)
                                .copy(alpha = if (doc.available) 1f else 0.4f),
                            RoundedCornerShape(6.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(doc.format.name, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(
                    doc.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
                item.primary?.let { Text(it.name, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1) }
            }
            if (selectionMode) {
                Checkbox(checked = selected, onCheckedChange = { onToggle() }, modifier = Modifier.align(Alignment.TopEnd))
            }
        }
    }
}
