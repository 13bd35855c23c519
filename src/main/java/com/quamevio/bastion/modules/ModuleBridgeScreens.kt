/*
 * Compose screens that stand between a module's request and BASTION's data, each reporting back
 * through onDone with a ModuleHostCore.Answer carrying a status code, or through onClose.
 * RequestFlow answers at once if the module can't be found or isn't allowed, puts a lock screen in
 * front while the store or the package session is locked, and checks the capability before it
 * hands the module to the content it wraps. Slow reads, such as item lists, open targets and
 * whether a missing item is back, run on Dispatchers.IO inside produceState, LaunchedEffect or a
 * remembered coroutine scope. A tick counter is bumped to force those reads again. The open and
 * missing screens take an opened flag from the caller: null while pending, true to close the
 * sheet, false to show that nothing opened.
 */
package com.quamevio.bastion.modules

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.tools.AppIconImage
import com.quamevio.bastion.ui.lock.LockLayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Holds the request until the user unlocks, then shows [content] if the module may go on. */
@Composable
internal fun RequestFlow(
    host: ModuleHost,
    packageName: String,
    capability: String,
    onDone: (ModuleHostCore.Answer) -> Unit,
    content: @Composable (ModuleScanner.InstalledModule) -> Unit,
) {
    // Bump to re-read the module and the lock after an unlock.
    var tick by remember { mutableIntStateOf(0) }
    // Collected as state so that a change in the store lock recomposes the flow and feeds the
    // locked key below.
    val storeLocked by LockController.isLocked().collectAsState()
    val module = remember(tick) { host.scanner.find(packageName) }
    // Only an Allowed standing passes. Any other standing casts to null and ends the request
    // below, as does a module the scanner can't find.
    val standing = module?.standing as? ModuleStanding.Allowed

    // Module gone or not allowed: answer at once, never hang.
    if (module == null || standing == null) {
        // Keyed on Unit, the effect runs once while this branch stays in composition, so onDone is
        // called once rather than on every recomposition.
        LaunchedEffect(Unit) { onDone(ModuleHostCore.Answer(4)) }
        return
    }

    // The flow counts as locked if either the store-wide lock or this package's session is locked.
    // The value is recomputed whenever tick or the store lock changes.
    val locked = remember(tick, storeLocked) {
        storeLocked || host.sessions.isLocked(packageName)
    }
    if (locked) {
        // After a successful unlock the callback clears the store lock, records the unlock for
        // this package with the allowed signer, then bumps tick. The bump makes the module, the
        // lock state and the screen status be read again.
        LockLayer {
            LockController.unlock()
            host.unlockedFor(packageName, standing.signer)
            tick += 1
        }
        return
    }

    // This is read once per tick. A status of 0 lets the module go on with this capability, and
    // any other value is passed straight back as the answer's status.
    val early = remember(tick) { host.core.screenStatus(module, capability) }
    if (early != 0) {
        // Not cleared for this capability: answer with that status.
        LaunchedEffect(Unit) { onDone(ModuleHostCore.Answer(early)) }
        return
    }
    content(module)
}

/**
 * Lets the user pick one item of [kind] for the module, with a search over
 * the list.
 */
