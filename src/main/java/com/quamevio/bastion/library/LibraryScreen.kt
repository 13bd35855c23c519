package com.quamevio.bastion.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quamevio.bastion.ui.theme.GoldLight

/**
 * Each value is created once, when the file loads, and reused by every call site. A screen that
 * passes one of these hands the same instance to its slot on every recomposition, rather than
 * building a new lambda each time.
 */
private val searchTitlesPlaceholder: @Composable () -> Unit = { Text("Search titles and content") }
/**
 * A null contentDescription makes screen readers skip this icon. That suits icons shown beside a
 * text label. Icons that stand alone carry their own description.
 */
private val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }
private val titlesLabel: @Composable () -> Unit = { Text("Titles") }
private val contentsLabel: @Composable () -> Unit = { Text("Contents") }
private val filterCategoriesLabel: @Composable () -> Unit = { Text("Filter categories") }
private val filterSearchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }
/**
 * MaterialTheme.colorScheme is read each time the lambda runs, not when the value is created. So
 * the tint follows whichever theme is current at that point in the tree.
 */
private val filterCategoriesIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = "Filter categories", tint = MaterialTheme.colorScheme.primary) }
/**
 * 18.dp is smaller than the Icon default of 24.dp. This one is sized down, unlike
 * newCategoryIconAlt and newCategoryIconAlt2.
 */
private val newCategoryIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = "New category", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary) }
private val manageCategoriesIcon: @Composable () -> Unit = { Icon(Icons.Filled.Tune, contentDescription = "Manage categories", tint = MaterialTheme.colorScheme.primary) }
/**
 * Black is fixed rather than taken from the color scheme, so it does not change with the theme.
 */
private val scrollToTopIcon: @Composable () -> Unit = { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Scroll to top", modifier = Modifier.padding(6.dp), tint = Color.Black) }
private val deleteDocumentTitle: @Composable () -> Unit = { Text("Delete document?") }
/**
 * The RowScope receiver matches Material3 button content slots. These values only fit where a
 * RowScope lambda is expected. Plain () -> Unit values are for title, text, label and icon slots.
 */
private val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * This text states what deletion does to copied and linked books. Keep it in step with that
 * behavior if it changes.
 */
private val removeCopiesNote: @Composable () -> Unit = { Text("Copied books and their bookmarks will be removed from the device. Linked books are only removed from the library — the original files in your own folders are kept.") }
private val deleteConfirmButtonText: @Composable RowScope.() -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
private val cancelConfirmButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
private val reasonRecordedLabel: @Composable () -> Unit = { Text("Reason (recorded)") }
private val recallButtonText: @Composable RowScope.() -> Unit = { Text("Recall", color = MaterialTheme.colorScheme.error) }
private val cancelRecallButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * GoldLight is a fixed color from the app theme file, not a colorScheme role. It stays the same
 * whatever colorScheme is in effect.
 */
private val exitSelectionIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = "Exit selection", tint = GoldLight) }
private val addSecondaryButtonText: @Composable RowScope.() -> Unit = { Text("ADD SECONDARY", color = GoldLight) }
private val setPrimaryButtonText: @Composable RowScope.() -> Unit = { Text("SET PRIMARY", color = GoldLight) }
private val recallUpperButtonText: @Composable RowScope.() -> Unit = { Text("RECALL", color = MaterialTheme.colorScheme.error) }
private val deleteSelectedIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, contentDescription = "Delete selected", tint = MaterialTheme.colorScheme.error) }
private val importIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = "Import", tint = MaterialTheme.colorScheme.primary) }
private val importFileLabel: @Composable () -> Unit = { Text("Import file") }
private val documentIcon: @Composable () -> Unit = { Icon(Icons.Filled.Description, contentDescription = null) }
/**
 * "Copy to device" and "keep on source" in the two folder labels mark the copied and linked import
 * paths that removeCopiesNote describes.
 */
private val importFolderLabel: @Composable () -> Unit = { Text("Import folder (copy to device)") }
private val importFolderIcon: @Composable () -> Unit = { Icon(Icons.Filled.FolderOpen, contentDescription = null) }
private val linkFolderLabel: @Composable () -> Unit = { Text("Link folder (keep on source)") }
private val linkFolderIcon: @Composable () -> Unit = { Icon(Icons.Filled.FolderOpen, contentDescription = null) }
private val linkedSourcesLabel: @Composable () -> Unit = { Text("Linked sources…") }
private val linkedSourcesIcon: @Composable () -> Unit = { Icon(Icons.Filled.FolderOpen, contentDescription = null) }
private val makeSearchableLabel: @Composable () -> Unit = { Text("Make PDFs searchable…") }
private val makeSearchableIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }
private val removeExtractedTextLabel: @Composable () -> Unit = { Text("Remove extracted PDF text…") }
private val removeExtractedTextIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, contentDescription = null) }
private val sortIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Sort", tint = MaterialTheme.colorScheme.primary) }
private val viewIcon: @Composable () -> Unit = { Icon(Icons.Filled.GridView, contentDescription = "View", tint = MaterialTheme.colorScheme.primary) }
private val okButtonText: @Composable RowScope.() -> Unit = { Text("OK") }
private val cancelDialogButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
private val cancelGoldButtonText: @Composable RowScope.() -> Unit = { Text("CANCEL", color = GoldLight, fontSize = 12.sp) }
/**
 * This renders the same as cancelGoldButtonText. Editing one leaves the other unchanged.
 */
