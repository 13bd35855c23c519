package com.quamevio.bastion.tools

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

/** Draws an app's launcher icon at [size]; a null icon shows a plain rounded square. */
@Composable
fun AppIconImage(icon: Drawable?, contentDescription: String?, size: Dp) {
    val px = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
    val bitmap = remember(icon, px) { icon?.toBitmap(px, px)?.asImageBitmap() }
    if (bitmap != null) {
        Image(bitmap, contentDescription, Modifier.size(size))
    } else {
        Box(Modifier.size(size).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)))
    }
}

/** The icon of [packageName], or the first letter of [labelForFallback] when it has none. */
@Composable
fun AppIcon(packageName: String, labelForFallback: String, size: Dp = 36.dp) {
    val pm = LocalContext.current.packageManager
    val icon = remember(packageName) {
        try {
            pm.getApplicationIcon(packageName)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }
    if (icon != null) {
        AppIconImage(icon, null, size)
    } else {
        Box(
            Modifier.size(size).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(labelForFallback.take(1).uppercase(), color = MaterialTheme.colorScheme.primary)
        }
    }
}
