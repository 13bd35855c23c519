/*
 * Renders the peer-to-peer sync screen as a view over one shared P2pSessionManager, with the stage
 * flow choosing which panel appears. Host and Join go through the LAN path directly or through a
 * runtime-permission wrapper for Wi-Fi Direct, and the panels report user input back to the
 * session through callbacks. Progress, status and errors from the session and its two controllers
 * appear under the active panel. Two DisposableEffects tie the session and the keep-screen-on
 * window flag to this screen's time in composition. On the host side, ShareChooser turns ticked
 * items, plus their linked module data, into five id sets for the session to publish.
 */
package com.quamevio.bastion.sync

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.core.content.ContextCompat
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.sync.p2p.LanController
import com.quamevio.bastion.sync.p2p.P2pSessionManager
import com.quamevio.bastion.sync.p2p.P2pSessionManager.Stage
import com.quamevio.bastion.sync.p2p.WifiDirectController

/**
 * Peer-to-peer sync between two devices. The **host** picks what to share and reads out a 6-digit
 * join code; the **joiner** finds the host (same network or Wi-Fi Direct), enters the code, and
 * pulls what the host chose to share.
 *
 * The session state lives in the application-scoped [P2pSessionManager]; the UI here is a thin
 * view over it and only requests the NEARBY_WIFI_DEVICES permission when Wi-Fi Direct needs it.
 */
