package com.quamevio.bastion.maps

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.R
import com.quamevio.bastion.database.BastionDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds map credit text from each installed pack's `.mbtiles` attribution metadata. HTML tags are stripped to
 * plain text, and long credits can be shortened for compact display.
 */
object MapCredits {

    /**
     * Tags become a space rather than nothing, so words on either side stay apart.
     */
    private val TAG = Regex("<[^>]+>")
    private val SPACES = Regex("\\s+")

    /** A credit in compact and full form. */
    data class Credit(val short: String, val full: String)

    /** One pack's credit — its name, the full plain attribution and optional layer details. */
    data class PackCredit(val name: String, val full: String, val details: String?)

    /**
     * The pack's attribution as plain text (HTML tags stripped, whitespace collapsed).
     */
    fun plain(attribution: String): String =
        attribution.replace(TAG, " ").replace(SPACES, " ").trim()

    private const val SHORT_MAX = 90

    /**
     * Compact attribution: the plain text if it fits in [SHORT_MAX] characters; otherwise an `Elevation: <dataSource>`
     * label (prefixed with "Copernicus " when only the attribution mentions it), or, without a [dataSource], the plain
     * text cut at a word boundary with an ellipsis.
     */
    fun short(attribution: String, dataSource: String?): String {
        val a = plain(attribution)
        if (a.length <= SHORT_MAX) return a
        // Too long: prefer the compact source label.
        if (!dataSource.isNullOrBlank()) {
            // Adds "Copernicus " only when the attribution names it and dataSource does not, so
            // the word never appears twice.
            val prefix = if (a.contains("Copernicus", ignoreCase = true) &&
                !dataSource.contains("Copernicus", ignoreCase = true)) "Copernicus " else ""
            return "Elevation: $prefix$dataSource"
        }
        // Fallback: trim at a word boundary + ellipsis.
        return a.take(SHORT_MAX).substringBeforeLast(' ') + "…"
    }

    /** Normalises an attribution fragment for de-dup matching (lowercase, collapsed whitespace, trailing punctuation). */
    private fun lineKey(s: String): String =
        s.lowercase().replace(SPACES, " ").trim().trimEnd('.', ',', ';')

    /**
     * Composes several credit lines into one: splits each on ` · ` and before each copyright sign, collapses
     * whitespace, drops any fragment that a longer fragment already contains, de-dups by key and rejoins the lines
     * as `... · ...`.
     */
    fun line(shorts: List<String>): String {
        val lines = shorts.map { raw ->
            raw.split(" · ")
                .flatMap { it.split(Regex("(?=©)")) }
                .map { it.replace(SPACES, " ").trim() }
                .filter { it.isNotEmpty() }
        }
        val allKeys = lines.flatten().map { lineKey(it) }.distinct()
        val seen = HashSet<String>()
        return lines.mapNotNull { frags ->
            val kept = frags.filter { f ->
                val k = lineKey(f)
                // Drops "© OpenStreetMap" when another key is "© OpenStreetMap contributors".
                // Identical keys are left for the seen check.
                allKeys.none { other -> other != k && other.contains(k) }
            }.filter { seen.add(lineKey(it)) }
            if (kept.isEmpty()) null else kept.joinToString(" ")
        }.joinToString(" · ")
    }

    /**
     * The credits of the installed packs whose metadata carries a non-blank attribution, sorted by name.
     * Empty before any map is installed.
     */
    suspend fun installed(context: Context): List<PackCredit> = withContext(Dispatchers.IO) {
        val provider = MBTilesProvider()
        val dao = BastionDatabase.getInstance(context).mapPackageDao()
        dao.getAllOnce().mapNotNull { pkg ->
            val meta = provider.readMetadata(pkg.filePath) ?: return@mapNotNull null
            val full = meta.attribution?.let { plain(it) }.orEmpty().ifBlank { return@mapNotNull null }
            PackCredit(pkg.name, full, LayerDetails.describe(meta))
        }.sortedBy { it.name.lowercase() }
    }
}

@Composable
fun MapCreditsDialog(credits: List<MapCredits.Credit>, onDismiss: () -> Unit) {
    // The close button and an outside tap both call onDismiss, so the caller owns whether the
    // dialog is shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
        },
        title = { Text("Map credits") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // Identical credits are listed only once.
                credits.map { it.full }.distinct().forEach { line ->
                    Text(line, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 10.dp))
                }
                // This note always follows the list, even when credits is empty.
                Text(
                    "Every installed map's credits: Settings \u2192 Licenses.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    )
}

/*
 * Lists the credit each installed map pack carries, loaded asynchronously.
 */
@Composable
fun MapDataCreditsSection() {
    val context = LocalContext.current
    // With no keys, produceState loads only once while this section stays composed. Until
    // installed() returns, the list is empty, so the message below also shows during loading.
    val mapCredits by produceState(initialValue = emptyList<MapCredits.PackCredit>()) {
        value = MapCredits.installed(context)
    }
    if (mapCredits.isEmpty()) {
        Text("No installed maps carry credits.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    mapCredits.forEach { credit ->
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text(credit.name, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge)
            // Details are optional. When null, no line is drawn and the full credit follows the
            // name directly.
            credit.details?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            Text(credit.full, color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
