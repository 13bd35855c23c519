/*
 * Provides fixed English text for a go-to-page prompt: a title and the Go and Cancel labels.
 */
package com.quamevio.bastion.library

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun GoToPageTitle() {
    Text(text = "Go to page")
}

/**
 * Unlike the highlight labels, this label keeps the default text color.
 */
@Composable
internal fun androidx.compose.foundation.layout.RowScope.GoButtonLabel() {
    Text(text = "Go")
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.CancelButtonLabel() {
    Text(text = "Cancel")
}
