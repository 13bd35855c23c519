package com.quamevio.bastion.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Adds or removes launchable apps in the active loadout. Each tap toggles the app at once;
 * DONE only goes back.
 */
@Composable
fun AppPickerScreen(vm: ToolsViewModel, onDone: () -> Unit) {
    val apps by vm.installedApps.collectAsState()
    val scanning by vm.scanning.collectAsState()
    val loadout by vm.activeLoadout.collectAsState()
    var query by remember { mutableStateOf("") }
    val inLoadout = loadout?.appEntries.orEmpty().map { it.packageName }.toSet()
    val shown = apps.filter {
        query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) ||
            it.packageName.contains(query.trim(), ignoreCase = true)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                query, { query = it },
                placeholder = ComposableSingletonsAppPickerScreen.searchAppsText,
                leadingIcon = ComposableSingletonsAppPickerScreen.searchIcon,
                trailingIcon = if (query.isEmpty()) null else {
                    { IconButton(onClick = { query = "" }, content = ComposableSingletonsAppPickerScreen.clearIcon) }
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onDone, content = ComposableSingletonsAppPickerScreen.doneText)
        }
        if (scanning) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            items(shown, key = { it.packageName }) { app ->
                val checked = app.packageName in inLoadout
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { vm.toggleApp(app) }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    AppIconImage(app.icon, null, 40.dp)
                    Column(Modifier.weight(1f)) {
                        Text(app.label, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            app.packageName, style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Checkbox(checked = checked, onCheckedChange = { vm.toggleApp(app) })
                }
            }
        }
    }
}