@Composable
fun WifiDirectScreen(activeProfile: OperationalProfile) {
    val ctx = LocalContext.current
    // The remember call has no keys, so recompositions reuse the same manager. It is passed the
    // application context rather than the activity context.
    val session = remember { P2pSessionManager.get(ctx.applicationContext as Application) }

    // Each collectAsState subscribes for as long as the screen is composed, and any emission
    // recomposes the whole screen body. These flows come from the session itself, its Wi-Fi Direct
    // controller and its LAN controller.
    val stage by session.stage.collectAsState()
    val code by session.pairingCode.collectAsState()
    val hostAddr by session.hostAddress.collectAsState()
    val hostReady by session.hostReady.collectAsState()
    val shareable by session.shareable.collectAsState()
    val status by session.status.collectAsState()
    val progress by session.progress.collectAsState()
    val peers by session.controller.peers.collectAsState()
    val lanPeers by session.lan.peers.collectAsState()
    val wdError by session.controller.error.collectAsState()
    val lanError by session.lan.error.collectAsState()

    // The gate's armed flag is read here for two uses: showing the arm card and enabling the Host
    // and Join buttons.
    val armed by NetworkGate.armed.collectAsState()
    val lanMode by session.lanMode.collectAsState()
    // Pending action to run after the runtime permission is granted (one at a time).
    var pendingAfterPermission by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The result callback runs the stored action only when the permission is granted, and it
    // clears the slot either way, so a denied action never runs later. There is one slot, so a
    // second request made before the result arrives replaces the first.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingAfterPermission?.invoke()
        pendingAfterPermission = null
    }

    // Below API 33, NEARBY_WIFI_DEVICES does not exist as a runtime permission, so the action runs
    // at once. On newer devices an ungranted permission stores the action and prompts; for
    // example, tapping Host on API 34 without the grant starts hosting only after the user
    // accepts.
    fun withRadioPermission(action: () -> Unit) {
        if (Build.VERSION.SDK_INT < 33) { action(); return }
        val perm = Manifest.permission.NEARBY_WIFI_DEVICES
        if (ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            pendingAfterPermission = action
            permissionLauncher.launch(perm)
        }
    }

    // Backstop: when the screen leaves composition, let the session release what it no longer needs.
    DisposableEffect(Unit) {
        // The session's releaseIfIdle is called whenever this screen leaves composition, whatever
        // the stage is at that moment.
        onDispose { session.releaseIfIdle() }
    }

    // Keep the screen on while hosting or transferring; the flag is cleared on dispose.
    val view = LocalView.current
    // Keying on stage means every stage change disposes the previous effect, which clears the
    // flag, and then runs again. The flag is therefore set only while the stage is HOSTING or
    // TRANSFERRING; moving to DONE clears it.
    DisposableEffect(stage) {
        var context = view.context
        // Walks the ContextWrapper chain until it reaches an Activity. If there is none, window is
        // null and the safe calls below do nothing.
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        val window = (context as? Activity)?.window
        if (stage == Stage.HOSTING || stage == Stage.TRANSFERRING) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.WifiTethering, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text("Peer-to-Peer Sync", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        Text(
            "Device-to-device transfer — no server or infrastructure required.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
        )

        // The card only explains that arming is needed. The buttons themselves are disabled
        // through the enabled flag passed to IdleControls.
        if (!armed) EmconArmCard()

        // The when covers every Stage, so each stage shows exactly one panel or status line.
        when (stage) {
            // LAN hosting and joining skip the permission wrapper. Only the Wi-Fi Direct calls are
            // routed through withRadioPermission.
            Stage.IDLE -> IdleControls(
                enabled = armed,
                lanMode = lanMode,
                onModeChange = { session.setLanMode(it) },
                onHost = {
                    if (lanMode) session.startHostingLan(activeProfile)
                    else withRadioPermission { session.startHosting(activeProfile) }
                },
                onJoin = {
                    if (lanMode) session.startJoiningLan()
                    else withRadioPermission { session.startJoining() }
                },
            )
            // shareSelected receives the five sets unchanged and in the same order.
            Stage.HOSTING -> HostingPanel(
                pairingCode = code, hostAddress = hostAddr, hostReady = hostReady,
                shareable = shareable, onShare = session::shareSelected,
            )
            // lanMode is read at each recomposition, so switching the mode while discovering swaps
            // the peer list that is shown.
            Stage.DISCOVERING -> if (lanMode) {
                LanDiscoveringPanel(peers = lanPeers, onJoin = { session.joinLanPeer(it) }, onJoinByIp = { session.joinLanByIp(it) })
            } else {
                DiscoveringPanel(peers = peers, onJoin = { session.joinPeer(it) })
            }
            // The submitted code is sent together with the active profile.
            Stage.CONNECTED -> CodeEntryPanel(onSubmit = { session.submitCode(it, activeProfile) })
            Stage.TRANSFERRING -> Text("Pulling…", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
            Stage.DONE -> Text("✓ Pull complete", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        }

        // Live progress of the current transfer.
        progress?.let {
            Spacer(Modifier.height(4.dp))
            // A determinate bar is drawn only when totalBytes is positive, which avoids dividing
            // by zero. Otherwise the bar is indeterminate, and the ratio is clamped to the range 0
            // to 1.
            if (it.totalBytes > 0) {
                LinearProgressIndicator(
                    progress = { (it.bytesTransferred.toFloat() / it.totalBytes).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                )
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary)
            }
            // The file index is clamped into 1..totalFiles. With 5 files, an index of 0 shows
            // "1/5" and an index of 7 shows "5/5".
            val files = if (it.totalFiles > 0) "${it.fileIndex.coerceIn(1, it.totalFiles)}/${it.totalFiles}" else null
            // Uses integer percent with clamping. For example, 512 of 2048 bytes gives 51200 /
            // 2048 = 25, shown as "25%".
            val percent = if (it.totalBytes > 0) "${(it.bytesTransferred * 100 / it.totalBytes).coerceIn(0L, 100L)}%" else null
            // Splits milliseconds into minutes and leftover seconds. 95000 ms gives m=1, s=35,
            // shown as "~1m 35s left"; 42000 ms gives "~42s left".
            val eta = it.etaMs?.let { ms ->
                val m = ms / 60000
                val s = ms % 60000 / 1000
                if (m > 0) "~${m}m ${s}s left" else "~${s}s left"
            }
            // listOfNotNull drops the parts that are absent, and a blank currentFile counts as
            // absent, so the line joins only the parts that exist with " · ".
            val line = listOfNotNull(it.phase, it.currentFile.ifBlank { null }, files, percent, eta).joinToString(" · ")
            Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        (status ?: wdError ?: lanError)?.let {
            // Only one message is shown. The session status wins over the Wi-Fi Direct error, and
            // that error wins over the LAN error.
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        }

        // Stopping mid-transfer asks for confirmation; otherwise the session ends right away.
        if (stage != Stage.IDLE) {
            // This state is remembered inside the if, so it is discarded and reset once the stage
            // returns to IDLE.
            var confirmStop by remember { mutableStateOf(false) }
            // Whether to ask for confirmation depends on NetworkGate.transferring, not on the
            // stage.
            val transferring by NetworkGate.transferring.collectAsState()
            OutlinedButton(onClick = {
                if (transferring) confirmStop = true else session.stop("Session ended.")
            }) { Text("Stop session") }
            if (confirmStop) {
                // Both buttons and dismissing the dialog all clear confirmStop. Only Stop also
                // ends the session.
                AlertDialog(
                    onDismissRequest = { confirmStop = false },
                    confirmButton = { TextButton(onClick = { confirmStop = false; session.stop("Session ended.") }) { Text("Stop") } },
                    dismissButton = { TextButton(onClick = { confirmStop = false }) { Text("Keep going") } },
                    title = { Text("Stop the transfer?") },
                    text = { Text("A transfer is in progress. Stopping now interrupts it.") },
                )
            }
        }
    }
}

@Composable
private fun EmconArmCard() {
    // Holds a message only; it has no action.
    Card(colors = CardDefaults.cardColors()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "The network gate is not armed — arm it to host or join.",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}

@Composable
private fun IdleControls(
    enabled: Boolean,
    lanMode: Boolean,
    onModeChange: (Boolean) -> Unit,
    onHost: () -> Unit,
    onJoin: () -> Unit,
) {
    // Each chip sends a fixed value, so tapping the chip that is already selected sends the same
    // mode again. The chips stay enabled even when the gate is not armed.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FilterChip(selected = lanMode, onClick = { onModeChange(true) }, label = { Text("Same network") }, modifier = Modifier.weight(1f))
        FilterChip(selected = !lanMode, onClick = { onModeChange(false) }, label = { Text("Wi-Fi Direct*") }, modifier = Modifier.weight(1f))
    }
    // Host and Join share the enabled flag, which is the gate's armed state.
    Button(onClick = onHost, modifier = Modifier.fillMaxWidth(), enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text("Host") }
    OutlinedButton(onClick = onJoin, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text("Join") }
    // The help text follows the selected mode.
    Text(
        if (lanMode) "Same network: put both devices on the same Wi-Fi or one phone's hotspot. Host: choose what to share, read the code aloud.  Join: pick the host, enter the code."
        else "Wi-Fi Direct* (experimental): no shared network needed, but on many phones the host can't reliably advertise itself, so the joiner may never find it — prefer “Same network.” Host: choose what to share, read the code aloud.  Join: find the host, enter the code.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun StatusBanner(text: String, color: Color) {
    // A full-width card with centred text, used for the hosting banners.
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors()) { Text(text, modifier = Modifier.fillMaxWidth().padding(12.dp), color = color, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium) }
}

@Composable
private fun HostingPanel(
    pairingCode: String?, hostAddress: String?, hostReady: Boolean,
    shareable: List<ContentPublisher.ShareItem>?,
    onShare: (books: Set<String>, maps: Set<String>, waypoints: Set<String>, layers: Set<String>, modules: Set<String>) -> Unit,
) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Text copied to the clipboard on long-press.
    val shareText = buildString {
        append("BASTION peer share")
        if (pairingCode != null) append(" — code: $pairingCode")
        if (hostAddress != null) append(", host IP: $hostAddress")
    }

    // Ready banner once content is published; otherwise a hint to publish.
    if (hostReady) {
        // The ready banner takes priority. The publish hint appears only when content is listed
        // and not yet shared, and when neither condition holds no banner is shown.
        StatusBanner(
            "✓ Ready — peers can join and pull. The screen stays awake while you host; leaving this screen ends the session unless your network gate scope allows background.",
            MaterialTheme.colorScheme.primary,
        )
    } else if (shareable != null) {
        StatusBanner("Pick what to share below, then tap “Share selected” — peers can't receive anything until you do.", MaterialTheme.colorScheme.onSurfaceVariant)
    }

    Card(colors = CardDefaults.cardColors()) {
        // Long-press copies the code and IP.
        Column(
            Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = {
                        clipboard.setText(AnnotatedString(shareText))
                        Toast.makeText(ctx, "Copied code & IP", Toast.LENGTH_SHORT).show()
                    },
                    onClick = {},
                )
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Column's combinedClickable handles long-press only; its onClick is empty.
            Text("Read this code to the joiner — hold to copy", style = MaterialTheme.typography.bodyMedium)
            // Dots are shown until the session emits a code.
            Text(pairingCode ?: "······", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.displaySmall, letterSpacing = 8.sp)
            // The IP fallback section appears only once a host address is known.
            if (hostAddress != null) {
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                Text("If they don't see you, have them connect by IP:", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                Text(hostAddress, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            }
        }
    }

    // The chooser stays visible after hostReady, so the host can share again with a different
    // selection.
    if (shareable != null) ShareChooser(items = shareable, onShare = onShare)
}

/** Checkbox picker: group everything the device exposes; only the ticked items are shared. */
@Composable
private fun ShareChooser(
    items: List<ContentPublisher.ShareItem>,
    onShare: (books: Set<String>, maps: Set<String>, waypoints: Set<String>, layers: Set<String>, modules: Set<String>) -> Unit,
) {
    // An empty list returns early, before any selection state is created.
    if (items.isEmpty()) {
        Text("No shareable content on this device yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        return
    }
    // Default-select all; the host opts items out.
    val selected = remember(items) { mutableStateMapOf<String, Boolean>().apply { items.forEach { put(it.id, true) } } }
    Card(colors = CardDefaults.cardColors()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Choose what to share", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
            // Select-all / deselect-all (by IDs, not display names).
            val allOn = items.all { selected[it.id] == true }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = allOn, onCheckedChange = { on -> items.forEach { selected[it.id] = on } })
                Text(if (allOn) "All selected" else "Select all", style = MaterialTheme.typography.bodyMedium)
            }
            HorizontalDivider()

            // Render by category for faster scanning.
            GroupedShareList(items, selected)

            // Module-data links of the items that carry them; the extras are added to the shared
            // books and waypoints and counted on the share button.
            val links = ModuleDataLinks
            // Only items that carry links are passed on for link resolution.
            val withLinks = items.filter { it.links.isNotEmpty() }
            // Gets each linked item's id and links, plus a test for whether an id is ticked and a
            // lookup of its raw value in the selection map.
            val sendLinks = links.toSend(withLinks.map { it.id to it.links }, { selected[it] == true }, { selected[it] })
            val selectedItems = items.filter { selected[it.id] == true }
            // Groups the ticked item ids by kind. This map is used only to work out the extra
            // count.
            val kindItemIds: Map<ContentPublisher.ShareKind, Set<String>> =
                selectedItems.groupBy { it.kind }.mapValues { e -> e.value.mapTo(mutableSetOf()) { it.id } }
            // extra feeds only the count in the button label; it does not change what is shared.
            val extra = links.extra(sendLinks, kindItemIds)

            // The ticked items are filtered again when the button is clicked. Books and waypoints
            // are merged with the link ids for their kind, and set union removes duplicates; maps,
            // layers and modules carry only ticked ids. The button is disabled when nothing is
            // ticked, and the label says "Share all" only when every item is ticked.
            Button(
                onClick = {
                    val picked = items.filter { selected[it.id] == true }
                    onShare(
                        picked.filter { it.kind == ContentPublisher.ShareKind.BOOK }.map { it.id }.toSet() +
                            (sendLinks[ContentPublisher.ShareKind.BOOK] ?: emptySet()),
                        picked.filter { it.kind == ContentPublisher.ShareKind.MAP }.map { it.id }.toSet(),
                        picked.filter { it.kind == ContentPublisher.ShareKind.WAYPOINT }.map { it.id }.toSet() +
                            (sendLinks[ContentPublisher.ShareKind.WAYPOINT] ?: emptySet()),
                        picked.filter { it.kind == ContentPublisher.ShareKind.LAYER }.map { it.id }.toSet(),
                        picked.filter { it.kind == ContentPublisher.ShareKind.MODULE }.map { it.id }.toSet(),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedItems.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) { Text((if (selectedItems.size == items.size) "Share all (" else "Share selected (") + ModuleDataLinks.counts(selectedItems.size, extra) + ")") }
        }
    }
}

@Composable
private fun LanDiscoveringPanel(
    peers: List<LanController.Peer>,
    onJoin: (LanController.Peer) -> Unit,
    onJoinByIp: (String) -> Unit,
) {
    Text("Hosts on this network", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
    // The scanning hint replaces the list until at least one LAN peer appears.
    if (peers.isEmpty()) Text("Scanning… make sure the host is on the same Wi-Fi or hotspot.", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    else peers.forEach {
        // Each host button passes its own peer object to the join callback; long names are cut to
        // one line.
        OutlinedButton(onClick = { onJoin(it) }, modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { Text(it.name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }

    // Fallback: the host shows its IP on its screen, so the joiner can connect to it directly.
    var showIp by remember { mutableStateOf(false) }
    // The typed address persists across recompositions while this panel stays composed.
    var ip by remember { mutableStateOf("") }
    // The IP field stays hidden until requested, and once opened it stays open.
    if (!showIp) {
        TextButton(onClick = { showIp = true }) { Text("Connect by IP") }
    } else {
        // The phone keyboard offers digits and dots for typing an address.
        OutlinedTextField(
            value = ip, onValueChange = { ip = it }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), label = { Text("Host IP address") },
            singleLine = true,
        )
        // Connect is enabled for any non-blank text, and the text is passed to onJoinByIp exactly
        // as typed.
        Button(onClick = { onJoinByIp(ip) }, modifier = Modifier.fillMaxWidth(), enabled = ip.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text("Connect") }
    }
}

@Composable
private fun DiscoveringPanel(peers: List<WifiDirectController.Peer>, onJoin: (WifiDirectController.Peer) -> Unit) {
    Text("Nearby hosts", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
    // "Scanning…" is shown until the Wi-Fi Direct controller reports a peer.
    if (peers.isEmpty()) Text("Scanning…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    else peers.forEach {
        // Each button joins the Wi-Fi Direct peer it shows.
        OutlinedButton(onClick = { onJoin(it) }, modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { Text(it.name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

@Composable
private fun CodeEntryPanel(onSubmit: (String) -> Unit) {
    // The code is kept across recompositions while this panel is composed and starts empty each
    // time the CONNECTED stage shows it.
    var code by remember { mutableStateOf("") }
    Text("Enter the host's 6-digit code", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
    // Any edit that would exceed six characters or include a non-digit is rejected as a whole, so
    // a pasted "12 34" leaves the field unchanged.
    OutlinedTextField(value = code, onValueChange = { v -> if (v.length <= 6 && v.all { it.isDigit() }) code = v }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
    // Join is enabled only at exactly six digits, which matches the host's code length stated in
    // the label.
    Button(onClick = { onSubmit(code) }, modifier = Modifier.fillMaxWidth(), enabled = code.length == 6, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text("Join") }
}
