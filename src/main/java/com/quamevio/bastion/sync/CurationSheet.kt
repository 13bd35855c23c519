/*
 * Builds the curation sheet for a ShareCurator.Review: new candidates are ticked into a picks map
 * and currently shared items into a removals map, and both are rebuilt whenever the review
 * changes. From picks it derives the plain picked keys, the linked-record keys that
 * ModuleDataLinks counts as ticked, and, under gold unit review, the module candidates that are
 * loaded for review instead of published. onApply receives the upload keys and the unshare keys,
 * but a PUBLISH_TO_GOLD that unshares anything goes through a confirmation dialog first. A
 * SpaceState follows every change to picks, and SpaceLine uses it with the storage's free figure
 * to offer dropping untouched bulk picks and linked records.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Picks what a share, review or publish sends and, on the "currently" tab, what it
 * unshares. A gold publish that unshares anything asks for confirmation first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CurationSheet(review: ShareCurator.Review, onApply: (upload: Set<String>, remove: Set<String>) -> Unit, onDismiss: () -> Unit, onRecheck: (() -> Unit)? = null,) {
    val action = review.action
    // Every candidate key starts unticked, loadable modules and locked rows included; keying
    // remember on review discards earlier ticks when a new review arrives.
    val picks = remember(review) { mutableStateMapOf<String, Boolean>().apply { review.candidates.forEach { put(it.key, false) } } }
    val space = remember(review) { SpaceState() }
    // Each change to picks is passed to space.settle with the map before and after it; seen starts
    // as the initial all-false snapshot, so the first emission is compared against that. The
    // effect restarts with each review, along with the fresh picks and space.
    LaunchedEffect(review) {
        var seen = picks.toMap()
        snapshotFlow { picks.toMap() }.collect { now -> space.settle(seen, now); seen = now }
    }
    // Currently shared items; true keeps an item, false unshares it.
    val removals = remember(review) { mutableStateMapOf<String, Boolean>().apply { review.current.forEach { put(it.key, true) } } }
    // Set only by a PUBLISH_TO_GOLD that unshares something; while it is true, the dialog at the
    // end stands in for the direct onApply call.
    var bulkConfirm by remember { mutableStateOf(false) }

    // Under gold review, module candidates are tool data to load for review, not items to publish.
    val loadable = if (action == ShareCurator.Action.GOLD_REVIEW_UNIT) review.candidates.filter { it.kind == ContentPublisher.ShareKind.MODULE } else emptyList()
    // Filled only under GOLD_REVIEW_UNIT, so for every other action targetable is the whole
    // candidate list and chosen_profiles stays empty.
    val loadable_keys = loadable.map { it.key }.toSet()
    val targetable = review.candidates.filter { it.key !in loadable_keys }
    // Ticked loadable keys; they reach onApply through the Load button, paired with an empty
    // unshare set.
    val chosen_profiles = picks.filterValues { it }.keys.filter { it in loadable_keys }.toSet()
    // Picks bound for the share list: loadable keys and link keys are left out.
    val picked = picks.filterValues { it }.keys.filter { it !in loadable_keys && !ModuleDataLinks.isLinkKey(it) }.toSet()

    // Candidates carrying linked records; those of a links-alone candidate always count as ticked.
    val carrying = review.candidates.filter { it.links.isNotEmpty() && it.key !in loadable_keys }
    val capped = carrying.filter { it.linksAlone }.map { it.key }.toSet()
    // Capped keys pass the first predicate whatever picks holds; the second hands tickedKeys the
    // raw pick state, which is null for any key never put into the map.
    val ticked = ModuleDataLinks.tickedKeys(carrying.map { it.key to it.links }, { picks[it] == true || it in capped }, { picks[it] })
    val selected_records = carrying.flatMap { it.links }.filter { it.key in ticked }
    // Linked records are matched to ticked by record key, and their ids are set against the picked
    // items' own local ids to get extra.
    val froms = ModuleDataLinks.idsOf(selected_records)
    // Linked records beyond the picked items' own local ids, counted on the Apply label.
    val shared_local = review.candidates.filter { it.key in picked && it.localId != null }
        .groupBy { it.kind }.mapValues { group -> group.value.map { it.localId!! }.toSet() }
    // extra is added to picked.size on the Apply label; when both are zero, the label drops its
    // verb part.
    val extra = ModuleDataLinks.extra(froms, shared_local)
    // removals starts all true, so this stays empty until the currently tab is used, and always
    // for actions without tabs.
    val unshare = removals.filterValues { !it }.keys

    // publish covers both publishing actions and gold unit review: it keeps the main button
    // enabled with nothing picked and changes the empty-state and fallback wording. publishing
    // leaves out gold unit review and, with the two share actions, decides whether tabs appear.
    val publish = action == ShareCurator.Action.PUBLISH_TO_GOLD || action == ShareCurator.Action.GOLD_REVIEW_UNIT || action == ShareCurator.Action.PUBLISH_TO_MY_TEAM
    val publishing = action == ShareCurator.Action.PUBLISH_TO_GOLD || action == ShareCurator.Action.PUBLISH_TO_MY_TEAM
    val targeting = action == ShareCurator.Action.SHARE_TO_MY_TEAM || action == ShareCurator.Action.SHARE_WITH_UNIT || publishing
    val tabs = if (publishing) listOf("Publish", "Currently published") else listOf("Share", "Currently shared")
    // The tab index resets to 0 with each review; without tabs it never changes, so on_current is
    // false and only candidates show.
    val tab = remember(review) { mutableIntStateOf(0) }
    val gold = action == ShareCurator.Action.PUBLISH_TO_GOLD

    PickerSheet(onDismiss) { dragToClose -> Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Column(Modifier.then(dragToClose)
            .padding(horizontal = 20.dp).testTag("picker_sheet_title")) {
            Text(action.title.uppercase(), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Text(explain(action), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
        }
        // Each label carries its count, e.g. "Share (4)" and "Currently shared (2)" for four
        // candidates and two current items.
        if (targeting) PrimaryTabRow(tab.intValue) { tabs.forEachIndexed { i, t -> Tab(tab.intValue == i, { tab.intValue = i }, text = { Text("$t (${if (i == 0) review.candidates.size else review.current.size})") }) } }
        Column(Modifier.weight(1f, fill = false).padding(horizontal = 20.dp).verticalScroll(rememberScrollState()).testTag("picker_sheet_list"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val on_current = targeting && tab.intValue != 0
            val visible = if (on_current) review.current else review.candidates
            PickerKey(visible, review.gaps, review.storage?.free, onRecheck)
            // Select all and Clear all appear only on the new-items view when targetable rows
            // exist; on the current tab, Keep all appears instead once something is unticked.
            if (on_current || targetable.isEmpty()) {
                if (on_current && tab.intValue == 1 && removals.values.any { !it }) {
                    // Sets every current item back to true, which empties unshare.
                    TextButton({ removals.keys.forEach { removals[it] = true } }, Modifier.testTag("picker_keep_all")) { Text("Keep all") }
                }
            } else {
                // Select all records the keys from PickerWords.selectAll in space.bulk before
                // ticking them, which is what lets SpaceLine offer them to Fit to space; Clear all
                // unticks every targetable row.
                val all = PickerWords.selectAll(targetable)
                SelectAllRow(
                    onSelectAll = { space.bulk.addAll(all); all.forEach { picks[it] = true } },
                    onClearAll = { targetable.forEach { picks[it.key] = false } },
                    anyTicked = targetable.any { picks[it.key] == true },
                    allTicked = all.isNotEmpty() && all.all { picks[it] == true },
                )
            }
            if (on_current) {
                if (review.current.isEmpty()) Text("Nothing here yet.", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                else {
                    Text("Uncheck an item to unshare it. Devices keep their copies.", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    GroupedShareList(review.current.map { it.toShareItem(current = true) }, removals)
                }
            } else {
                // The empty branch keeps "Nothing new" from showing when loadable rows exist.
                if (targetable.isEmpty() && loadable.isNotEmpty()) {
                    // Only tool data to load: the section below covers it.
                } else if (targetable.isEmpty()) {
                    Text(if (publish) "Nothing new to add — you can still publish the current settings." else "Nothing new.", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                } else GroupedShareList(targetable.map { it.toShareItem(current = false) }, picks)
                // Loadable rows share picks with the main list, but picked filters them out, so
                // ticking one changes only chosen_profiles and the Load button.
                if (loadable.isNotEmpty()) {
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    SectionTitle("Teams' tool data — load into the tool for review")
                    Text("Each team's published tool data. Loading hands it to this device's tool, where you review it. It is not published to gold, and no settings are sent.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    GroupedShareList(loadable.map { it.toShareItem(current = false) }, picks)
                }
            }
        }
        // Drawn only when the review reports free storage; SpaceLine itself renders nothing while
        // the selection fits.
        review.storage?.free?.let { free -> SpaceLine(review, picks, picked, ticked, space, free) }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp, end = 20.dp), horizontalArrangement = Arrangement.End) {
            TextButton(onDismiss) { Text("Cancel") }; Spacer(Modifier.width(8.dp))
            if (loadable.isNotEmpty()) {
                // The label names the chosen loadable rows, or all of them when none is chosen and
                // the button is disabled.
                OutlinedButton({ onApply(chosen_profiles, emptySet()) }, enabled = chosen_profiles.isNotEmpty(), modifier = Modifier.testTag("picker_load_for_review")) {
                    val selected = loadable.filter { it.key in chosen_profiles }
                    Text(CurationWords.loadLabel(selected.ifEmpty { loadable }))
                }
                Spacer(Modifier.width(8.dp))
            }
            Button({
                // Uploads are the picked keys plus the ticked linked-record keys; only a gold
                // publish with unshares waits for the dialog.
                if (gold && unshare.isNotEmpty()) bulkConfirm = true
                else onApply(picked + ticked, unshare.toSet())
            }, enabled = picked.isNotEmpty() || ticked.isNotEmpty() || unshare.isNotEmpty() || publish) {
                // Example: picked 2 and extra 3 give the verb followed by
                // ModuleDataLinks.counts(2, 3); with one unshare as well, " · Unshare 1" follows.
                // With neither, publish actions read "Publish settings" and the others the bare
                // verb.
                val add = (picked.size + extra).takeIf { it > 0 }?.let { "${action.verb} ${ModuleDataLinks.counts(picked.size, extra)}" }
                val drop = unshare.size.takeIf { it > 0 }?.let { "Unshare $it" }
                Text(listOfNotNull(add, drop).joinToString(" · ").ifBlank { if (publish) "Publish settings" else action.verb })
            }
        }
    } }

    // Remove applies the same two sets the main button would, as read in the recomposition that
    // built the dialog; dismissing it or pressing Cancel only closes it.
    if (bulkConfirm) AlertDialog(
        onDismissRequest = { bulkConfirm = false },
        confirmButton = { TextButton({ bulkConfirm = false; onApply(picked + ticked, unshare.toSet()) }) { Text("Remove") } },
        dismissButton = { TextButton({ bulkConfirm = false }) { Text("Cancel") } },
        title = { Text("Remove ${unshare.size} from the server?") },
        text = { Text("Devices keep their copies.") },
    )
}

@Composable private fun SectionTitle(text: String) { Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 4.dp)) }

/**
 * Detail and the as-of time are joined with " · " and become null when both are absent or blank.
 * The mark takes the first match of as-of, unchecked and too big, so a locked row never shows the
 * too-big mark. The last argument is true only for new candidates that are locked.
 */
