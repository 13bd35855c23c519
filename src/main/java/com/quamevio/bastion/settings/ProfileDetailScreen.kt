/*
 * Shows a form for one operational profile and hands the finished profile to the caller's
 * callbacks. Each field's state is seeded from the given profile or from fixed defaults. The
 * `hasChanges` check compares against those same defaults, so the seeding and the comparison must
 * change together. Saving and deleting both report to the caller first and then call `onDone`. Two
 * read-only dropdowns pick the AOR and the nationality, and a free-text field appears only for the
 * custom nationality.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.BloodChitNationality
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.ui.rememberUnsavedGuard
import java.util.UUID

/**
 * Creates or edits an [OperationalProfile], including the context fields
 * (area of responsibility, location context, blood-chit nationality).
 *
 * Pass a non-null [initial] profile to edit it, or null to create a new
 * one. A Delete button (with a confirmation dialog) is shown only when editing
 * a profile other than the default one and [onDelete] is non-null; it
 * receives the profile's id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileDetailScreen(
    initial: OperationalProfile?,
    onSave: (OperationalProfile) -> Unit,
    onDelete: ((id: String) -> Unit)?,
    onDone: () -> Unit
) {
    // Used only to decide whether the Delete button can appear.
    val isNew = initial == null
    // rememberSaveable without keys seeds once, so the fields survive configuration changes but do
    // not reset if a different `initial` arrives while this screen stays composed.
    var name by rememberSaveable { mutableStateOf(initial?.name ?: "") }
    // Null means no AOR, which the dropdown shows as "None — General use".
    var aor by rememberSaveable { mutableStateOf(initial?.aor) }
    var locationContext by rememberSaveable { mutableStateOf(initial?.locationContext ?: "") }
    // AMERICAN is the default for a new profile; the same default is repeated in `hasChanges`.
    var nationality by rememberSaveable {
        mutableStateOf(initial?.bloodChitNationality ?: BloodChitNationality.AMERICAN)
    }
    // Kept in state whatever the nationality, and `save` always writes it trimmed, even when
    // CUSTOM is not selected.
    var customBloodChitText by rememberSaveable {
        mutableStateOf(initial?.customBloodChitText ?: "")
    }
    // These UI-only flags use plain remember, so open menus and the delete dialog close after
    // activity recreation.
    var aorExpanded by remember { mutableStateOf(false) }
    var nationalityExpanded by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Builds the edited profile and hands it to onSave; also used by the unsaved-changes guard.
    val save: () -> Unit = {
        val resolvedId = initial?.id ?: UUID.randomUUID().toString()
        onSave(
            OperationalProfile(
                id = resolvedId,
                name = name.trim().ifBlank { "Unnamed Profile" },
                aor = aor,
                locationContext = locationContext.trim(),
                bloodChitNationality = nationality,
                customBloodChitText = customBloodChitText.trim()
            )
        )
    }

    // Compares the raw, untrimmed input with the same defaults used for seeding. A new profile
    // with nothing touched gives false. Editing "Alpha" to "Alpha " gives true, even though saving
    // would trim the name back to "Alpha".
    val hasChanges = name != (initial?.name ?: "") ||
        aor != initial?.aor ||
        locationContext != (initial?.locationContext ?: "") ||
        nationality != (initial?.bloodChitNationality ?: BloodChitNationality.AMERICAN) ||
        customBloodChitText != (initial?.customBloodChitText ?: "")
    // Recomputed on each recomposition, so the guard always gets the current flag together with
    // the `save` lambda.
    rememberUnsavedGuard(hasChanges, save)

    // Scrolls vertically so the custom-text field and the buttons stay reachable on small screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SectionLabel("PROFILE NAME")
        // A blank or all-space name is saved as "Unnamed Profile".
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true
        )

        SectionLabel("AREA OF RESPONSIBILITY (OPTIONAL)")
        ExposedDropdownMenuBox(
            expanded = aorExpanded,
            onExpandedChange = { aorExpanded = it }
        ) {
            // Read-only anchor with a no-op `onValueChange`; the PrimaryNotEditable anchor type
            // makes a tap open the menu instead of a keyboard.
            OutlinedTextField(
                value = aor?.displayName ?: "None — General use",
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                readOnly = true,
                label = { Text("AOR") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = aorExpanded) }
            )
            ExposedDropdownMenu(
                expanded = aorExpanded,
                onDismissRequest = { aorExpanded = false }
            ) {
                // An explicit item for clearing the AOR, since no AOR entry represents "none".
                DropdownMenuItem(
                    text = { Text("None — General use") },
                    onClick = { aor = null; aorExpanded = false }
                )
                // One item per AOR entry in enum declaration order; choosing one also closes the
                // menu.
                AOR.entries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.displayName) },
                        onClick = { aor = option; aorExpanded = false }
                    )
                }
            }
        }
        Text(
            text = "Setting an AOR enables translated blood chit languages in the Emergency screen.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        SectionLabel("LOCATION CONTEXT (OPTIONAL)")
        // Trimmed on save; an empty value is stored as an empty string, not null.
        OutlinedTextField(
            value = locationContext,
            onValueChange = { locationContext = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Location") },
            singleLine = true
        )

        SectionLabel("BLOOD CHIT NATIONALITY")
        ExposedDropdownMenuBox(
            expanded = nationalityExpanded,
            onExpandedChange = { nationalityExpanded = it }
        ) {
            OutlinedTextField(
                value = nationality.displayName,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                readOnly = true,
                label = { Text("Nationality") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = nationalityExpanded) }
            )
            ExposedDropdownMenu(
                expanded = nationalityExpanded,
                onDismissRequest = { nationalityExpanded = false }
            ) {
                // Lists every nationality, including CUSTOM, which reveals the text field below.
                BloodChitNationality.entries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.displayName) },
                        onClick = { nationality = option; nationalityExpanded = false }
                    )
                }
            }
        }

        // Switching away from CUSTOM hides the field but keeps its text, so switching back
        // restores it.
        if (nationality == BloodChitNationality.CUSTOM) {
            OutlinedTextField(
                value = customBloodChitText,
                onValueChange = { customBloodChitText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Custom blood chit text") },
                singleLine = false,
                minLines = 4
            )
        }

        // Adds to the column's 12dp spacing to set the buttons apart from the fields.
        Spacer(modifier = Modifier.height(8.dp))
        // onSave receives the profile before onDone leaves the screen.
        Button(
            onClick = {
                save()
                onDone()
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) { Text("Save Profile") }
        // Hidden for new profiles, when no delete callback is given, and for the profile whose id
        // is "default". For example, editing id "default" never shows Delete, while editing id
        // "abc" with a callback does.
        if (!isNew && onDelete != null && initial?.id != "default") {
            OutlinedButton(
                onClick = { showDeleteDialog = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) { Text("Delete Profile") }
        }
    }

    // Confirming passes the id to `onDelete`, closes the dialog, then leaves through `onDone`.
    // Cancel or dismissing only closes the dialog, so nothing is deleted.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Delete Profile?") },
            text = { Text("Delete \"${initial?.name}\"? This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    initial?.id?.let { onDelete?.invoke(it) }
                    showDeleteDialog = false
                    onDone()
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Small bold label in the primary color; its 8dp top padding stacks on the column's spacing
 * between sections.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.5.sp,
        fontSize = 10.sp,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp)
    )
}
