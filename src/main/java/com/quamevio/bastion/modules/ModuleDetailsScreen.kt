package com.quamevio.bastion.modules

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What BASTION knows and decided about one module (route `tools_module/{packageName}`): who
 * signed it and with which keys, what it may do, what it handed off, how many of its records link
 * to BASTION's items; and the two ways back: forget the module, or remove a changed key.
 */
@Composable
fun ModuleDetailsScreen(packageName: String) {
    val context = LocalContext.current
    val host = remember { ModuleHost.get(context) }
    val scope = rememberCoroutineScope()
    // Bumped after every change, so the module and everything read from it are read again.
    val round = remember { mutableIntStateOf(0) }
    val keyNotRemoved = remember { mutableStateOf(false) }
    var asking by remember { mutableStateOf<String?>(null) }

    val module by produceState<ModuleScanner.InstalledModule?>(null, packageName, round.intValue) {
        value = withContext(Dispatchers.IO) { lookUpModule(host, packageName) }
    }
    val found = module ?: run {
        Text("No module", modifier = Modifier.padding(24.dp).testTag("module_details_none"))
        return
    }
    val moduleId = found.moduleId.orEmpty()
    val decided = host.access.decided(found)
    val granted = host.access.granted(found)
    val described by produceState<ModuleConnector.Described?>(null, packageName, round.intValue) {
        value = if (decided) host.connector.describe(packageName) else null
    }
    val linked by produceState(0, moduleId, round.intValue) { value = linkedRecordCount(host.db, moduleId) }
    val activity by remember(moduleId) { host.db.moduleActivityDao().recent(moduleId) }
        .collectAsState(emptyList())

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
    ) {
        ModuleName(found)
        Text(
            ModuleDetails.signerLine(found),
            modifier = Modifier.padding(top = 8.dp).testTag("module_details_signer"),
            style = MaterialTheme.typography.labelLarge,
        )
        val change = ModuleDetails.keyChange(found, host.access.rememberedCerts(packageName))
        if (change != null) {
            Text(
                ModuleDetails.KEY_CHANGED_WARNING,
                modifier = Modifier.padding(top = 12.dp).testTag("module_details_key_changed"),
                color = MaterialTheme.colorScheme.error,
            )
            Text("Let in with:", modifier = Modifier.padding(top = 8.dp))
            KeyFingerprints(change.accepted, tag = "module_details_key_accepted")
            Text("Signed with now:", modifier = Modifier.padding(top = 8.dp))
            KeyFingerprints(change.now, tag = "module_details_key")
        } else {
            Text("Signing key (SHA-256):", modifier = Modifier.padding(top = 12.dp))
            KeyFingerprints(ModuleDetails.keyFingerprints(found), tag = "module_details_key")
        }

        HorizontalDivider(Modifier.padding(vertical = 16.dp))
        when (val access = ModuleDetails.access(found.standing, decided, granted, described, Build.VERSION.SDK_INT)) {
            ModuleDetails.Access.Refused -> Text("BASTION refuses this module; it may do nothing.")
            ModuleDetails.Access.NotLetIn -> Text("Not let in yet. It asks for access the next time it is opened.")
            ModuleDetails.Access.Asking -> Text("Asking the module what it needs…")
            is ModuleDetails.Access.Switches -> {
                if (access.couldNotAsk) Text("The module did not say what it needs; only what it may do now is shown.")
                access.switches.forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(row.label, modifier = Modifier.weight(1f))
                        Switch(
                            checked = row.on,
                            onCheckedChange = { on ->
                                if (host.access.setGranted(found, ModuleDetails.withSwitch(granted, row.capability, on))) {
                                    host.accessChanged(packageName)
                                }
                                round.intValue++
                            },
                            modifier = Modifier.testTag("module_details_switch_${row.capability}"),
                        )
                    }
                }
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 16.dp))
        Text(
            ModuleDetails.linkedRecordsLine(linked),
            modifier = Modifier.testTag("module_details_linked"),
        )
        Text("What left BASTION through it", modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall)
        ModuleDetails.handOffs(activity).forEach { h ->
            val line = listOfNotNull(h.what, h.summary.ifBlank { null }, h.targetApp?.let { "to $it" }).joinToString(" · ")
            Text(
                "${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(h.at))}  $line",
                modifier = Modifier.padding(top = 4.dp).testTag("module_details_handoff"),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        HorizontalDivider(Modifier.padding(vertical = 16.dp))
        if (keyNotRemoved.value) Text(ModuleDetails.KEY_NOT_REMOVED, color = MaterialTheme.colorScheme.error)
        if (ModuleDetails.canForget(found.standing)) {
            OutlinedButton(onClick = { asking = "forget" }, modifier = Modifier.testTag("module_details_forget")) {
                Text("Forget this module")
            }
        }
        if (ModuleDetails.canRemoveKey(found.standing)) {
            OutlinedButton(onClick = { asking = "key" }, modifier = Modifier.testTag("module_details_remove_key")) {
                Text("Remove the remembered key")
            }
        }
    }

    when (asking) {
        "forget" -> AlertDialog(
            onDismissRequest = { asking = null },
            text = { Text(ModuleDetails.forgetMessage(found)) },
            confirmButton = {
                TextButton(onClick = {
                    asking = null
                    host.forget(packageName)
                    round.intValue++
                }, modifier = Modifier.testTag("module_details_forget_confirm")) {
                    Text("Forget", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { asking = null }) { Text("Cancel") } },
        )
        "key" -> AlertDialog(
            onDismissRequest = { asking = null },
            title = { Text("Remove the remembered key?") },
            text = { Text(ModuleDetails.removeKeyMessage(found)) },
            confirmButton = {
                TextButton(onClick = {
                    asking = null
                    scope.launch { refreshKeyNotRemoved(host, packageName, keyNotRemoved, round) }
                }, modifier = Modifier.testTag("module_details_remove_key_confirm")) {
                    Text("Remove the key", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { asking = null }) { Text("Cancel") } },
        )
    }
}