private fun ShareCurator.Candidate.toShareItem(current: Boolean) = ContentPublisher.ShareItem(
    key, title, kind, category, listOfNotNull(detail, asOf?.let { "as of ${PickerWords.time(it)}" }).joinToString(" · ").ifBlank { null },
    links, linksAlone,
    when { asOf != null -> ContentPublisher.ShareItem.Mark.AS_OF; unchecked -> ContentPublisher.ShareItem.Mark.UNCHECKED; tooBig -> ContentPublisher.ShareItem.Mark.TOO_BIG; else -> ContentPublisher.ShareItem.Mark.NONE },
    !current && locked,
)
/**
 * True while a row is shown as this device last saw it (asOf set) or is not yet checked; PickerKey
 * and toShareItem both test it.
 */
val ShareCurator.Candidate.locked get() = asOf != null || unchecked

/** The key to the picker's tinted and greyed rows. Nothing renders when nothing needs explaining. */
@Composable private fun PickerKey(shown: List<ShareCurator.Candidate>, gaps: List<ShareCurator.Gap>, free: Long?, onRecheck: (() -> Unit)?) {
    // The too-big entry needs a free figure to quote and ignores locked rows, because those carry
    // the as-of or unchecked mark instead.
    val big = free != null && shown.any { it.tooBig && !it.locked }
    val asOf = shown.any { it.asOf != null }
    val unchecked = shown.any { it.unchecked }
    val notChecked = PickerWords.notChecked(gaps)
    // Nothing renders when no shown row is too big, as-of or unchecked, and PickerWords finds no
    // gap to report.
    if (!big && !asOf && !unchecked && notChecked == null) return
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp).testTag("picker_key"), verticalArrangement = Arrangement.Top) {
        if (big) KeyLine(PickerWords.tooBigKey(free!!), "picker_key_too_big", tooBigTint())
        if (asOf) KeyLine("Greyed with a time: not confirmed just now — shown as this device last saw it.", "picker_key_as_of", greyed = true)
        if (unchecked) KeyLine("Greyed: not checked yet whether it's already there — it can be picked once it is.", "picker_key_unchecked", greyed = true)
        // The recheck row appears for gaps and also for any as-of or unchecked row, falling back
        // to the generic sentence when there is no gap text; the button needs an onRecheck
        // callback.
        if (notChecked != null || asOf || unchecked) Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            Text(notChecked ?: "Some places couldn't be read just now.", Modifier.weight(1f).testTag("picker_key_not_checked"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (onRecheck != null) TextButton(onRecheck, Modifier.testTag("picker_check_again")) { Text("Check again") }
        }
    }
}
@Composable private fun KeyLine(words: String, tag: String, swatch: Color? = null, greyed: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp).testTag(tag), verticalAlignment = Alignment.CenterVertically) {
        // An 18 by 12 dp pip, filled with the swatch when one is given; greyed pips, which
        // PickerKey passes without a swatch, get a translucent onSurfaceVariant fill at half
        // alpha.
        val pip = Modifier.width(18.dp).height(12.dp).then(if (swatch != null) Modifier.background(swatch, RoundedCornerShape(3.dp)) else Modifier)
        Box(pip.then(if (greyed) Modifier.alpha(0.5f).background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f), RoundedCornerShape(3.dp)) else Modifier))
        Spacer(Modifier.width(8.dp))
        Text(words, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** The "Select all" / "Clear all" pair above the list of new items. */
@Composable private fun SelectAllRow(onSelectAll: () -> Unit, onClearAll: () -> Unit, anyTicked: Boolean, allTicked: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        TextButton(onSelectAll, enabled = !allTicked, modifier = Modifier.testTag("picker_select_all")) { Text("Select all") }
        TextButton(onClearAll, enabled = anyTicked, modifier = Modifier.testTag("picker_clear_all")) { Text("Clear all") }
    }
}

