/*
 * Composable button label naming the version an update will install, declared on RowScope so it
 * can sit inside a row.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class UpdateButtonLabel(
    private val update: SyncedApk,
) {

    @Composable
    fun RowScope.Label() {
        // Falls back to versionCode when versionName is null, e.g. "Update to 42".
        Text("Update to ${update.versionName ?: update.versionCode}")
    }
}
