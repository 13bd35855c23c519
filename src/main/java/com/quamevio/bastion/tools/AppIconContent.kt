/*
 * Composable wrapper that draws the view model's icon for one package at a fixed 36 dp size.
 */
package com.quamevio.bastion.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class AppIconContent(
    private val viewModel: ToolsViewModel,
    private val pkg: String
) {
    @Composable
    operator fun invoke() {
        AppIconImage(viewModel.icon(pkg), null, 36.dp)
    }
}
