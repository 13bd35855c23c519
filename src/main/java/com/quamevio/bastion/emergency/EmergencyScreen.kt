/*
 * Builds the Emergency screen for one profile. Pinned documents, locations and apps come from an
 * EmergencyViewModel flow keyed by the profile id. The blood chit and the assistance reports come
 * from the "bastion_prefs" shared preferences. Because those preferences are not observed, each
 * section keeps its own Compose state, loads it once, and reloads or replaces it right after each
 * save or delete. In locked mode every pinned row is disabled, the chit cannot be edited and the
 * reports section is not composed at all.
 */
package com.quamevio.bastion.emergency

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamevio.bastion.bloodchit.getBloodChitText
import com.quamevio.bastion.core.profile.OperationalProfile
import java.text.DateFormat
import java.util.Date

/**
 * The Emergency screen of [profile]: its pinned documents, locations and apps, the blood chit and
 * the assistance reports. [locked] is the form the lock screen shows: everything is read-only,
 * nothing opens, and the assistance reports stay behind the PIN.
 */
@Composable
fun EmergencyScreen(
    profile: OperationalProfile,
    locked: Boolean = false,
    onOpenTool: (String) -> Unit = {},
    onOpenMaps: () -> Unit = {},
    onOpenApp: (String) -> Unit = {},
) {
    val vm: EmergencyViewModel = viewModel()
    val context = LocalContext.current
    // remember looks up the preferences once rather than on every recomposition; the same object
    // is passed to both preference-backed sections.
    val prefs = remember { context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE) }
    // remember(profile.id) creates a new flow only when the profile changes. Until it first emits,
    // an empty EmergencyPinsUi shows, so each section starts with its hint.
    val pins by remember(profile.id) { vm.observe(profile.id) }.collectAsState(EmergencyPinsUi())

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (locked) Section("EMERGENCY — LOCKED")
        Text(profile.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

        Section("PINNED DOCUMENTS")
        if (pins.documents.isEmpty()) Hint("Press and hold a book in the list to pin it to the Emergency screen.")
        // A document row can be opened only when unlocked and its file is available. When the file
        // is missing, the subtitle says so and the row stays disabled even when unlocked.
        pins.documents.forEach { doc ->
            PinRow(
                title = doc.title,
                subtitle = if (doc.available) null else "Not on this device yet",
                enabled = !locked && doc.available,
                tag = "emergency_doc_${doc.docId}",
            ) { onOpenTool(doc.docId) }
        }

        Section("PINNED LOCATIONS")
        if (pins.locations.isEmpty()) Hint("Pin waypoints, annotations and layers from the map.")
        pins.locations.forEach { loc ->
            PinRow(loc.title, loc.subtitle, enabled = !locked, tag = "emergency_loc_${loc.refId}") {
                // The view model is told which waypoint, annotation or layer to focus first, and
                // onOpenMaps is called after that, for every kind.
                when (loc.kind) {
                    LocKind.WAYPOINT -> vm.requestWaypointFocus(loc.refId)
                    LocKind.ANNOTATION -> vm.requestAnnotationFocus(loc.refId)
                    LocKind.LAYER -> vm.requestAnnotationLayerFocus(loc.refId)
                }
                onOpenMaps()
            }
        }

        Section("PINNED APPS")
        if (pins.apps.isEmpty()) Hint("Press and hold an app in Tools to pin it to Emergency.")
        // App rows stay enabled when the app is not installed; only the subtitle changes, and
        // onOpenApp still receives the package name.
        pins.apps.forEach { app ->
            PinRow(
                title = app.label,
                subtitle = if (app.installed) app.packageName else "Not installed · ${app.packageName}",
                enabled = !locked,
                tag = "emergency_app_${app.packageName}",
            ) { onOpenApp(app.packageName) }
        }

        HorizontalDivider()
        BloodChit(profile, prefs, locked)

        // Only unlocked: in locked mode the reports are never composed, so they are neither loaded
        // nor shown.
        if (!locked) {
            HorizontalDivider()
            AssistanceReports(prefs)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BloodChit(profile: OperationalProfile, prefs: SharedPreferences, locked: Boolean) {
    // The source text and its translations come from the profile's nationality, its custom chit
    // text and its AOR; the personal fields below are separate and come from preferences.
    val (sourceText, translations) = getBloodChitText(
        profile.bloodChitNationality, profile.customBloodChitText, profile.aor,
    )
    // Loaded from preferences once, with no profile key, so switching profile keeps the same
    // personal details.
    var chit by remember { mutableStateOf(prefs.loadBloodChit()) }
    // null means viewing; a non-null value is the draft being edited, and Cancel discards it
    // without writing anything.
    var editing by remember { mutableStateOf<BloodChitData?>(null) }

    Section("BLOOD CHIT")
    Hint("${profile.bloodChitNationality.displayName} · ${profile.aor?.displayName ?: "No AOR set"}")
    Text(sourceText, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("chit_source"))
    translations.forEach { t ->
        Column {
            Text("${t.languageName} · ${t.nativeName}", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary)
            Text(t.text, style = MaterialTheme.typography.bodyMedium)
        }
    }

    Section("PERSONAL INFORMATION")
    // Copied into a local val so the smart cast to non-null holds inside the lambdas below.
    val draft = editing
    if (draft == null) {
        // ChitLine skips blank values, so an empty chit shows only the header and, when unlocked,
        // the Edit button.
        ChitLine("Full Name", chit.fullName)
        ChitLine("Blood Type", chit.bloodType)
        ChitLine("Allergies", chit.allergies)
        ChitLine("Medications", chit.medications)
        ChitLine("Medical Conditions", chit.medicalConditions)
        ChitLine("Emergency Contact", chit.emergencyContactName)
        ChitLine("Contact Phone", chit.emergencyContactPhone)
        ChitLine("Notes", chit.notes)
        if (!locked) {
            // Editing starts from a copy of the saved chit; the saved chit is not touched until
            // Save.
            OutlinedButton(onClick = { editing = chit }, modifier = Modifier.testTag("chit_edit")) { Text("Edit") }
        }
    } else {
        // Each change replaces the whole draft with a copy, which triggers recomposition with the
        // new value.
        ChitField("Full Name", draft.fullName) { editing = draft.copy(fullName = it) }
        Text("Blood Type", style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips act as a single choice. Tapping the selected chip sets the same type
            // again, so it cannot be cleared here.
            bloodTypeOptions.forEach { type ->
                FilterChip(
                    selected = draft.bloodType == type,
                    onClick = { editing = draft.copy(bloodType = type) },
                    label = { Text(type) },
                    modifier = Modifier.testTag("chit_blood_$type"),
                )
            }
        }
        ChitField("Allergies", draft.allergies) { editing = draft.copy(allergies = it) }
        ChitField("Medications", draft.medications) { editing = draft.copy(medications = it) }
        ChitField("Medical Conditions", draft.medicalConditions) { editing = draft.copy(medicalConditions = it) }
        ChitField("Emergency Contact", draft.emergencyContactName) { editing = draft.copy(emergencyContactName = it) }
        ChitField("Contact Phone", draft.emergencyContactPhone) { editing = draft.copy(emergencyContactPhone = it) }
        ChitField("Notes", draft.notes) { editing = draft.copy(notes = it) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { editing = null }) { Text("Cancel") }
            Button(
                onClick = { prefs.saveBloodChit(draft); chit = draft; editing = null },
                modifier = Modifier.testTag("chit_save"),
            ) { Text("Save") }
        }
    }
}

/**
 * The report list is read from preferences on entry and read again after every submit or delete,
 * so the list always matches what was stored.
 */
@Composable
private fun AssistanceReports(prefs: SharedPreferences) {
    var reports by remember { mutableStateOf(prefs.loadAssistanceReports()) }
    var writing by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf<AssistanceReport?>(null) }

    Section("ASSISTANCE REPORTS")
    reports.forEach { r ->
        PinRow(r.fullName.ifBlank { "Unnamed" }, reportTime(r), enabled = true, tag = "report_${r.id}") { open = r }
    }
    OutlinedButton(onClick = { writing = true }, modifier = Modifier.testTag("report_new")) { Text("New Assistance Report") }

    // The sheet stays open until it is dismissed or submitted. Submit saves the report, reloads
    // the list, then closes the sheet.
    if (writing) {
        AssistanceReportSheet(
            onDismiss = { writing = false },
            onSubmit = { report ->
                prefs.saveAssistanceReport(report)
                reports = prefs.loadAssistanceReports()
                writing = false
            },
        )
    }
    // Shows the tapped report with every non-blank field. Delete removes the report by id, reloads
    // the list and closes the dialog.
    open?.let { r ->
        AlertDialog(
            onDismissRequest = { open = null },
            title = { Text(r.fullName.ifBlank { "Unnamed" }) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(reportTime(r), style = MaterialTheme.typography.labelMedium)
                    ChitLine("Aliases / Known Names", r.aliases)
                    ChitLine("Tribe / Clan Affiliation", r.tribeOrClan)
                    ChitLine("Village / Address", r.addressOrVillage)
                    ChitLine("Phone Number", r.phone)
                    ChitLine("Next of Kin", r.nextOfKin)
                    ChitLine("Date(s) of Assistance", r.eventDate)
                    ChitLine("Location (GPS or Description)", r.location)
                    ChitLine("Service Member Name / Rank", r.serviceMemberNameRank)
                    ChitLine("Actions Taken", r.natureOfAid)
                    ChitLine("Names of Witnesses", r.witnesses)
                    ChitLine("Preferred Payment Method", r.paymentMethod)
                    ChitLine("Preferred Currency", r.currency)
                }
            },
            confirmButton = { TextButton(onClick = { open = null }) { Text("Close") } },
            dismissButton = {
                TextButton(
                    onClick = {
                        prefs.deleteAssistanceReport(r.id)
                        reports = prefs.loadAssistanceReports()
                        open = null
                    },
                    modifier = Modifier.testTag("report_delete"),
                ) { Text("Delete") }
            },
        )
    }
}

/**
 * Medium date with short time, in the device's default locale and time zone.
 */
private fun reportTime(r: AssistanceReport): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(r.timestampMs))

@Composable
private fun Section(title: String) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        letterSpacing = 2.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}

@Composable
private fun Hint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * With enabled false, clickable ignores taps, but the row and its test tag are still composed.
 */
@Composable
private fun PinRow(title: String, subtitle: String?, enabled: Boolean, tag: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().testTag(tag).clickable(enabled = enabled, onClick = onClick).padding(vertical = 6.dp),
    ) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        if (subtitle != null) Hint(subtitle)
    }
}

@Composable
private fun ChitLine(label: String, value: String) {
    // A blank value composes nothing, neither the label nor the value.
    if (value.isBlank()) return
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ChitField(label: String, value: String, onChange: (String) -> Unit) {
    // The test tag includes the label, for example "chit_field_Full Name".
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag("chit_field_$label"),
        label = { Text(label) },
    )
}