@Composable
internal fun PickFlow(
    host: ModuleHost,
    module: ModuleScanner.InstalledModule,
    kind: String,
    onDone: (ModuleHostCore.Answer) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped when a pick comes back with no answer, so produceState restarts and loads the list
    // again.
    var tick by remember { mutableIntStateOf(0) }
    // Build the list off the main thread; bumping tick reads it again.
    val items by produceState<List<ModulePick.Item>?>(null, kind, tick) {
        // produceState keeps its last value while a restart runs, so after a tick bump the old
        // list stays on screen until the new one is set. Only the first load shows Waiting.
        value = withContext(Dispatchers.IO) { pickItemsLoad(host, kind) }
    }

    val title = "PICK A ${ModulePick.noun(kind).uppercase()}"
    // when compares by equals, so the emptyList() branch matches any empty list the loader
    // returns, and a non-empty list falls through to else.
    when (val list = items) {
        // Still loading.
        null -> Waiting()
        // Nothing to pick: say why.
        emptyList<ModulePick.Item>() -> BridgeScreen(
            title = title,
            actions = {
                Button(
                    onClick = { onDone(ModuleHostCore.Answer(7)) },
                    modifier = Modifier.weight(1f).testTag("module_bridge_close"),
                ) { Text("CLOSE") }
            },
        ) {
            Asks(module, kind)
            Text(
                text = nothingToPick(kind),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 16.dp).testTag("module_pick_empty"),
            )
        }
        else -> {
            // rememberSaveable keeps the search text across configuration changes, but only while
            // this non-empty branch stays in composition.
            var query by rememberSaveable { mutableStateOf("") }
            // The list is filtered again only when the list itself or the query changes.
            val shown = remember(list, query) { ModulePick.filter(list, query) }
            BridgeScreen(
                title = title,
                actions = {
                    OutlinedButton(
                        onClick = { onDone(ModuleHostCore.Answer(7)) },
                        modifier = Modifier.weight(1f).testTag("module_pick_cancel"),
                    ) { Text("CANCEL") }
                },
                scroll = false,
            ) {
                Asks(module, kind)
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    label = { Text("Search ${ModulePick.plural(kind)}") },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            IconButton(onClick = { query = "" }) {
                                Icon(
                                    Icons.Outlined.Close,
                                    contentDescription = "Clear search",
                                )
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp, bottom = 8.dp)
                        .testTag("module_pick_search"),
                )
                // The search field stays up when nothing matches, so the query can still be edited
                // or cleared.
                if (shown.isEmpty()) {
                    Text(
                        text = "No ${ModulePick.noun(kind)} matches the search.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 8.dp).testTag("module_pick_no_match"),
                    )
                }
                // weight(1f) gives the list whatever height is left after the heading and the
                // search field.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .testTag("module_pick_list"),
                ) {
                    // LazyColumn needs unique keys, so ids must not repeat within the filtered
                    // list. Keying by id also keeps each row's state with its item when filtering
                    // shifts positions.
                    items(shown, key = { it.id }) { item ->
                        PickRow(item, kind, appIcon(context, item.id)) {
                            // The pick is read again on IO in the screen's scope. A null answer
                            // restarts the list load through tick, and any other answer finishes
                            // the flow.
                            scope.launch {
                                val answer = withContext(Dispatchers.IO) { pickAnswer(host, kind, item) }
                                // No answer: read the list again.
                                if (answer == null) tick += 1 else onDone(answer)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Per-kind heading: what BASTION is being asked to pick. */
@Composable
private fun Asks(module: ModuleScanner.InstalledModule, kind: String) {
    // Three lines: what is asked, the asking package's name, and what the module learns from the
    // pick.
    Text(
        text = "${module.label} asks you to pick a ${ModulePick.noun(kind)}.",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.testTag("module_pick_asks"),
    )
    Text(
        text = module.packageName,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.testTag("module_bridge_package"),
    )
    Text(
        text = "It is told the name of the one you pick, and nothing else.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/** What the user is told when there is nothing of [kind] to pick. */
private fun nothingToPick(kind: String): String = when (kind) {
    "tool" -> "There are no apps in Tools on this device. Add apps in BASTION's Tools first."
    "waypoint" -> "There are no waypoints on this device. Long-press the map in BASTION to drop one."
    "document" -> "There are no documents in the library on this device."
    else -> "There is nothing to pick."
}

/**
 * One clickable row per item: the title on up to two lines and one detail line, both cut off with
 * an ellipsis.
 */
@Composable
private fun PickRow(item: ModulePick.Item, kind: String, icon: Drawable?, onPick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPick)
            .padding(vertical = 8.dp)
            .testTag("module_pick_item"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only an app row has an icon.
        if (kind == "tool") AppIconImage(icon, null, 40.dp)
        // weight(1f) lets the text take the width left beside the icon.
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("module_pick_item_title"),
            )
            Text(
                item.line,
                style = MaterialTheme.typography.bodySmall,
                // Waypoint lines are set in monospace.
                fontFamily = if (kind == "waypoint") FontFamily.Monospace else null,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("module_pick_item_line"),
            )
        }
    }
}

/**
 * The item id is used as a package name. An unknown name makes getApplicationIcon throw, and
 * runCatching turns that into null. For kinds other than tool the icon is fetched but never drawn.
 */
private fun appIcon(context: Context, packageName: String): Drawable? =
    runCatching { context.packageManager.getApplicationIcon(packageName) }.getOrNull()

/** Resolves [ref], hands it to [open], and closes the sheet once it has opened. */
@Composable
internal fun OpenFlow(
    host: ModuleHost,
    module: ModuleScanner.InstalledModule,
    ref: ModuleHostCore.Ref,
    opened: Boolean?,
    open: (AndroidHostItems.OpenTarget?) -> Unit,
    onClose: () -> Unit,
) {
    // Resolve off the main thread, then hand the target to open.
    LaunchedEffect(ref) {
        // LaunchedEffect(ref) restarts when ref changes, so each new ref is resolved and passed to
        // open. A null target is passed on as well.
        val target = withContext(Dispatchers.IO) { openRefTarget(host, ref) }
        open(target)
    }
    // Once opened, the sheet closes.
    if (opened == true) LaunchedEffect(Unit) { onClose() }

    // opened has three states. Null, while the caller hasn't reported yet, and true, while the
    // close effect runs, both show Waiting. Only false shows the failure screen.
    when (opened) {
        // Nothing was opened: say so.
        false -> BridgeScreen(
            title = "OPEN IN BASTION",
            actions = {
                Button(
                    onClick = onClose,
                    modifier = Modifier.weight(1f).testTag("module_bridge_close"),
                ) { Text("CLOSE") }
            },
        ) {
            ModuleName(module)
            Text(
                text = notOpened(ref.kind),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 16.dp).testTag("module_open_gone"),
            )
        }
        else -> Waiting()
    }
}

/** What the user sees when an opened item cannot be shown, for the kind of item that was asked for. */
private fun notOpened(kind: String): String = when (kind) {
    "tool" -> "This app is no longer on this device, or it cannot be opened. Nothing was opened."
    "waypoint" -> "This waypoint is no longer on this device. Nothing was opened."
    "document" -> "This document is no longer on this device. Nothing was opened."
    else -> "This item is no longer on this device. Nothing was opened."
}

/**
 * Shown for a linked item that is not on this device. Checks whether it is
 * here now, then offers to open it, or to keep or remove the link.
 */
@Composable
internal fun MissingFlow(
    host: ModuleHost,
    module: ModuleScanner.InstalledModule,
    screen: ModuleHostCore.Screen.Missing,
    opened: Boolean?,
    open: (AndroidHostItems.OpenTarget?) -> Unit,
    onDone: (ModuleHostCore.Answer) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val ref = screen.ref
    // Re-read whether the item is on this device now, off the main thread.
    val resurfaced by produceState<Pair<Boolean, String?>?>(null, ref) {
        // The pair holds whether the item is on the device now and the title to show for it. It
        // stays null until the read finishes.
        value = withContext(Dispatchers.IO) { missingTitle(host, screen) }
    }
    // As in OpenFlow, a reported open closes the sheet once.
    if (opened == true) LaunchedEffect(Unit) { onClose() }

    val noun = ModulePick.noun(ref.kind)
    val title = screen.title
    // Quoted title for the not-here text: a title of Camp gives "Camp". A null title falls back to
    // This plus the noun.
    val heading = title?.let { "\"$it\"" }

    when {
        // The branch order matters: waiting comes first, then a failed open, then an item that is
        // present, and only then the keep or remove choice.
        resurfaced == null || opened == true -> Waiting()
        // A failed open uses the same kind-based message as OpenFlow's failure screen.
        opened == false -> BridgeScreen(
            title = "LINKED ITEM",
            actions = {
                Button(
                    onClick = onClose,
                    modifier = Modifier.weight(1f).testTag("module_bridge_close"),
                ) { Text("CLOSE") }
            },
        ) {
            ModuleName(module)
            Text(
                text = notOpened(ref.kind),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 16.dp).testTag("module_open_gone"),
            )
        }
        // resurfaced is a delegated property, so Kotlin can't smart-cast it. The !! holds because
        // the first branch already caught null. Open launches in the screen's scope so the target
        // can be resolved without blocking composition.
        resurfaced!!.first -> BridgeScreen(
            title = "LINKED ITEM",
            actions = {
                OutlinedButton(
                    onClick = { onDone(host.core.missingOutcome(null)) },
                    modifier = Modifier.weight(1f).testTag("module_missing_close"),
                ) { Text("CLOSE") }
                Button(
                    onClick = { scope.launch { openMissingTarget(open, host, screen) } },
                    modifier = Modifier.weight(1f).testTag("module_missing_open"),
                ) { Text("OPEN IN BASTION") }
            },
        ) {
            ModuleName(module)
            // This uses the freshly read title, since the item was found again. Close answers with
            // missingOutcome(null), unlike the keep and remove choices below.
            Text(
                text = (resurfaced!!.second?.let { "\"$it\"" } ?: "This $noun") +
                    " is on this device.",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 16.dp).testTag("module_missing_here"),
            )
        }
        else -> BridgeScreen(
            title = "LINKED ITEM",
            actions = {
                OutlinedButton(
                    onClick = { onDone(host.core.missingOutcome("keep")) },
                    modifier = Modifier.weight(1f).testTag("module_missing_keep"),
                ) { Text("KEEP THE LINK") }
                // Remove is offered only for a record that can be changed.
                if (screen.editable) Button(
                    onClick = { onDone(host.core.missingOutcome("remove")) },
                    modifier = Modifier.weight(1f).testTag("module_missing_remove"),
                ) { Text("REMOVE LINK") }
            },
        ) {
            ModuleName(module)
            // Here the title comes from the screen itself, because the fresh read found nothing.
            Text(
                text = "${heading ?: "This $noun"} isn't on this device. " +
                    "It may arrive with the next sync.",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 16.dp).testTag("module_missing_text"),
            )
            Text(
                // Say what each answer does.
                text = if (screen.editable) {
                    "Keep leaves the link in ${module.label}; it works again when the " +
                        "$noun is here. Remove link takes it off this record."
                } else {
                    "The link is in a record you can't change here, so it stays."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp).testTag("module_missing_explain"),
            )
        }
    }
}

/**
 * The screen behind Android's share sheet. [onStart] is run once when it is
 * first shown.
 */
@Composable
internal fun ShareBackdrop(
    module: ModuleScanner.InstalledModule,
    onStart: () -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on Unit, onStart runs once when this screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { onStart() }
    BridgeScreen(
        title = "SHARE",
        actions = {
            OutlinedButton(
                onClick = onClose,
                modifier = Modifier.weight(1f).testTag("module_bridge_close"),
            ) { Text("CLOSE") }
        },
    ) {
        ModuleName(module)
        Text(
            text = "Android's share sheet is open with text from this module. " +
                "BASTION keeps a record of the app you send it to, not of the text.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 16.dp).testTag("module_share_backdrop"),
        )
    }
}

/**
 * The picked item, read again before it is handed over: null when it has gone since the list was
 * read (the list is read again), status 9 when the read fails.
 */
private suspend fun pickAnswer(host: ModuleHost, kind: String, item: ModulePick.Item): ModuleHostCore.Answer? =
    runCatching { host.core.pickOutcome(ModuleHostCore.Ref(kind, item.id)) }
        .getOrElse { ModuleHostCore.Answer(9) }
        .takeIf { it.status != 8 }