private val cancelGoldButtonTextAlt: @Composable RowScope.() -> Unit = { Text("CANCEL", color = GoldLight, fontSize = 12.sp) }
private val moreIcon: @Composable () -> Unit = { Icon(Icons.Filled.MoreVert, contentDescription = "More") }
private val editCategoriesLabel: @Composable () -> Unit = { Text("Edit categories") }
private val editCategoriesIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Label, contentDescription = null) }
private val unpinLabel: @Composable () -> Unit = { Text("Unpin from Emergency") }
private val unpinIcon: @Composable () -> Unit = { Icon(Icons.Filled.PushPin, contentDescription = null) }
/**
 * Pinning here applies to the current profile only. pinAllLabel below covers every profile.
 */
private val pinProfileLabel: @Composable () -> Unit = { Text("Pin to Emergency (this profile)") }
private val pinProfileIcon: @Composable () -> Unit = { Icon(Icons.Filled.PushPin, contentDescription = null) }
private val pinAllLabel: @Composable () -> Unit = { Text("Pin to Emergency (all profiles)") }
private val pinAllIcon: @Composable () -> Unit = { Icon(Icons.Filled.PushPin, contentDescription = null) }
private val openExternalLabel: @Composable () -> Unit = { Text("Open in another reader") }
private val openExternalIcon: @Composable () -> Unit = { Icon(Icons.Filled.OpenInNew, contentDescription = null) }
/**
 * This matches deleteButtonText but takes no RowScope receiver. That lets it fill slots that
 * expect a plain lambda, such as menu item text.
 */
private val deleteActionText: @Composable () -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
private val openOutsideTitle: @Composable () -> Unit = { Text("Open outside BASTION?") }
private val openActionText: @Composable RowScope.() -> Unit = { Text("Open") }
private val cancelOpenText: @Composable RowScope.() -> Unit = { Text("Cancel") }
private val rescanButtonText: @Composable RowScope.() -> Unit = { Text("RESCAN", color = MaterialTheme.colorScheme.primary) }
private val removeButtonText: @Composable RowScope.() -> Unit = { Text("REMOVE", color = MaterialTheme.colorScheme.error) }
private val newCategoryLabel: @Composable () -> Unit = { Text("New category") }
private val nameLabel: @Composable () -> Unit = { Text("Name") }
private val createButtonText: @Composable RowScope.() -> Unit = { Text("CREATE", color = MaterialTheme.colorScheme.primary) }
private val cancelCreateText: @Composable RowScope.() -> Unit = { Text("CANCEL") }
/**
 * This is the same text as filterCategoriesLabel, but a separate instance. A change to one does
 * not reach the other.
 */
private val filterCategoriesLabelAlt: @Composable () -> Unit = { Text("Filter categories") }
private val filterSearchIconAlt: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }
private val newCategoryIconAlt: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = "New category", tint = MaterialTheme.colorScheme.primary) }
private val searchLabel: @Composable () -> Unit = { Text("Search") }
private val searchIconTrailing: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }
private val newCategoryIconAlt2: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = "New category", tint = MaterialTheme.colorScheme.primary) }
private val closeButtonText: @Composable RowScope.() -> Unit = { Text("CLOSE", color = MaterialTheme.colorScheme.primary) }
private val newCategoryLabelAlt: @Composable () -> Unit = { Text("New category") }
private val createCategoryIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = "Create category", tint = MaterialTheme.colorScheme.primary) }
/**
 * The message states the rule a category name must pass. Keep the wording and the check in step.
 */
private val categoryNameError: @Composable () -> Unit = { Text("A category name needs at least one letter or number") }
private val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save", color = MaterialTheme.colorScheme.primary) }
private val deleteCategoryTitle: @Composable () -> Unit = { Text("Delete category?") }
private val deleteCategoryButtonText: @Composable RowScope.() -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
private val cancelDeleteCategoryText: @Composable RowScope.() -> Unit = { Text("Cancel") }
private val dismissButtonText: @Composable RowScope.() -> Unit = { Text("DISMISS", color = GoldLight) }
private val readdButtonText: @Composable RowScope.() -> Unit = { Text("RE-ADD", color = GoldLight) }
