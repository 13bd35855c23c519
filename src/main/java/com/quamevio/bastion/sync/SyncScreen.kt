/*
 * Draws the Sync tab with Jetpack Compose. It collects the view model's flows and the Network
 * Gate's armed state and policy, lays the tab out as one LazyColumn of sections, and then, outside
 * the list, shows whichever dialogs or sheets are open. Buttons either set a remembered flag or
 * call the view model; the view model's flows then change and recomposition redraws the screen.
 * Alerts, the roster and the curation review follow view-model flows, while the schedule, tuning
 * and clear-history dialogs follow local flags. EnterpriseActions picks the curation actions a
 * role may open, and hhmm and minutesOf convert between minutes after midnight and the HH:MM text
 * the schedule dialog edits.
 */
package com.quamevio.bastion.sync

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGatePolicy
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.tutorial.tutorialTarget
import com.quamevio.bastion.sync.autosync.AutoSyncConfig
import com.quamevio.bastion.sync.provisioning.ProvisioningApplier

/**
 * The Sync tab: the Network Gate, the auto-sync schedule, the servers with Sync Now and its
 * progress, peer-to-peer sharing and the history, with the host-key and other prompts.
 */
@Composable
fun SyncScreen(
    profile: OperationalProfile,
    vm: SyncViewModel,
    onNewServer: () -> Unit,
    onEditServer: (String) -> Unit,
    onWifiDirect: () -> Unit,
    onHistoryEntry: (String) -> Unit,
) {
    val context = LocalContext.current
    // Servers, progress, armed and tiers stay as State objects rather than delegated values
    // because they are handed on to the item builders below, which read them themselves.
    val servers = vm.servers.collectAsState()
    val history by vm.history.collectAsState()
    val progress = vm.progress.collectAsState()
    val armed = NetworkGate.armed.collectAsState()
    val policy by NetworkGate.policyFlow.collectAsState()
    val tiers = vm.libraryTiers.collectAsState()
    val hosting by vm.hosting.collectAsState()
    val autoSync by vm.autoSync.collectAsState()
    val alert by vm.alert.collectAsState()
    val pendingSettings by vm.pendingSettings.collectAsState()
    // Holds an apply outcome that SyncViewModel.applySettings did not turn into an alert itself
    // (anything but Applied, WrongPassphrase or BadFormat); SettingsDialogs reads and clears it.
    val settingsPrompt = remember { mutableStateOf<ProvisioningApplier.ApplyOutcome?>(null) }
    val exportingSettings = remember { mutableStateOf(false) }
    val apps = rememberSyncedApps(history.size)
    var tuning by remember { mutableStateOf(false) }
    var editingSchedule by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }

    // Leaving the screen disarms a screen-scoped gate; a sync keeps the screen on when the policy asks.
    DisposableEffect(Unit) { NetworkGateDisposable() }
    // The view model keeps progress null whenever nothing runs, so a non-null value means a sync
    // or enterprise step is in progress.
    val running = progress.value != null
    // Keyed on both values, so the effect is disposed and rerun whenever a sync starts or stops or
    // the policy flips keepsScreenOn. The flag is added only when both are true; if the context is
    // not an Activity, window is null and nothing is added.
    DisposableEffect(running, policy.keepsScreenOn) {
        val window = (context as? Activity)?.window
        if (running && policy.keepsScreenOn) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowFlagsDisposeEffect(window)
    }

    val serverList = servers.value
    // Returns a per-index builder that the servers' items call with their item scope and index.
    val serverItem = ServerItemContent(serverList, vm, profile, onEditServer, armed, progress, tiers)
    val historyItem = SyncScreenHistoryItem20(history, onHistoryEntry, servers)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp).testTag("sync_list")) {
        // The Apply lambda passes no typed passphrase and no force, so the view model tries the
        // stored provisioning passphrase first; outcomes it leaves to the caller land in
        // settingsPrompt.
        settingsSection(pendingSettings, vm) {
            pendingSettings?.let { vm.applySettings(it, null, false) { outcome -> settingsPrompt.value = outcome } }
        }
        item(content = lambdaNeg2107534677)
        item {
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).tutorialTarget("network_gate")) {
                Column(Modifier.padding(12.dp)) {
                    // The armed line shows the policy's own description of when it will disarm.
                    Text(
                        if (armed.value) "ARMED — ${policy.describeDisarm()}" else "RF DARK — the network gate is closed.",
                        color = if (armed.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Only one of the two buttons is shown: Disarm while armed, Arm while
                        // closed.
                        if (armed.value) {
                            OutlinedButton(onClick = { NetworkGate.disarm() }, content = lambda1442692069)
                        } else {
                            OutlinedButton(onClick = { NetworkGate.arm() }) { Text("Arm network gate") }
                        }
                        // Settings.Panel.ACTION_WIFI opens the system Wi-Fi panel over the app.
                        OutlinedButton(
                            onClick = { context.startActivity(Intent(Settings.Panel.ACTION_WIFI)) },
                            content = lambda24851516,
                        )
                    }
                    // Only sets the flag; TuneDialog is composed after the list while the flag is
                    // true.
                    TextButton(
                        onClick = { tuning = true },
                        modifier = Modifier.tutorialTarget("gate_tune"),
                        content = lambda232609174,
                    )
                }
            }
        }
        item(content = lambdaNeg990491599)
        item(content = lambda720159248)
        item {
            // The window bounds are minutes after midnight, formatted by hhmm; for example, start
            // 390 and end 1290 read "between 06:30 and 21:30".
            Text(
                if (!autoSync.enabled) "Off" else "Every ${autoSync.intervalMin} min between " +
                    "${hhmm(autoSync.windowStartMin)} and ${hhmm(autoSync.windowEndMin)}, with the default server",
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { editingSchedule = true }, content = lambdaNeg601130393)
        }
        item(content = lambdaNeg583601918)
        item(content = lambdaNeg153506354)
        item(content = lambda1557144493)
        // The placeholder item appears only when no server profile is saved.
        if (serverList.isEmpty()) item(content = lambda394634360)
        items(serverList.size) { i -> serverItem(this, i) }
        // The view model keys the notices by server id; each notice adds one error-coloured line.
        hosting.values.forEach { notice ->
            item { Text(notice.line(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        }
        // The progress block exists only while progress is non-null, so it disappears when the
        // view model clears it.
        progress.value?.let { p ->
            item {
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("sync_progress")) {
                    // The trim drops the trailing space when currentFile is empty, and the count
                    // is added only when totalFiles is positive; for example, phase "Pulling",
                    // file "a.pdf", 3 of 10 gives "Pulling a.pdf (3/10)".
                    Text("${p.phase} ${p.currentFile}".trim() + if (p.totalFiles > 0) " (${p.fileIndex}/${p.totalFiles})" else "")
                    // With a known byte total the bar is determinate, and its fraction is clamped,
                    // so 512 of 2048 shows 0.25; a zero total skips the division and shows an
                    // indeterminate bar.
                    if (p.totalBytes > 0) {
                        LinearProgressIndicator(
                            progress = { (p.bytesTransferred.toFloat() / p.totalBytes).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else LinearProgressIndicator(Modifier.fillMaxWidth())
                    // cancelSync records the stop reason as by-you before it cancels the running
                    // job.
                    TextButton(onClick = { vm.cancelSync() }, content = lambda1195103892)
                }
            }
        }
        item {
            TextButton(onClick = onNewServer, modifier = Modifier.tutorialTarget("sync_add_server"), content = lambdaNeg677736785)
            // Only sets the flag; SettingsDialogs shows the export dialog while it is true.
            TextButton(onClick = { exportingSettings.value = true }) { Text("Export provisioning bundle…") }
        }
        // Enterprise items are added only while the licence unlocks enterprise features.
        if (vm.license.isEnterpriseUnlocked()) {
            item(content = lambda1491786780)
            item { EnterpriseActions(vm) }
        }
        item(content = lambdaNeg1403276113)
        item(content = lambdaNeg1457267520)
        item(content = lambdaNeg1957635409)
        item(content = lambdaNeg246984562)
        item { OutlinedButton(onClick = onWifiDirect, content = lambdaNeg260285729) }
        syncedAppsSection(apps, vm, context)
        item(content = lambda626681040)
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).tutorialTarget("sync_history")) { SectionLabel("SYNC HISTORY") }
                // Clear appears only when there is history, and it opens a confirmation rather
                // than clearing at once.
                if (history.isNotEmpty()) TextButton(onClick = { confirmClear = true }, content = lambdaNeg545577051)
            }
        }
        if (history.isEmpty()) item(content = lambda357954003)
        items(history.size) { i -> historyItem(this, i) }
        item(content = lambdaNeg1304051949)
    }

    // Each alert kind gets its own dialog. Every dismiss path calls dismissAlert, which nulls the
    // flow and so removes the dialog.
    when (val a = alert) {
        is SyncAlert.HostKeyPrompt -> AlertDialog(
            onDismissRequest = { vm.dismissAlert() },
            title = lambdaNeg1602169183,
            text = {
                Text(
                    "\"${a.server.name}\" (${a.server.host}:${a.server.port}) presented this key:\n\n${a.fingerprint}\n\n" +
                        "Check it with the server's operator before you trust it. Once trusted, any other key is refused.",
                )
            },
            confirmButton = { TextButton(onClick = { vm.trustAndSync(profile, a.server, a.fingerprint) }, content = lambda758803610) },
            dismissButton = { TextButton(onClick = { vm.dismissAlert() }, content = lambda602823068) },
        )
        is SyncAlert.HostKeyMismatch -> AlertDialog(
            onDismissRequest = { vm.dismissAlert() },
            title = lambda697353432,
            text = {
                Text(
                    "\"${a.serverName}\" presented a different key than the one you trusted.\n\nExpected: ${a.expected}\n" +
                        "Presented: ${a.actual}\n\nThis may be an interception. The sync was aborted.",
                )
            },
            confirmButton = { TextButton(onClick = { vm.dismissAlert() }, content = lambda1849475217) },
        )
        is SyncAlert.Message -> AlertDialog(
            onDismissRequest = { vm.dismissAlert() },
            text = { Text(a.text) },
            confirmButton = { TextButton(onClick = { vm.dismissAlert() }, content = lambdaNeg1159009774) },
        )
        // No alert means no dialog.
        null -> Unit
    }
    // Confirming launches the history clear and closes the dialog right away; the list empties
    // when the history flow emits.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = lambda1146859734,
            text = lambda738836119,
            confirmButton = { TextButton(onClick = { vm.clearHistory(); confirmClear = false }, content = lambdaNeg1876032497) },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = lambda1602887569) },
        )
    }
    // Save stores and schedules the config through the view model and then closes; the trailing
    // lambda is the dialog's plain dismiss.
    if (editingSchedule) ScheduleDialog(autoSync, onSave = { vm.saveAutoSync(it); editingSchedule = false }) { editingSchedule = false }
    // Save persists the policy and hands it to the Network Gate; the policy flow then feeds the
    // gate card and the keep-screen-on effect above.
    if (tuning) TuneDialog(policy, onSave = { vm.savePolicy(it); tuning = false }) { tuning = false }
    SyncedAppsDialogs(apps, vm)
    SettingsDialogs(vm, pendingSettings, settingsPrompt, exportingSettings)
    // The sheet shows while the roster view is non-null; closing calls openRoster(false), which
    // nulls the view and returns without reading the server.
    vm.rosterView.collectAsState().value?.let { RosterSheet(it) { vm.openRoster(false) } }
    // Apply runs the curation against the review shown, the second lambda closes the sheet, and
    // the last one calls openCuration with the same action, which clears the review and reads the
    // server again.
    vm.review.collectAsState().value?.let { r ->
        CurationSheet(r, { upload, remove -> vm.applyCuration(profile, r, upload, remove) }, { vm.openCuration(null) }) { vm.openCuration(r.action) }
    }
}

