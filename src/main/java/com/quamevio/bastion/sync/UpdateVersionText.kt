/*
 * Shows an update label, falling back to versionCode when versionName is null, e.g. "Update to
 * 42".
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.UpdateVersionText(update: SyncedApk) {
    Text("Update to ${update.versionName ?: update.versionCode}")
}
