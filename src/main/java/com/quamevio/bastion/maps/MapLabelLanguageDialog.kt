package com.quamevio.bastion.maps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Settings row + dialog for the map label language. */
@Composable
fun MapLabelLanguageSettingsItem() {
    var open by remember { mutableStateOf(false) }
    val choice = MapLabelLanguage.choice.collectAsState()
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { open = true }
            .padding(vertical = 10.dp),
    ) {
        Text("Map label language", style = MaterialTheme.typography.bodyLarge)
        Text(
            MapLabelLanguage.label(choice.value) +
                " — places without a name in it fall back to English, then the local name",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (open) MapLabelLanguageDialog(onDismiss = { open = false })
}

/**
 * Compact tappable change-shortcut for the map label language. Shows the
 * current language; tapping opens the same chooser. Carries no hint —
 * the hint lives in Settings, so this is just the affordance.
 */
@Composable
fun MapLabelLanguageShortcut(modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    val choice = MapLabelLanguage.choice.collectAsState()
    Text(
        "Labels: ${MapLabelLanguage.label(choice.value)}",
        modifier = modifier.clickable { open = true }.padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall,
    )
    if (open) MapLabelLanguageDialog(onDismiss = { open = false })
}

@Composable
fun MapLabelLanguageDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val choice = MapLabelLanguage.choice.collectAsState()

    // Coverage is scanned once from the packs in filesDir/maps, off the main thread.
    val coverage by produceState(Coverage(0, emptyMap())) {
        value = withContext(Dispatchers.IO) { scanPacks(File(context.filesDir, "maps")) }
    }

    val items = buildList {
        add("system")
        add("en")                                    // English = the fallback anchor
        add("local")                                 // each pack's own names
        // Renderable detected languages only, ordered by coverage desc then
        // name — so the common languages lead.
        coverage.perLanguage.entries
            .filter { it.key != "en" && it.key in MapLabelLanguage.RENDERABLE }
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }
                .thenBy { MapLabelLanguage.displayName(it.key) })
            .forEach { add(it.key) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Map label language") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                items(items) { opt ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { MapLabelLanguage.set(opt); onDismiss() }
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = opt == choice.value,
                            onClick = { MapLabelLanguage.set(opt); onDismiss() },
                        )
                        Column {
                            Text(MapLabelLanguage.label(opt), style = MaterialTheme.typography.bodyMedium)
                            coverageLine(opt, coverage)?.let {
                                Text(
                                    it,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * One line of feedback: how many downloaded packs actually carry the
 * chosen language vs. would fall back. Null when no packs are installed yet.
 */
private fun coverageLine(opt: String, c: Coverage): String? {
    // With no packs installed there is nothing to compare, so no line is shown instead of "In 0 of
    // 0 packs".
    if (c.packs == 0) return null
    if (opt == "local") return "Every pack"
    // For "system", the resolved language is counted; if it cannot be resolved, no coverage line
    // is shown rather than a misleading count.
    val raw = if (opt == "system") MapLabelLanguage.resolve(opt) ?: return null else opt
    // A language no pack carries counts as 0, so the line still appears.
    val n = c.perLanguage[raw] ?: 0
    return "In $n of ${c.packs} packs — others fall back"
}

/** Installed packs plus, per language, how many carry it. */
private data class Coverage(val packs: Int, val perLanguage: Map<String, Int>)

/**
 * Read label-language coverage directly from the MBTiles files in [dir].
 * OpenMapTiles packs always count; other packs without detected languages
 * are skipped.
 */
private fun scanPacks(dir: File): Coverage {
    val provider = MBTilesProvider()
    /**
     * listFiles returns null when the directory is missing or unreadable; that becomes zero packs.
     */
    val packs = (dir.listFiles { f -> f.isFile && f.name.endsWith(".mbtiles", ignoreCase = true) } ?: emptyArray())
        .mapNotNull { provider.readMetadata(it.absolutePath) }
        .filter { it.labelLanguages.isNotEmpty() || it.schema == VectorSchema.OPENMAPTILES }
    val per = mutableMapOf<String, Int>()
    /**
     * Counts one per pack per listed language. Example: packs [en, de] and [en] give en=2, de=1
     * over 2 packs.
     */
    for (meta in packs) for (l in meta.labelLanguages) per[l] = (per[l] ?: 0) + 1
    return Coverage(packs.size, per)
}