/** Shown only when the picks and ticked linked records outgrow the free space. */
@Composable private fun SpaceLine(review: ShareCurator.Review, picks: SnapshotStateMap<String, Boolean>, picked: Set<String>, target_links: Set<String>, space: SpaceState, free: Long) {
    // Sizes are keyed by pick key: costs for picked candidates plus sizes for ticked link keys,
    // with null for a link key that no candidate lists.
    val costs = review.candidates.filter { it.key in picked }.associate { it.key to it.cost }
    // When two candidates list a record with the same key, associateBy keeps the last one.
    val linked = review.candidates.flatMap { it.links }.associateBy { it.key }
    val link_sizes = target_links.associateWith { linked[it]?.size }
    // Map addition lets a link entry replace a candidate cost under the same key.
    val sizes = costs + link_sizes
    val total = SpaceFit.total(sizes.values)
    if (total <= free) return
    // Bulk picks and linked records may yield to a fit; a row the user touched,
    // in either direction, is theirs.
    val reducible = costs.keys.intersect(space.bulk) + link_sizes.keys - space.touched.keys
    // reducible is the bulk-picked cost keys plus the ticked link keys, minus every touched key;
    // e.g. costs {a, b}, bulk {a}, links {L} and touched {L} leave only a to offer.
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(SpaceFit.selectionLine(total, free), Modifier.weight(1f).testTag("picker_space_line"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        // The button appears only when SpaceFit.fit finds something to drop among the reducible
        // keys.
        if (SpaceFit.fit(sizes, reducible, free).isNotEmpty()) {
            TextButton({
                // touched is read again at click time, so a row touched after this composition is
                // left alone. Each key returned goes into space.fitted, leaves space.bulk and is
                // unticked, and the unticking reaches settle through the snapshotFlow collector.
                val untouched = reducible - space.touched.keys
                SpaceFit.fit(sizes, untouched, free).forEach { key -> space.fitted += key; space.bulk.remove(key); picks[key] = false }
            }, modifier = Modifier.testTag("picker_fit_to_space")) { Text("Fit to space") }
        }
    }
}

/**
 * when is used as an expression with no else branch, so a new Action value won't compile until it
 * gets a sentence here.
 */
private fun explain(action: ShareCurator.Action) = when (action) {
    ShareCurator.Action.SHARE_TO_MY_TEAM -> "Puts your picks in your share for your team lead to review. Anything a teammate already shared, your team already has, or gold already holds is left out."
    ShareCurator.Action.REVIEW_MY_TEAM -> "Your teammates' shares that you don't have yet. Pick what to pull onto this device."
    ShareCurator.Action.REVIEW_UNIT -> "What other teams shared with the unit. Pull what you want, then publish it to your team if they need it."
    ShareCurator.Action.PUBLISH_TO_MY_TEAM -> "Everything you pick lands in your team's set, which every member receives on their next sync. Your team settings are always sent with it."
    ShareCurator.Action.SHARE_WITH_UNIT -> "Puts your team's picks in the unit share, where other team leads and gold can review them."
    ShareCurator.Action.GOLD_REVIEW_UNIT -> "What team leads shared with the unit. Publishing copies it into gold for every device and removes the copies left in the shares. The unit settings are always sent with it. Teams' tool data is only loaded into the tool for your review."
    ShareCurator.Action.PUBLISH_TO_GOLD -> "Your content that isn't in gold yet. Publishing makes it official for every device and removes any copies left in the shares. The unit settings are always sent with it."
}
