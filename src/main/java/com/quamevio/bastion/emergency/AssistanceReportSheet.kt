/*
 * Shows a scrollable bottom-sheet form whose fields edit one AssistanceReport draft and hands the
 * finished draft to onSubmit. The draft lives in saveable state through a JSON-string Saver, and
 * each field edit replaces the whole draft with a copy that changes one property. Whether the
 * draft differs from a new report decides the changed flag given to the unsaved guard. The guard
 * then supplies the sheet's state and properties, its back handling and the Cancel path.
 */
package com.quamevio.bastion.emergency

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.ui.rememberGuardedSheetState
import com.quamevio.bastion.ui.rememberUnsavedGuard
import com.quamevio.bastion.ui.SheetBack
import com.quamevio.bastion.ui.sheetProperties
import org.json.JSONObject

/**
 * Turns the draft into a JSON string so rememberSaveable can store it across recreation and
 * rebuild it later; toJson and toReport must cover the same fields, or any field one of them skips
 * is lost on restore.
 */
private val ReportSaver = Saver<AssistanceReport, String>(
    save = { it.toJson().toString() },
    restore = { JSONObject(it).toReport() },
)

/**
 * Bottom sheet for filling in an assistance report.
 * Leaving with unsaved edits goes through the unsaved-changes guard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistanceReportSheet(
    onDismiss: () -> Unit,
    onSubmit: (AssistanceReport) -> Unit,
) {
    // Holds the whole report, and every edit assigns a new copy; assigning it is what triggers
    // recomposition and refreshes isDirty below.
    var draft by rememberSaveable(stateSaver = ReportSaver) {
        mutableStateOf(AssistanceReport())
    }
    // id and timestamp are ignored when checking for edits
    val isDirty = draft.copy(id = "", timestampMs = 0L) !=
        AssistanceReport(id = "", timestampMs = 0L)

    // The onSave lambda reads draft only when it runs, through the state delegate, so it submits
    // the latest edits even if the guard keeps the lambda from an earlier composition.
    val guard = rememberUnsavedGuard(
        changed = isDirty,
        onSave = { onSubmit(draft) },
        onDiscard = onDismiss,
        message = "This report has not been saved.",
    )

    // A dismiss request calls onDismiss directly, while the sheet state and window properties both
    // come from the guard, so any check before leaving rests on those two.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberGuardedSheetState(guard, true),
        properties = guard.sheetProperties(),
    ) {
        // Called on the guard inside the sheet content, before the form is laid out.
        guard.SheetBack()
        // verticalScroll comes before both paddings, so the side and bottom padding scroll with
        // the content and the 48dp space below the buttons is reached by scrolling.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = "ASSISTANCE REPORT",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                letterSpacing = 2.sp,
            )
            Text(
                text = "Collect information about the person who provided assistance. " +
                    "This data is stored locally and can be transmitted via the Sync module.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))

            // Every ReportField is controlled: it shows the draft's value and its onChange writes
            // a copy back, so dropping that assignment would make typed text vanish on the next
            // recomposition.
            ReportSection("IDENTITY VERIFICATION")
            ReportField("Full Name", draft.fullName) { draft = draft.copy(fullName = it) }
            ReportField("Aliases / Known Names", draft.aliases) { draft = draft.copy(aliases = it) }
            ReportField("Tribe / Clan Affiliation", draft.tribeOrClan) { draft = draft.copy(tribeOrClan = it) }
            Text(
                text = "Note: Biometric data (fingerprints, photos) collection planned for a future update.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )

            HorizontalDivider()
            ReportSection("CONTACT INFORMATION")
            // singleLine = false lets the field wrap and makes it at least three lines tall
            // through ReportField's minLines rule.
            ReportField("Village / Address", draft.addressOrVillage, singleLine = false) {
                draft = draft.copy(addressOrVillage = it)
            }
            ReportField("Phone Number", draft.phone) { draft = draft.copy(phone = it) }
            ReportField("Next of Kin", draft.nextOfKin) { draft = draft.copy(nextOfKin = it) }

            HorizontalDivider()
            ReportSection("EVENT SPECIFICS")
            ReportField("Date(s) of Assistance", draft.eventDate) { draft = draft.copy(eventDate = it) }
            ReportField("Location (GPS or Description)", draft.location, singleLine = false) {
                draft = draft.copy(location = it)
            }
            ReportField("Service Member Name / Rank", draft.serviceMemberNameRank) {
                draft = draft.copy(serviceMemberNameRank = it)
            }

            HorizontalDivider()
            ReportSection("NATURE OF AID")
            ReportField("Actions Taken", draft.natureOfAid, singleLine = false,
                placeholder = "e.g. Provided food for 3 days, hid in barn, guided to checkpoint") {
                draft = draft.copy(natureOfAid = it)
            }

            HorizontalDivider()
            ReportSection("WITNESSES")
            ReportField("Names of Witnesses", draft.witnesses, singleLine = false,
                placeholder = "Locals or service members who can corroborate") {
                draft = draft.copy(witnesses = it)
            }

            HorizontalDivider()
            ReportSection("PAYMENT LOGISTICS")
            ReportField("Preferred Payment Method", draft.paymentMethod,
                placeholder = "Cash, bank transfer, intermediary, etc.") {
                draft = draft.copy(paymentMethod = it)
            }
            ReportField("Preferred Currency", draft.currency) { draft = draft.copy(currency = it) }

            HorizontalDivider()
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Cancel goes through guard.leave with onDismiss, so with unsaved edits leaving
                // depends on the guard rather than closing at once.
                OutlinedButton(
                    onClick = { guard.leave(onDismiss) },
                    modifier = Modifier.weight(1f),
                ) { Text("Cancel") }
                // Save passes the draft to onSubmit without checking isDirty, so an untouched form
                // can be submitted too; this button does not call onDismiss itself.
                Button(
                    onClick = { onSubmit(draft) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) { Text("Save Report") }
            }
        }
    }
}

/**
 * Section heading in the primary color; its 4dp top padding adds to the column's 16dp spacing,
 * giving 20dp above each heading against 16dp between fields.
 */
@Composable
private fun ReportSection(title: String) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        letterSpacing = 1.5.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Stateless text field wrapper: it keeps no text of its own and reports each change through
 * onChange for the caller to store.
 */
@Composable
private fun ReportField(
    label: String,
    value: String,
    singleLine: Boolean = true,
    placeholder: String = "",
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = if (placeholder.isNotEmpty()) ({
            Text(placeholder, style = MaterialTheme.typography.bodySmall)
        }) else null,
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
    )
}
