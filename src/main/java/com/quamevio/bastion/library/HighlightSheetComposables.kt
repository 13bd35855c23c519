/*
 * Supplies fixed English text for the highlight sheet: a title, a label for the optional name
 * field, and four button labels whose colors come from the current MaterialTheme color scheme.
 */
package com.quamevio.bastion.library

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun HighlightTitle() {
    Text(text = "Highlight")
}

@Composable
internal fun NameOptionalLabel() {
    Text(text = "Name (optional)")
}

/**
 * The RowScope receiver means these labels can only be called inside a row scope, such as a Button
 * content lambda, though the receiver is never used.
 */
@Composable
internal fun androidx.compose.foundation.layout.RowScope.ViewPictureButtonLabel() {
    Text(text = "View picture", color = MaterialTheme.colorScheme.primary)
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.RemoveHighlightButtonLabel() {
    // Uses the error color, which sets removal apart from the other labels, which use primary.
    Text(text = "Remove highlight", color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.SaveButtonLabel() {
    Text(text = "Save", color = MaterialTheme.colorScheme.primary)
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.CloseButtonLabel() {
    Text(text = "Close", color = MaterialTheme.colorScheme.primary)
}
