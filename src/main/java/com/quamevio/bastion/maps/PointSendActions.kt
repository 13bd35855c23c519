/*
 * Renders a full-width row with two equal-width controls for one map point: a Copy surface and an
 * Open in maps button. A tap on Copy puts the raw decimal "lat, lng" on the clipboard. A long
 * press puts the point in the chosen CoordinateFormat, produced by CoordinateConverter, on the
 * clipboard. Either copy then shows a short toast. Open in maps launches a chooser for a geo: URI.
 * Each callback is remembered and keyed on the values it captures, so it is rebuilt only when one
 * of those values changes.
 */
package com.quamevio.bastion.maps

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.maps.model.CoordinateFormat

/**
 * Replaces whatever primary clip is on the clipboard with a plain-text clip labelled
 * "coordinates".
 */
private fun copyToClipboard(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("coordinates", text))
}

private fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

private fun openInMaps(context: Context, lat: Double, lng: Double, label: String) {
    // Sets the point as both map centre and query, and URI-encodes the label so spaces or
    // parentheses cannot break the "(label)" suffix; for example lat 1.5, lng 2.0, label "A B"
    // gives geo:1.5,2.0?q=1.5,2.0(A%20B).
    val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})")
    // Wraps the view intent in a chooser so the user picks which installed app handles it.
    val intent = Intent.createChooser(Intent(Intent.ACTION_VIEW, uri), "Open in maps")
    context.startActivity(intent)
}

@Composable
fun SendToCluster(
    lat: Double,
    lng: Double,
    label: String,
    coordinateFormat: CoordinateFormat,
) {
    val context = LocalContext.current
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Kept across recompositions; because indication is null below, presses on the Copy
        // surface draw no ripple.
        val copyInteractionSource = remember { MutableInteractionSource() }
        // Long press copies the coordinates in the selected format
        val onCopyLongTapped = remember(context, lat, lng, coordinateFormat) {
            {
                // coordinateFormat is a remember key, so changing the format rebuilds this lambda
                // instead of leaving it on the old format.
                val coords = CoordinateConverter.format(lat, lng, coordinateFormat)
                copyToClipboard(context, coords)
                toast(context, "Copied ($coordinateFormat)")
            }
        }
        // Tap copies the raw decimal coordinates
        val onCopyTapped = remember(context, lat, lng) {
            {
                // Uses Kotlin's default Double-to-string form, so 1.5 and 2.0 become "1.5, 2.0";
                // the key leaves out coordinateFormat because this path does not use it.
                copyToClipboard(context, "$lat, $lng")
                toast(context, "Coordinates copied")
            }
        }
        // Uses a Surface with combinedClickable, which handles both tap and long press, where an
        // OutlinedButton offers only onClick; weight(1f) splits the width evenly with the maps
        // button.
        Surface(
            modifier = Modifier
                .weight(1f)
                .semantics { testTag = "copy_coords_button" }
                .combinedClickable(
                    interactionSource = copyInteractionSource,
                    indication = null,
                    onLongClick = onCopyLongTapped,
                    onClick = onCopyTapped,
                ),
            shape = RoundedCornerShape(20.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Text("Copy", Modifier.padding(vertical = 10.dp), textAlign = TextAlign.Center)
        }

        val onOpenInMapsClick = remember(context, lat, lng, label) {
            { openInMaps(context, lat, lng, label) }
        }
        OutlinedButton(
            modifier = Modifier
                .weight(1f)
                .semantics { testTag = "open_in_maps_button" },
            onClick = onOpenInMapsClick
        ) { Text("Open in maps", maxLines = 1) }
    }
}
