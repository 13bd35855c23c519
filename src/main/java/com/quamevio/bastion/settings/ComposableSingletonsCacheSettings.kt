/*
 * Holds composable lambdas, each created once and reused, that supply the text for a clear-cache
 * prompt: a trigger label, the question, and the confirm and cancel labels.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singletons for CacheSettings.
 */
object ComposableSingletonsCacheSettings {

	/**
	 * Reads the primary color from MaterialTheme during composition, so the label follows the
	 * active theme.
	 */
	val clearCacheButton: @Composable RowScope.() -> Unit = {
		Text("Clear", color = MaterialTheme.colorScheme.primary)
	}
	val clearCachedFilesQuestion: @Composable () -> Unit = {
		Text("Clear cached files?")
	}
	val confirmClearCacheButton: @Composable RowScope.() -> Unit = {
		Text("Clear", color = MaterialTheme.colorScheme.primary)
	}
	val cancelCacheButton: @Composable RowScope.() -> Unit = {
		Text("Cancel")
	}
}
