/*
 * Shows the unit roster in a sheet, grouped by team, with each device's sync and settings status,
 * and offers a dialog for adding a team. RosterSheet reads one SyncViewModel.RosterView and draws
 * a header per team, followed by a DeviceRow for each of its devices. DeviceRow compares each
 * device's applied-settings time with the view's published time. A local flag opens AddTeamDialog,
 * which checks the typed name against TEAM_SLUG and, when the view is not hosted, builds the
 * server commands for display and copying.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.ui.TypingDialogProperties
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The whole name must match: a lowercase letter first, then up to 23 more lowercase letters,
 * digits, hyphens or underscores, so 1 to 24 characters in all.
 */
private val TEAM_SLUG = Regex("[a-z][a-z0-9_-]{0,23}")

/**
 * The unit roster: every team on the server and every device that has synced,
 * with callsign, role, when it last synced and whether it applied the published
 * settings. Teams can't be created from here; the add-team dialog shows the
 * bastionctl commands to run on the server instead.
 */
@Composable
fun RosterSheet(
    view: SyncViewModel.RosterView,
    onDismiss: () -> Unit,
) {
    // Kept only in this composition, so the add-team dialog starts closed each time the sheet is
    // shown.
    var showAddTeam by remember { mutableStateOf(false) }

    // The lambda receives a modifier, which is put on the title text only, so that text is the
    // drag handle.
    PickerSheet(onDismiss) { dragToClose ->
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 16.dp)) {
            Text(
                "UNIT ROSTER",
                modifier = dragToClose,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
            )
            Text(
                "Every device that has synced, by team. Read from the server's folders — " +
                    "devices check in on each sync.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            )

            // A weight with fill set to false lets the team list grow to the space that is left
            // and shrink when short, so the button row below stays visible with long rosters.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            ) {
                // The empty message and the loop are independent; with no teams the loop draws
                // nothing and only this text shows.
                if (view.teams.isEmpty()) {
                    Text(
                        "No teams on the server yet.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                view.teams.forEach { team ->
                    Text(
                        team.name,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    // Pluralises the count and appends last contact as elapsed time, for example
                    // "3 devices · last contact 2 h ago". A null lastContact gives "no check-ins
                    // yet".
                    Text(
                        "${team.devices.size} device${if (team.devices.size == 1) "" else "s"}" +
                            (team.lastContact?.let { " · last contact ${ago(it)}" }
                                ?: " · no check-ins yet"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    team.devices.forEach { d ->
                        DeviceRow(d, view.settingsPublishedAt)
                    }
                    HorizontalDivider(Modifier.padding(top = 8.dp))
                }
            }

            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(onClick = { showAddTeam = true }) { Text("Add a team") }
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        }
    }

    // Drawn after the sheet rather than inside it; closing it resets the flag without dismissing
    // the roster.
    if (showAddTeam) {
        AddTeamDialog(view, onDismiss = { showAddTeam = false })
    }
}

@Composable
private fun DeviceRow(device: UnitRoster.Device, settingsPublishedAt: Long?) {
    Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp)) {
        // The role suffix appears only when the device reports a role, for example "Echo 1 ·
        // lead".
        Text(
            "${device.callsign}${device.role?.let { " · ${roleLabel(it)}" } ?: ""}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // When nothing has been published, settings is null and listOfNotNull drops the status
        // entirely. Otherwise applied and published are compared as epoch-millisecond values: if
        // published is 1000 and applied is 900, the device shows as behind; if applied is 1000 or
        // later, it is up to date.
        val settings = when {
            settingsPublishedAt == null -> null
            device.settingsApplied == null -> "settings: none applied"
            device.settingsApplied >= settingsPublishedAt -> "settings: up to date"
            else -> "settings: behind (applied ${stamp(device.settingsApplied)})"
        }
        // Only the parts the device reported are joined, so a device with no lastSeen or
        // appVersion shows just the settings status, or an empty line.
        val line = listOfNotNull(
            device.lastSeen?.let { "last sync ${stamp(it)}" },
            device.appVersion?.let { "app $it" },
            settings,
        ).joinToString(" · ")
        // The line turns error-coloured only for the "behind" and "none applied" statuses. It
        // keeps the muted colour when settings are current or nothing is published.
        Text(
            line,
            style = MaterialTheme.typography.bodySmall,
            color = if (settings != null && settings.startsWith("settings: behind") ||
                settings == "settings: none applied"
            ) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun AddTeamDialog(
    view: SyncViewModel.RosterView,
    onDismiss: () -> Unit,
) {
    // Every edit is trimmed and lowercased before it is stored, so typing "Alpha " stores "alpha".
    var name by remember { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    // This is recomputed on each recomposition from the stored name. It gates the error state, the
    // command block and the copy button together.
    val ok = TEAM_SLUG.matches(name)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add a team") },
        text = {
            Column {
                // A hosted view never shows the name field, so the copy button below also stays
                // hidden there.
                if (view.hosted) {
                    Text(
                        "Teams are managed on your BASTION server account. Add the team " +
                            "there; it shows up here, and its devices get their roles, on their " +
                            "next sync.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        "Teams can't be created from the tablet. On your SFTP server, " +
                            "run these in the bastionctl deploy folder:",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // An empty field is not marked as an error, even though it fails the pattern.
                    // The warning appears only once something has been typed.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.trim().lowercase() },
                        label = { Text("Team name") },
                        singleLine = true,
                        isError = name.isNotEmpty() && !ok,
                        supportingText = {
                            if (name.isNotEmpty() && !ok) {
                                Text("Letters, digits, - or _; start with a letter.")
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Commands are built only from a name that matches TEAM_SLUG, so the unit,
                    // team and host are interpolated into lines that are shown and copied.
                    if (ok) {
                        Text(
                            addTeamCommands(view.unit, name, view.host),
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace,
                            ),
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    MaterialTheme.colorScheme.surfaceVariant,
                                    RoundedCornerShape(8.dp),
                                )
                                .padding(10.dp),
                        )
                        // In the addTeamCommands output, the last two lines are the card commands:
                        // the one with --lead first, then the members' one.
                        Text(
                            "The last two lines print the lead's and the members' " +
                                "setup cards.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (!view.hosted && ok) {
                // Rebuilds the same string from the same inputs as the displayed block, so the
                // copied text matches what is on screen.
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(addTeamCommands(view.unit, name, view.host)))
                }) { Text("Copy commands") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        properties = TypingDialogProperties,
    )
}

/** The bastionctl commands that add a team and print its setup cards. */
fun addTeamCommands(unit: String, team: String, host: String): String =
    "python bastionctl.py --root ./data team add $unit $team\n" +
        "python bastionctl.py --root ./data accounts write --dir .\n" +
        "docker compose up -d --force-recreate\n" +
        "python bastionctl.py --root ./data card --unit $unit --team $team --lead --host $host\n" +
        "python bastionctl.py --root ./data card --unit $unit --team $team --host $host"

/**
 * Known role codes get short labels; any other code is shown lowercased, so "OBSERVER" becomes
 * "observer".
 */
private fun roleLabel(role: String) = when (role) {
    "TEAM_ADMIN" -> "lead"
    "TEAM_MEMBER" -> "member"
    "GOLD_ADMIN" -> "gold"
    else -> role.lowercase()
}

/**
 * Formats in the device's default locale and time zone as day, short month and 24-hour time, such
 * as "5 Mar 14:07". A new formatter is created on each call.
 */
private fun stamp(ms: Long) =
    SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(ms))

/**
 * The elapsed time is truncated to whole minutes, then to whole hours or days by integer division.
 * A time in the future gives a negative value and reads as "just now".
 */
private fun ago(ms: Long): String {
    val min = (System.currentTimeMillis() - ms) / 60_000L
    return when {
        min < 1 -> "just now"
        min < 60 -> "$min min ago"
        // Hours are used up to 48, so 2879 minutes reads "47 h ago" and 2880 reads "2 days ago".
        min < 48 * 60 -> "${min / 60} h ago"
        else -> "${min / (24 * 60)} days ago"
    }
}