/** The enterprise actions the active role reaches, under the servers (licence only). */
@Composable
private fun EnterpriseActions(vm: SyncViewModel) {
    // The role is read from the enterprise store when this composes, not from a flow, so a changed
    // role shows only after a recomposition.
    val role = vm.role()
    val lanes by vm.lanes.collectAsState()
    var pruning by remember { mutableStateOf<String?>(null) }
    var leaving by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().tutorialTarget("sync_enterprise")) {
        // Every role gets the first three actions; two more are added when
        // role.atLeast(TEAM_ADMIN) holds, and the gold pair only for GOLD_ADMIN exactly. Each
        // action is paired with the tutorial tag of its button.
        val actions = buildList {
            add(ShareCurator.Action.SHARE_TO_MY_TEAM to "ent_share_team")
            add(ShareCurator.Action.REVIEW_MY_TEAM to "ent_review_team")
            add(ShareCurator.Action.REVIEW_UNIT to "ent_review_unit")
            if (role.atLeast(EnterpriseRole.TEAM_ADMIN)) {
                add(ShareCurator.Action.PUBLISH_TO_MY_TEAM to "ent_publish_team")
                add(ShareCurator.Action.SHARE_WITH_UNIT to "ent_share_unit")
            }
            if (role == EnterpriseRole.GOLD_ADMIN) {
                add(ShareCurator.Action.GOLD_REVIEW_UNIT to "ent_gold_review")
                add(ShareCurator.Action.PUBLISH_TO_GOLD to "ent_publish_gold")
            }
        }
        actions.forEach { (action, tag) ->
            TextButton(onClick = { vm.openCuration(action) }, modifier = Modifier.tutorialTarget(tag)) { Text(action.title) }
        }
        // The roster is offered only to GOLD_ADMIN.
        if (role == EnterpriseRole.GOLD_ADMIN) {
            TextButton(onClick = { vm.openRoster() }, modifier = Modifier.tutorialTarget("ent_roster")) { Text("Unit roster") }
        }
        if (role.atLeast(EnterpriseRole.TEAM_ADMIN)) TextButton(onClick = { vm.reviewLanes() }, content = { lambda1632720000() })
        // hasTeam is true when the stored team name is not blank.
        if (vm.hasTeam()) TextButton(onClick = { leaving = true }, content = lambdaNeg1885538166)
    }
    // The lanes dialog shows while the lanes map is non-null. reviewLanes nulls the map first and
    // fills it only after the server read, so the dialog opens once the lanes arrive.
    lanes?.let { shown ->
        AlertDialog(
            onDismissRequest = { vm.reviewLanes(false) },
            title = lambda1632720000,
            text = {
                Column {
                    // An empty map means the read found no lanes besides this device's own.
                    if (shown.isEmpty()) Text("No other lanes.")
                    shown.forEach { (lane, name) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(name, Modifier.weight(1f))
                            // Only remembers which lane to prune; the confirmation below does the
                            // deletion.
                            TextButton(onClick = { pruning = lane }, content = lambda1029736659)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { vm.reviewLanes(false) }, content = lambda1937222567) },
        )
    }
    // The text names the lane by its entry in the lanes map, falling back to the raw lane path
    // once the entry has gone. pruneLane drops the lane from the map before the server delete
    // runs.
    pruning?.let { lane ->
        AlertDialog(
            onDismissRequest = { pruning = null },
            title = lambdaNeg1639920787,
            text = { Text("${lanes?.get(lane) ?: lane}'s lane and all it shared are deleted from the server.") },
            confirmButton = { TextButton(onClick = { vm.pruneLane(lane); pruning = null }, content = lambda1288184596) },
            dismissButton = { TextButton(onClick = { pruning = null }, content = lambdaNeg2115708078) },
        )
    }
    // Confirming calls leaveTeam, which deletes this device's lane on the unit server and then
    // removes the team from the store.
    if (leaving) {
        AlertDialog(
            onDismissRequest = { leaving = false },
            text = lambdaNeg947063816,
            confirmButton = { TextButton(onClick = { vm.leaveTeam(); leaving = false }, content = lambda733034864) },
            dismissButton = { TextButton(onClick = { leaving = false }, content = lambdaNeg83012366) },
        )
    }
}

