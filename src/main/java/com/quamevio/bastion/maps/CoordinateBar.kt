/*
 * Shows a map position as a small tappable bar with two lines of text: the name of the current
 * coordinate format and the coordinates written in that format by CoordinateConverter. The bar
 * keeps no state of its own. The caller passes in the position and the format, and a tap only
 * calls onCycleFormat, so the caller must change the format for the bar to redraw with new text.
 */
package com.quamevio.bastion.maps

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.maps.model.CoordinateFormat
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight

/**
 * Because lat and lng are read inside the long-press lambda, that lambda copies the values from
 * the latest composition.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CoordinateBar(
    lat: Double,
    lng: Double,
    format: CoordinateFormat,
    onCycleFormat: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is taken here during composition because the click lambdas run later and still
    // need it for the clipboard service and the toast.
    val context = LocalContext.current

    // The test tag lets UI tests find the bar. A plain tap is passed on unchanged to the caller's
    // callback.
    Surface(
        modifier = modifier
            .semantics { testTag = "coordinate_bar" }
            .combinedClickable(
                // Long press copies the formatted coordinates to the clipboard
                onLongClick = {
                    val copyText = CoordinateConverter.format(lat, lng, format)
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("coordinates", copyText))
                    Toast.makeText(context, "Coordinates copied", Toast.LENGTH_SHORT).show()
                },
                onClick = onCycleFormat
            ),
        shape = RoundedCornerShape(8.dp),
        color = ForestGreen.copy(alpha = 0.88f),
        contentColor = GoldLight,
        tonalElevation = 4.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header shows the enum constant's name exactly as it is declared, with no extra
            // formatting.
            Text(
                text = format.name,
                color = GoldLight.copy(alpha = 0.7f),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.5.sp
            )
            // This is the same call as the one used for the clipboard copy, so the copied text
            // always matches what is shown.
            Text(
                text = CoordinateConverter.format(lat, lng, format),
                color = GoldLight,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center
            )
        }
    }
}
