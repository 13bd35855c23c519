/*
 * Top-level composable lambdas hold the fixed text and icon content for the server profile screen.
 * The lambdas with a RowScope receiver match the content slot type of Material 3 buttons, so they
 * can lay out children in a row. The ones with no receiver fit label and placeholder slots. Each
 * value is created once and reused, so callers get the same lambda instance on every
 * recomposition.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Static content lambdas shared by the server profile screen's buttons, fields and dialog.

internal val scanWithCameraLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Scan with camera",
        color = MaterialTheme.colorScheme.primary,
        textAlign = TextAlign.Center
    )
}

/**
 * The primary color is read from MaterialTheme when the lambda is composed, so it follows the
 * active theme.
 */
internal val fromPictureLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "From a picture",
        color = MaterialTheme.colorScheme.primary,
        textAlign = TextAlign.Center
    )
}

internal val serverNamePlaceholder: @Composable () -> Unit = {
    Text(text = "e.g. HQ SFTP, FOB Alpha")
}

internal val protocolLabel: @Composable () -> Unit = {
    Text(text = "Protocol")
}

internal val hostLabel: @Composable () -> Unit = {
    Text(text = "Host")
}

internal val portLabel: @Composable () -> Unit = {
    Text(text = "Port")
}

internal val usernameLabel: @Composable () -> Unit = {
    Text(text = "Username")
}

internal val remoteRootPathLabel: @Composable () -> Unit = {
    Text(text = "Remote root path")
}

internal val methodLabel: @Composable () -> Unit = {
    Text(text = "Method")
}

internal val privateKeyPathLabel: @Composable () -> Unit = {
    Text(text = "Private key file path")
}

/**
 * No color is set, so the text takes the content color supplied by the enclosing button.
 */
internal val saveServerButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Save Server",
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The icon's contentDescription is null, so accessibility services announce only the text. The 8
 * dp spacer separates the icon from the label within the row.
 */
internal val deleteServerButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(text = "Delete Server")
}

internal val deleteServerDialogTitle: @Composable () -> Unit = {
    Text(text = "Delete Server")
}

/**
 * The theme's error color marks this confirm action as destructive.
 */
internal val deleteConfirmButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Delete",
        color = MaterialTheme.colorScheme.error
    )
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}