/**
 * Minutes after midnight to zero-padded HH:MM: 545 gives 9 hours and 5 minutes, "09:05".
 */
private fun hhmm(min: Int) = "%02d:%02d".format(min / 60, min % 60)

/**
 * Parses trimmed "H:MM" text into minutes after midnight. A missing minutes part counts as 0, so
 * "7" gives 420; an hour outside 0..23, a minute outside 0..59 or a non-numeric hour gives null.
 */
private fun minutesOf(text: String): Int? {
    val parts = text.trim().split(':')
    val h = parts.getOrNull(0)?.toIntOrNull() ?: return null
    val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
    return if (h in 0..23 && m in 0..59) h * 60 + m else null
}

/** The auto-sync schedule: on/off, the window it may transmit in, and how often. */
@Composable
private fun ScheduleDialog(config: AutoSyncConfig, onSave: (AutoSyncConfig) -> Unit, onDismiss: () -> Unit) {
    // The fields are seeded from the config once; remember has no key, so a config change while
    // the dialog is open does not reset them.
    var enabled by remember { mutableStateOf(config.enabled) }
    var start by remember { mutableStateOf(hhmm(config.windowStartMin)) }
    var end by remember { mutableStateOf(hhmm(config.windowEndMin)) }
    var interval by remember { mutableStateOf(config.intervalMin.toString()) }
    // Parsed again on every recomposition; any null here disables Save.
    val s = minutesOf(start)
    val e = minutesOf(end)
    val n = interval.toIntOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Auto-sync") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Sync the default server on its own", Modifier.weight(1f))
                    Switch(checked = enabled, onCheckedChange = { enabled = it }, modifier = Modifier.testTag("autosync_enabled"))
                }
                OutlinedTextField(start, { start = it }, label = { Text("Window opens (HH:MM)") }, singleLine = true)
                OutlinedTextField(end, { end = it }, label = { Text("Window closes (HH:MM)") }, singleLine = true)
                // Only digits are kept as the user types, so "3a0" becomes "30"; an empty field
                // leaves n null.
                OutlinedTextField(interval, { interval = it.filter(Char::isDigit) }, label = { Text("Every (minutes, 15 or more)") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(AutoSyncConfig(enabled, s!!, e!!, n!!)) },
                enabled = s != null && e != null && n != null,
                content = lambda574714196,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = lambda1505305236) },
    )
}

