/*
 * Renders one row of a lazy list of recalled apps, picked by index. The row shows the app label,
 * and for tracked apps it adds a note and a Forget action that removes the record and increments
 * appsRescanTick. When the app has an update, the row shows an Update button that passes that apk
 * to installApk. Otherwise it shows an Uninstall button that stores the app in pendingUninstall
 * before launching the system delete screen, so the launcher's result handler can tell which app
 * the result is for.
 */
package com.quamevio.bastion.sync

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SyncScreenItemContent16(
    private val items: List<RecalledApp>,
    private val context: Context,
    private val installApk: (SyncedApk) -> Unit,
    private val pendingUninstall: MutableState<RecalledApp?>,
    private val uninstallLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val appsRescanTick: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val app = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1 lets the text column take the leftover width, which pushes the buttons
            // to the right edge and lets long labels wrap.
            Column(modifier = Modifier.weight(1f)) {
                Text(app.label, style = MaterialTheme.typography.bodyLarge)
                if (app.tracked) {
                    Text(
                        "Installed through BASTION. Android hides this app, so BASTION can't check whether it is still there.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Tracked apps cannot be detected, so the user can drop them by hand and trigger a rescan.
            if (app.tracked) {
                TextButton(onClick = {
                    forgetRecalledApp(context, app)
                    appsRescanTick.value++
                }) {
                    Text("Forget")
                }
            }
            // The property is copied to a local so the null check smart-casts it, which lets the
            // click lambda pass a non-null SyncedApk.
            val update = app.update
            if (update != null) {
                Button(onClick = { installApk(update) }) {
                    Text("Update")
                }
            } else {
                // For a packageName p, the intent data is "package:p", which tells the system
                // delete screen which app to offer for removal.
                Button(
                    onClick = {
                        pendingUninstall.value = app
                        uninstallLauncher.launch(
                            Intent(Intent.ACTION_DELETE, Uri.parse("package:${app.packageName}"))
                        )
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("Uninstall")
                }
            }
        }
    }
}
