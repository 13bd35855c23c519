/*
 * Draws one row of the installed-app list for a lazy-list scope and index. It reads three shared
 * Compose states. The app counts as published only when the enterprise-unlocked flag is true and
 * the published set holds its package name. The menu state receives the app when its menu button
 * is pressed.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.ui.theme.GreenLight

internal class SyncAppItemContent(
    private val items: List<InstalledApp>,
    private val enterpriseUnlockedDelegate: State<Boolean>,
    private val publishedPkgsDelegate: MutableState<Set<String>>,
    private val appMenuDelegate: MutableState<InstalledApp?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if the index is outside items, so the caller must pass indices from this
        // same list.
        val app = items[index]
        // Apps published by the unit get no menu button.
        val published = enterpriseUnlockedDelegate.value && publishedPkgsDelegate.value.contains(app.packageName)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        ) {
            // Weight 1 gives the text column the space left over, which pushes the check mark and
            // the menu button to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = app.label, style = MaterialTheme.typography.bodyLarge)
                val apkSuffix = if (app.tracked) " through BASTION" else ""
                val publishedSuffix = if (published) " • published by your unit" else ""
                Text(
                    text = "v${app.versionName ?: app.versionCode} • installed$apkSuffix • installer removed$publishedSuffix",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text("✓", color = GreenLight, modifier = Modifier.padding(end = 8.dp))
            if (!published) {
                // Remembered per app, so the same lambda is reused across recompositions until the
                // row's app changes; pressing the button stores this app in the shared menu state.
                val onClick = remember(app) { { appMenuDelegate.value = app } }
                TextButton(
                    onClick = onClick,
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    Text("⋮", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