/** When the Network Gate disarms itself, and whether the screen stays on during a sync. */
@Composable
private fun TuneDialog(policy: NetworkGatePolicy, onSave: (NetworkGatePolicy) -> Unit, onDismiss: () -> Unit) {
    // Edits go into this working copy only; the stored and live policy change just when Save
    // passes the copy to onSave.
    var p by remember { mutableStateOf(policy) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tune auto-disarm") },
        text = {
            Column {
                // One radio per scope; selecting one copies the scope into the working policy.
                listOf(
                    NetworkGatePolicy.Scope.SCREEN to "Only while the Sync screen is open",
                    NetworkGatePolicy.Scope.APP to "Anywhere in the app",
                    NetworkGatePolicy.Scope.BACKGROUND to "Even in the background",
                ).forEach { (scope, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = p.scope == scope, onClick = { p = p.copy(scope = scope) })
                        Text(label)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Disarm ${p.idleMinutes} min after the last transfer", Modifier.weight(1f))
                    Switch(checked = p.disarmAfterTransmit, onCheckedChange = { p = p.copy(disarmAfterTransmit = it) })
                }
                // Text that is not an integer is ignored, so clearing the field keeps the previous
                // value, and the field shows that value again on recomposition.
                OutlinedTextField(
                    p.idleMinutes.toString(),
                    { t -> t.toIntOrNull()?.let { p = p.copy(idleMinutes = it) } },
                    label = { Text("Idle minutes") }, singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Keep the screen on while a sync runs", Modifier.weight(1f))
                    Switch(checked = p.keepScreenOn, onCheckedChange = { p = p.copy(keepScreenOn = it) })
                }
                // Previews the disarm description of the edited copy, which is the same text the
                // gate card shows once it is saved.
                Text(p.describeDisarm(), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = { onSave(p) }, content = lambdaNeg1655564487) },
        dismissButton = { TextButton(onClick = onDismiss, content = lambda1505305236) },
    )
}
