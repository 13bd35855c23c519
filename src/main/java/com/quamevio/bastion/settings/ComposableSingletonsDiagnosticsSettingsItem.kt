/*
 * Holds composable lambdas, each created once and reused, that supply the text for sharing sync
 * diagnostics and for a prompt to clear the on-device log, with its question, its explanation and
 * confirm and cancel labels.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singletons for DiagnosticsSettingsItem.
 */
object ComposableSingletonsDiagnosticsSettingsItem {

	val shareDiagnosticsButton: @Composable RowScope.() -> Unit = {
		Text("Share sync diagnostics")
	}
	val clearLogButton: @Composable RowScope.() -> Unit = {
		Text("Clear")
	}
	val clearSyncDiagnosticsQuestion: @Composable () -> Unit = {
		Text("Clear sync diagnostics?")
	}
	/**
	 * Has no RowScope receiver, unlike the button labels, so it fits a plain content slot such as
	 * a dialog body.
	 */
	val logDeletedMessage: @Composable () -> Unit = {
		Text("The log on this device is deleted. Syncs are not affected.")
	}
	val confirmClearButton: @Composable RowScope.() -> Unit = {
		Text("Clear")
	}
	val cancelButton: @Composable RowScope.() -> Unit = {
		Text("Cancel")
	}
}
