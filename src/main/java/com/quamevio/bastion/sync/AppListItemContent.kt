/*
 * Renders one row of a lazy list of installed apps, picking the app by index from the captured
 * list. The row shows the app's label, a version and status line, a green check mark and, for
 * unpublished apps, an overflow button. Publication is read from two shared Compose states each
 * time the row composes. Tapping the overflow button writes the chosen app into appMenu for
 * whatever observes that state.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.ui.theme.GreenLight

private class AppListItemContent(
    private val items: List<InstalledApp>,
    private val enterpriseUnlocked: State<Boolean>,
    private val publishedPkgs: MutableState<Set<String>>,
    private val appMenu: MutableState<InstalledApp?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
            // Throws IndexOutOfBoundsException when idx is outside items, so callers must pass
            // indices below items.size.
            val app = items[idx]
            // An app only counts as published while enterprise features are
            // unlocked; otherwise the overflow action stays available.
            val isPublished = enterpriseUnlocked.value &&
                app.packageName in publishedPkgs.value
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all leftover width, which keeps the check mark
                // and button pinned to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(app.label, style = MaterialTheme.typography.bodyLarge)
                    // Falls back to versionCode when versionName is null, so an app with no name
                    // and code 42 reads v42.
                    val ver = app.versionName ?: app.versionCode
                    val trk = if (app.tracked) " through BASTION" else ""
                    val pub =
                        if (isPublished) " • published by your unit" else ""
                    Text(
                        text = "v$ver • installed$trk • installer removed$pub",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    "✓",
                    color = GreenLight,
                    modifier = Modifier.padding(end = 8.dp)
                )
                // The button is hidden for published apps, so appMenu can only be set to an
                // unpublished app.
                if (!isPublished) {
                    TextButton(
                        onClick = { appMenu.value = app },
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) { Text("⋮", style = MaterialTheme.typography.titleLarge) }
                }
            }
    }
}
