/*
 * Renders the document library as a Compose screen that reads several LibraryViewModel flows
 * (uiState, bulkImport, recovery, pdfTextProgress) and sends every user action back to view-model
 * methods. LibraryScreen keeps remembered flags that say which menu, dialog or sheet is open, and
 * draws those dialogs after the Scaffold so they sit above it. The top bar shows either the
 * selection actions or the search field with the import, sort and view menus. The body lays out
 * state.docs in the chosen LibraryViewMode. The private composables below receive the state and
 * callbacks from it, and the top-level composable vals supply fixed labels and icons to Material
 * slot parameters.
 */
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

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamevio.bastion.BookInboundHolder
import com.quamevio.bastion.core.navigation.SectionVisits
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.tutorial.tutorialTarget
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.CategoryNames
import com.quamevio.bastion.library.LibraryViewModel.CategoryFilter
import com.quamevio.bastion.library.LibraryViewModel.LibraryDoc
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.modules.LinkedDelete
import com.quamevio.bastion.modules.LinkedDeleteDialog
import com.quamevio.bastion.tools.CategoryDot
import com.quamevio.bastion.tools.MiniCategoryChip
import com.quamevio.bastion.tools.SwatchPickerRow
import com.quamevio.bastion.tools.swatchColor
import com.quamevio.bastion.ui.theme.GoldLight
import kotlinx.coroutines.launch

/**
 * Each val below is a composable lambda created once, when the file's top-level properties are
 * initialised, and passed as a slot such as placeholder, label, leadingIcon or content. The ones
 * typed RowScope.() -> Unit match TextButton's content slot. MaterialTheme colours inside them are
 * read wherever the lambda is composed, not when the val is created.
 */
private val searchTitlesPlaceholder: @Composable () -> Unit = { Text("Search titles and content") }
private val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }
private val titlesLabel: @Composable () -> Unit = { Text("Titles") }
private val contentsLabel: @Composable () -> Unit = { Text("Contents") }
private val filterCategoriesLabel: @Composable () -> Unit = { Text("Filter categories") }
private val filterSearchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }
/**
 * This icon is tinted with the theme primary. The plain filterSearchIcon used as the leading icon
 * of the filter field carries no content description.
 */
private val filterCategoriesIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = "Filter categories", tint = MaterialTheme.colorScheme.primary) }
private val newCategoryIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = "New category", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary) }
private val manageCategoriesIcon: @Composable () -> Unit = { Icon(Icons.Filled.Tune, contentDescription = "Manage categories", tint = MaterialTheme.colorScheme.primary) }
/**
 * The black tint sits on the GoldLight container that the scroll-to-top button sets for itself.
 */
private val scrollToTopIcon: @Composable () -> Unit = { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Scroll to top", modifier = Modifier.padding(6.dp), tint = Color.Black) }
private val deleteDocumentTitle: @Composable () -> Unit = { Text("Delete document?") }
private val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * Both the single-document and the multi-document delete dialogs show this note when no
 * linked-delete question comes back for the documents.
 */
private val removeCopiesNote: @Composable () -> Unit = { Text("Copied books and their bookmarks will be removed from the device. Linked books are only removed from the library — the original files in your own folders are kept.") }
private val deleteConfirmButtonText: @Composable RowScope.() -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
private val cancelConfirmButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * Label of the free-text field in the recall dialog; the text entered there is trimmed and passed
 * to recallSelected.
 */
private val reasonRecordedLabel: @Composable () -> Unit = { Text("Reason (recorded)") }
private val recallButtonText: @Composable RowScope.() -> Unit = { Text("Recall", color = MaterialTheme.colorScheme.error) }
private val cancelRecallButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
private val exitSelectionIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = "Exit selection", tint = GoldLight) }
private val addSecondaryButtonText: @Composable RowScope.() -> Unit = { Text("ADD SECONDARY", color = GoldLight) }
private val setPrimaryButtonText: @Composable RowScope.() -> Unit = { Text("SET PRIMARY", color = GoldLight) }
private val recallUpperButtonText: @Composable RowScope.() -> Unit = { Text("RECALL", color = MaterialTheme.colorScheme.error) }
private val deleteSelectedIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, contentDescription = "Delete selected", tint = MaterialTheme.colorScheme.error) }
private val importIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = "Import", tint = MaterialTheme.colorScheme.primary) }
private val importFileLabel: @Composable () -> Unit = { Text("Import file") }
private val documentIcon: @Composable () -> Unit = { Icon(Icons.Filled.Description, contentDescription = null) }
private val importFolderLabel: @Composable () -> Unit = { Text("Import folder (copy to device)") }
private val importFolderIcon: @Composable () -> Unit = { Icon(Icons.Filled.FolderOpen, contentDescription = null) }
private val linkFolderLabel: @Composable () -> Unit = { Text("Link folder (keep on source)") }
private val linkFolderIcon: @Composable () -> Unit = { Icon(Icons.Filled.FolderOpen, contentDescription = null) }
private val linkedSourcesLabel: @Composable () -> Unit = { Text("Linked sources…") }
private val linkedSourcesIcon: @Composable () -> Unit = { Icon(Icons.Filled.FolderOpen, contentDescription = null) }
/**
 * Shown only when viewModel.pdfTextSupported is true. It is also used as the title of the dialog
 * that starts PDF text extraction.
 */
private val makeSearchableLabel: @Composable () -> Unit = { Text("Make PDFs searchable…") }
private val makeSearchableIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }
/**
 * Shown only when viewModel.pdfTextSupported is true, and reused as the title of the removal
 * dialog.
 */
private val removeExtractedTextLabel: @Composable () -> Unit = { Text("Remove extracted PDF text…") }
private val removeExtractedTextIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, contentDescription = null) }
private val sortIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Sort", tint = MaterialTheme.colorScheme.primary) }
private val viewIcon: @Composable () -> Unit = { Icon(Icons.Filled.GridView, contentDescription = "View", tint = MaterialTheme.colorScheme.primary) }
private val okButtonText: @Composable RowScope.() -> Unit = { Text("OK") }
private val cancelDialogButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * The cancel button in the PDF-progress row uses this one. The folder-import dialog uses the
 * identical lambda on the next line.
 */
private val cancelGoldButtonText: @Composable RowScope.() -> Unit = { Text("CANCEL", color = GoldLight, fontSize = 12.sp) }
private val cancelGoldButtonTextAlt: @Composable RowScope.() -> Unit = { Text("CANCEL", color = GoldLight, fontSize = 12.sp) }
private val moreIcon: @Composable () -> Unit = { Icon(Icons.Filled.MoreVert, contentDescription = "More") }
private val editCategoriesLabel: @Composable () -> Unit = { Text("Edit categories") }
private val editCategoriesIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Label, contentDescription = null) }
/**
 * The document menu shows this item only when the document's id is in state.pinnedIds; otherwise
 * it shows the two pin items that follow.
 */
private val unpinLabel: @Composable () -> Unit = { Text("Unpin from Emergency") }
private val unpinIcon: @Composable () -> Unit = { Icon(Icons.Filled.PushPin, contentDescription = null) }
private val pinProfileLabel: @Composable () -> Unit = { Text("Pin to Emergency (this profile)") }
private val pinProfileIcon: @Composable () -> Unit = { Icon(Icons.Filled.PushPin, contentDescription = null) }
private val pinAllLabel: @Composable () -> Unit = { Text("Pin to Emergency (all profiles)") }
private val pinAllIcon: @Composable () -> Unit = { Icon(Icons.Filled.PushPin, contentDescription = null) }
private val openExternalLabel: @Composable () -> Unit = { Text("Open in another reader") }
private val openExternalIcon: @Composable () -> Unit = { Icon(Icons.Filled.OpenInNew, contentDescription = null) }
/**
 * Plain composable (not RowScope) because DropdownMenuItem's text slot takes one. The error colour
 * marks it as destructive.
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
 * Supporting text shown under a name field whenever CategoryNames.isBlank reports the current
 * name.
 */
private val categoryNameError: @Composable () -> Unit = { Text("A category name needs at least one letter or number") }
private val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save", color = MaterialTheme.colorScheme.primary) }
private val deleteCategoryTitle: @Composable () -> Unit = { Text("Delete category?") }
private val deleteCategoryButtonText: @Composable RowScope.() -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
private val cancelDeleteCategoryText: @Composable RowScope.() -> Unit = { Text("Cancel") }
private val dismissButtonText: @Composable RowScope.() -> Unit = { Text("DISMISS", color = GoldLight) }
/**
 * Confirm button text of the recovery prompt; pressing it calls the onReAdd callback that
 * LibraryScreen wires to startRecovery.
 */
private val readdButtonText: @Composable RowScope.() -> Unit = { Text("RE-ADD", color = GoldLight) }

/** A category pick for the selection: the secondary one to add, or the primary one to set. */
private enum class BulkPick { ADD_SECONDARY, SET_PRIMARY }

/**
 * The Library: documents in five view modes with sorting, filter chips and title/content search;
 * importing files and folders (copied or linked), categories, multi-select, the per-document menu,
 * PDF text extraction, linked sources and the orphan-recovery prompt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    profile: OperationalProfile,
    onOpenDocument: (String) -> Unit,
    onOpenSearchResult: (docId: String, term: String) -> Unit,
    viewModel: LibraryViewModel = viewModel(),
) {
    // Keyed on profile, so setActiveProfile runs on first composition and again each time a
    // different profile is passed in. It is not re-run when the same profile stays across
    // recompositions.
    LaunchedEffect(profile) { viewModel.setActiveProfile(profile) }
    // The State object is kept as well as its delegated value, so that LibraryCategoryItem and
    // LazyGridItemContent receive the State itself rather than a value copied at this
    // recomposition.
    val stateHolder = viewModel.uiState.collectAsState()
    val state by stateHolder
    // bulk, recovery and pdfProgress are nullable. Null means no import dialog, no recovery dialog
    // or no progress row, so each is drawn through ?.let.
    val bulk by viewModel.bulkImport.collectAsState()
    val recovery by viewModel.recovery.collectAsState()
    val pdfProgress by viewModel.pdfTextProgress.collectAsState()
    // One SnackbarHostState, remembered across recompositions, is shared by the three flow
    // collectors below and by the "No app can open" message in the open-outside dialog.
    val snackbar = remember { SnackbarHostState() }
    // Coroutines launched from click handlers run in this scope and are cancelled when
    // LibraryScreen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Coming back to the Library from another section starts with empty searches.
    val visit = SectionVisits.visit(SectionVisits.LIBRARY)
    // The effect is keyed on the visit value, so enteredSection runs once per distinct value that
    // SectionVisits.visit returns. It does not run on ordinary recompositions.
    LaunchedEffect(visit) { viewModel.enteredSection(visit) }
    // Keyed on the view model, so each of these three collections starts once per view-model
    // instance and keeps running for as long as the screen stays composed. Every collector object
    // wraps the shared snackbar host.
    LaunchedEffect(viewModel) { viewModel.importResults.collect(ImportResultSnackbarCollector(snackbar)) }
    LaunchedEffect(viewModel) { viewModel.inboundSummaries.collect(LibraryScreenMessageCollector(snackbar)) }
    LaunchedEffect(viewModel) { viewModel.pdfTextFinished.collect(LibraryScreenSummaryCollector(snackbar)) }
    // Books shared or opened into the app land here once.
    val pendingBooks = BookInboundHolder.pending.value
    // Reading pending.value during composition makes it the effect key, so a new pending value
    // restarts the effect. The import uses whatever consume() hands back; when it returns null,
    // let skips the import.
    LaunchedEffect(pendingBooks) { BookInboundHolder.consume()?.let { viewModel.importInbound(it, profile) } }

    // OpenDocument delivers a null Uri when the picker is dismissed without a choice, and then
    // nothing is imported.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.importDocument(it, profile) }
    }
    // Set by the import menu just before pickFolder is launched and read later in the result
    // callback. This value alone decides whether importFolder copies or links the chosen tree.
    // Launching before setting it would use the previous choice.
    var folderLinked by remember { mutableStateOf(false) }
    // The tree picker is launched with null, so no starting folder is suggested. A null result,
    // from cancelling, imports nothing.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { viewModel.importFolder(it, profile, folderLinked) }
    }

    // rememberSaveable keeps the chosen view mode across configuration changes, since Kotlin enums
    // are Serializable. All the menu and dialog flags below use plain remember and reset instead.
    val viewMode = rememberSaveable { mutableStateOf(LibraryViewMode.LIST) }
    // One list state serves the List, Compact, Categories and Directory views, so switching
    // between them keeps one scroll position. The tiles grid has its own state.
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()

    // Each remembered flag or nullable value below opens one menu, dialog or sheet when it is true
    // or non-null. The matching dialog code sets it back to false or null.
    var importMenu by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    var viewMenu by remember { mutableStateOf(false) }
    var chipFilter by remember { mutableStateOf(false) }
    var manageCategories by remember { mutableStateOf(false) }
    var newCategory by remember { mutableStateOf(false) }
    // Holds the document captured when the menu was used. The edit dialog looks up a fresher row
    // for the same id in state.docs before showing it.
    var editCategoriesOf by remember { mutableStateOf<LibraryDoc?>(null) }
    // deleteDoc non-null means a single-document delete. deleteDoc null with deleteSelection true
    // means deleting the selection. askDelete sets both together.
    var deleteDoc by remember { mutableStateOf<LibraryDoc?>(null) }
    var deleteSelection by remember { mutableStateOf(false) }
    // null means no delete dialog. Looking means the linked-delete question is still being
    // fetched, and nothing is shown yet. Done carries the answer, which may itself be null.
    var lookup by remember { mutableStateOf<LinkedLookup?>(null) }
    var openOutside by remember { mutableStateOf<LibraryDoc?>(null) }
    var bulkPick by remember { mutableStateOf<BulkPick?>(null) }
    var recall by remember { mutableStateOf(false) }
    // null closes the linked-sources dialog. An empty list still opens it and shows "No linked
    // folders."
    var linkedSources by remember { mutableStateOf<List<LibraryViewModel.LinkedSource>?>(null) }
    // Kept as a MutableState object rather than a delegated var because loadPdfTextAsk and
    // removePdfTextAsk receive it and set its value from inside a coroutine.
    val pdfAsk = remember { mutableStateOf<PdfTextAsk?>(null) }

    // A document row carrying findOnOpen, which is non-null, is opened through onOpenSearchResult
    // with that term. Every other row goes through onOpenDocument with only the id.
    val openDoc: (LibraryDoc) -> Unit = { d ->
        val find = d.findOnOpen
        if (find != null) onOpenSearchResult(d.document.id, find) else onOpenDocument(d.document.id)
    }
    // Starts a delete. A document means that one document, and null means the current selection.
    // The three state writes happen before the coroutine starts, so during the suspend call lookup
    // is Looking and no dialog appears. When linkedDeleteAsk or linkedDeleteAskForSelection
    // returns, lookup becomes Done with the result, and the dialog block further down picks the
    // matching dialog.
    fun askDelete(doc: LibraryDoc?) {
        deleteDoc = doc
        deleteSelection = doc == null
        lookup = LinkedLookup.Looking
        scope.launch {
            val ask = if (doc != null) viewModel.linkedDeleteAsk(listOf(doc.document)) else viewModel.linkedDeleteAskForSelection()
            lookup = LinkedLookup.Done(ask)
        }
    }
    // Shared row renderer for the List, Compact, Categories and Directory views; the Boolean is
    // the compact flag. Each callback is built per document here, so DocumentRow itself needs no
    // view-model reference.
    val renderCard: @Composable (LibraryDoc, Boolean) -> Unit = { d, compact ->
        DocumentRow(
            item = d,
            compact = compact,
            state = state,
            onOpen = { openDoc(d) },
            onLongPress = EnterSelectionAction(viewModel, d),
            onToggle = ToggleSelectedAction(viewModel, d),
            onFavorite = { viewModel.toggleFavorite(d.document.id) },
            onEditCategories = { editCategoriesOf = d },
            onPin = { global -> viewModel.pinDocument(d.document.id, global) },
            onUnpin = { viewModel.unpinDocument(d.document.id) },
            onOpenOutside = { openOutside = d },
            onDelete = { askDelete(d) },
        )
    }

    // The floating button and the snackbar host live in Scaffold slots. The content column
    // receives the Scaffold's inner padding so it does not draw under them.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            val scrolled = if (viewMode.value == LibraryViewMode.TILES) gridState.firstVisibleItemIndex > 3 else listState.firstVisibleItemIndex > 3
            if (scrolled) {
                // Shown only when the first visible item of the active lazy state has an index
                // above 3. An index of 4 shows the button and an index of 3 hides it. scrollToTop
                // receives both states and the view mode.
                SmallFloatingActionButton(
                    onClick = { scope.launch { scrollToTop(gridState, listState, viewMode) } },
                    containerColor = GoldLight,
                    content = scrollToTopIcon,
                )
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // In selection mode this bar replaces the search row, so the search field and the
            // Titles/Contents chips are hidden until selection ends. The filter chips and the
            // document list stay below.
            if (state.selectionMode) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = viewModel::exitSelection, content = exitSelectionIcon)
                    // The count is the size of state.selectedDocIds as the view model reports it.
                    Text("${state.selectedDocIds.size} selected", Modifier.weight(1f))
                    // Both buttons only set bulkPick. The CategoryPickDialog at the end of
                    // LibraryScreen reads it and decides which view-model call the pick becomes.
                    TextButton(onClick = { bulkPick = BulkPick.ADD_SECONDARY }, content = addSecondaryButtonText)
                    TextButton(onClick = { bulkPick = BulkPick.SET_PRIMARY }, content = setPrimaryButtonText)
                    // Recall stays behind the enterprise gate.
                    if (viewModel.canRecall()) TextButton(onClick = { recall = true }, content = recallUpperButtonText)
                    // Passing null sends askDelete down the selection path, so the linked-delete
                    // lookup covers every selected document.
                    IconButton(onClick = { askDelete(null) }, content = deleteSelectedIcon)
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The field shows state.searchQuery and sends every edit to onSearchChanged.
                    // What the user sees is whatever query the view model puts back into uiState.
                    OutlinedTextField(
                        value = state.searchQuery,
                        onValueChange = viewModel::onSearchChanged,
                        placeholder = searchTitlesPlaceholder,
                        leadingIcon = searchIcon,
                        singleLine = true,
                        modifier = Modifier.weight(1f).tutorialTarget("library_search").testTag("library_search_field"),
                    )
                    // The Box anchors each DropdownMenu to its IconButton, so the menu opens next
                    // to the button that expanded it.
                    Box {
                        IconButton(onClick = { importMenu = true }, modifier = Modifier.tutorialTarget("library_import"), content = importIcon)
                        DropdownMenu(expanded = importMenu, onDismissRequest = { importMenu = false }) {
                            // The MIME list adds application/octet-stream to the supported types,
                            // so files that a provider reports only as generic binary can still be
                            // picked.
                            DropdownMenuItem(text = importFileLabel, leadingIcon = documentIcon, onClick = {
                                importMenu = false
                                pickFile.launch(DocumentFormat.supportedMimeTypes + "application/octet-stream")
                            })
                            // Copy import: folderLinked is cleared before the picker opens, so the
                            // tree result is imported with linked = false.
                            DropdownMenuItem(text = importFolderLabel, leadingIcon = importFolderIcon, onClick = {
                                importMenu = false
                                folderLinked = false
                                pickFolder.launch(null)
                            })
                            // Link import: the same picker, but folderLinked is set to true first.
                            DropdownMenuItem(text = linkFolderLabel, leadingIcon = linkFolderIcon, onClick = {
                                importMenu = false
                                folderLinked = true
                                pickFolder.launch(null)
                            })
                            // loadLinkedSources suspends, so the dialog opens only once its result
                            // is stored in linkedSources.
                            DropdownMenuItem(text = linkedSourcesLabel, leadingIcon = linkedSourcesIcon, onClick = {
                                importMenu = false
                                scope.launch { linkedSources = viewModel.loadLinkedSources() }
                            })
                            // Both PDF text items exist only when the view model reports support.
                            // Each one loads its question in a coroutine that fills pdfAsk and so
                            // opens the matching dialog.
                            if (viewModel.pdfTextSupported) {
                                DropdownMenuItem(text = makeSearchableLabel, leadingIcon = makeSearchableIcon, onClick = {
                                    importMenu = false
                                    scope.launch { loadPdfTextAsk(viewModel, pdfAsk) }
                                })
                                DropdownMenuItem(text = removeExtractedTextLabel, leadingIcon = removeExtractedTextIcon, onClick = {
                                    importMenu = false
                                    scope.launch { removePdfTextAsk(viewModel, pdfAsk) }
                                })
                            }
                        }
                    }
                    Box {
                        // One item per SortMode entry in declaration order. The current mode gets
                        // a check-mark prefix, and a click closes the menu before calling
                        // onSortChanged.
                        IconButton(onClick = { sortMenu = true }, content = sortIcon)
                        DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                            LibraryViewModel.SortMode.entries.forEach { mode ->
                                DropdownMenuItem(
                                    text = { Text(if (mode == state.sortMode) "✓ ${mode.label}" else mode.label) },
                                    onClick = { sortMenu = false; viewModel.onSortChanged(mode) },
                                )
                            }
                        }
                    }
                    Box {
                        // The view choice is held on this screen, not in the view model. A click
                        // closes the menu and writes viewMode.value directly.
                        IconButton(onClick = { viewMenu = true }, content = viewIcon)
                        DropdownMenu(expanded = viewMenu, onDismissRequest = { viewMenu = false }) {
                            // Lists every LibraryViewMode entry with the current one check-marked.
                            LibraryViewMode.entries.forEach { mode ->
                                DropdownMenuItem(
                                    text = { Text(if (mode == viewMode.value) "✓ ${mode.label}" else mode.label) },
                                    onClick = { viewMenu = false; viewMode.value = mode },
                                )
                            }
                        }
                    }
                }
                // Each chip's selected state reads searchScope. A click passes true for the titles
                // chip and false for the contents chip to onSearchScopeToggled.
                Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = state.searchScope.titles, onClick = { viewModel.onSearchScopeToggled(true) }, label = titlesLabel)
                    FilterChip(selected = state.searchScope.contents, onClick = { viewModel.onSearchScopeToggled(false) }, label = contentsLabel)
                }
            }

            // Filter chips: All, Pinned, Uncategorized, then the categories; the category tools stay in view.
            Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the chip row take only the width left over, so the three category
            // icon buttons after it always stay on screen while the chips scroll.
            LazyRow(
                Modifier.weight(1f).testTag("library_chips"),
                contentPadding = PaddingValues(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The All, Pinned and Uncategorized chips come first and have no colour. Each
                // compares state.selectedFilter to its own CategoryFilter case.
                item { CategoryChip(CategoryManager.ALL, null, state.selectedFilter == CategoryFilter.All) { viewModel.onFilterSelected(CategoryFilter.All) } }
                item { CategoryChip("Pinned", null, state.selectedFilter == CategoryFilter.Pinned) { viewModel.onFilterSelected(CategoryFilter.Pinned) } }
                item {
                    CategoryChip(CategoryManager.UNCATEGORIZED, null, state.selectedFilter == CategoryFilter.Uncategorized) {
                        viewModel.onFilterSelected(CategoryFilter.Uncategorized)
                    }
                }
                // chipCategories may differ from state.categories. The Categories view groups by
                // state.categories, and the chips and the manage sheet list chipCategories.
                val cats = state.chipCategories
                // Keys of the form "cat-<id>" keep each chip tied to its category when the list
                // changes. LibraryCategoryItem builds the item content, which is then invoked with
                // the item scope and the index.
                items(cats.size, key = { "cat-" + cats[it].id }) { i -> LibraryCategoryItem(cats, viewModel, stateHolder)(this, i) }
            }
                // New category, filter toggle and manage sheet. The filter button toggles
                // chipFilter, so a second press hides the field again.
                IconButton(onClick = { newCategory = true }, content = newCategoryIcon)
                IconButton(onClick = { chipFilter = !chipFilter }, content = filterCategoriesIcon)
                IconButton(onClick = { manageCategories = true }, content = manageCategoriesIcon)
            }
            // The field edits state.categoryFilterQuery through the view model. The manage sheet's
            // field is bound to the same query.
            if (chipFilter) {
                OutlinedTextField(
                    value = state.categoryFilterQuery,
                    onValueChange = viewModel::onCategoryFilterQueryChanged,
                    label = filterCategoriesLabel,
                    leadingIcon = filterSearchIcon,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                )
            }

            // The progress row appears only while pdfTextProgress is non-null, and cancelPdfText
            // is offered next to it.
            pdfProgress?.let { p ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Reading PDF text ${p.done}/${p.total}: ${p.title}", fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A total of zero gives 0 instead of a division by zero. Otherwise
                        // done/total, so 3 of 12 shows 0.25.
                        LinearProgressIndicator(progress = { if (p.total == 0) 0f else p.done.toFloat() / p.total }, modifier = Modifier.fillMaxWidth())
                    }
                    TextButton(onClick = viewModel::cancelPdfText, content = cancelGoldButtonText)
                }
            }

            val docs = state.docs
            // Two empty messages: allDocumentCount of zero means the library has no documents at
            // all. Any other value means the filters or search left nothing in docs.
            if (docs.isEmpty()) {
                Text(
                    if (state.allDocumentCount == 0) "No documents yet. Import a file or a folder." else "No documents match.",
                    Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else when (viewMode.value) {
                // List and Compact share one LazyColumn and listState and differ only in the
                // compact flag passed to renderCard.
                LibraryViewMode.LIST, LibraryViewMode.COMPACT -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    // Item keys are document ids, read through a wrapper lambda that casts each
                    // entry back to LibraryDoc. Rows therefore keep their identity when sorting or
                    // filtering reorders docs.
                    items(
                        docs.size,
                        key = LazyColumnItemKey({ (it as LibraryDoc).document.id }, docs),
                        contentType = LazyColumnContentType(LazyColumnNoContentType, docs),
                    ) { i -> LazyColumnItemContent(docs, renderCard, viewMode.value == LibraryViewMode.COMPACT)(this, i) }
                }
                // Adaptive(120.dp) fits as many columns as the width allows with each at least
                // 120dp wide. 400dp gives 3 columns. Tiles are drawn by LazyGridItemContent, not
                // renderCard, and take the stateHolder.
                LibraryViewMode.TILES -> LazyVerticalGrid(GridCells.Adaptive(120.dp), Modifier.fillMaxSize(), state = gridState) {
                    items(
                        docs.size,
                        key = LazyGridItemKey({ (it as LibraryDoc).document.id }, docs),
                        contentType = LazyGridContentType(LazyGridNoContentType, docs),
                    ) { i -> LazyGridItemContent(docs, openDoc, viewModel, stateHolder)(this, i) }
                }
                // Categories view: one section per category in state.categories order, then an
                // uncategorized section.
                LibraryViewMode.CATEGORIES -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    // Each category gets the docs whose primary id equals its id. The last pair,
                    // with a null category, holds the docs whose primary is null.
                    val groups = state.categories.map { c -> Pair<CategoryEntity?, List<LibraryDoc>>(c, docs.filter { it.primary?.id == c.id }) } +
                        Pair(null, docs.filter { it.primary == null })
                    for ((cat, groupDocs) in groups) {
                        // Empty groups are skipped, so a category with no matching document gets
                        // no header.
                        if (groupDocs.isEmpty()) continue
                        // Header keys are "head-<category id>", or "head-none" for the
                        // uncategorized group, so they never collide with the document keys.
                        item(key = "head-" + (cat?.id ?: "none")) {
                            // The uncategorized header gets a null onClick and so is not
                            // clickable. For a real category, the remembered FilterCategoryAction
                            // is rebuilt only when the view model or the category changes.
                            CategoryHeader(
                                cat?.name ?: CategoryManager.UNCATEGORIZED, cat?.let { swatchColor(it.colorToken) }, groupDocs.size,
                                onClick = cat?.let { remember(viewModel, it) { FilterCategoryAction(viewModel, it) } },
                            )
                        }
                        // Keys join the category and the document. The string template turns a
                        // null id into "null", so an uncategorized document with id 7 gets the key
                        // "null/7".
                        items(
                            groupDocs.size,
                            key = LazyNestedItemKey({ "${cat?.id}/${(it as LibraryDoc).document.id}" }, groupDocs),
                            contentType = LazyNestedContentType(LazyNestedNoContentType, groupDocs),
                        ) { i -> LibraryDocItem(groupDocs, renderCard)(this, i) }
                    }
                }
                // Long-pressing a folder in the directory tree hands that folder's document ids to
                // selectDocs.
                LibraryViewMode.DIRECTORY -> DirectoryList(docs, listState, renderCard, onSelectFolder = viewModel::selectDocs)
            }
        }
    }

    // ── Dialogs ────────────────────────────────────────────────────────────
    bulk?.let { b -> BulkImportDialog(b, viewModel::cancelFolderImport, viewModel::dismissFolderImportSummary) }

    // The recovery dialog's re-add button is wired to startRecovery, and both dismiss paths are
    // wired to dismissRecovery.
    recovery?.let { r -> RecoveryDialog(r, viewModel::startRecovery, viewModel::dismissRecovery) }

    // Only Done shows anything. Looking and null draw no dialog, so the dialog appears once the
    // suspend lookup in askDelete has finished.
    when (val l = lookup) {
        is LinkedLookup.Done -> {
            // deleteDoc picks the mode. A single delete always counts 1, and a selection delete
            // counts the selected ids, so 3 selected gives "Delete 3 documents?".
            val doc = deleteDoc
            val count = if (doc != null) 1 else state.selectedDocIds.size
            val title = if (doc != null) "Delete document?" else "Delete $count documents?"
            // close resets all three values, so the next askDelete starts with no leftover
            // document or selection flag.
            fun close() { lookup = null; deleteDoc = null; deleteSelection = false }
            // links is either the linked-delete question, when the user chose to remove the links,
            // or null. It goes to deleteDocument for one document or deleteSelected for the
            // selection, and then every delete dialog closes.
            fun delete(links: LinkedDelete.Ask?) {
                if (doc != null) viewModel.deleteDocument(doc.document, links) else viewModel.deleteSelected(links)
                close()
            }
            val ask = l.ask
            // A non-null answer means some documents have links to ask about. REMOVE_LINKS passes
            // the question on as the links argument, and any other choice deletes with null.
            if (ask != null) {
                LinkedDeleteDialog(
                    title,
                    if (doc != null) LinkedDelete.sentence(doc.document.title, ask) else LinkedDelete.bulkSentence(count, "document", ask),
                    { choice -> delete(if (choice == LinkedDelete.Choice.REMOVE_LINKS) ask else null) },
                    { close() },
                )
            } else if (doc != null) {
                // No linked question and a single document: a plain confirmation with the note
                // about copied and linked books.
                AlertDialog(
                    onDismissRequest = { close() },
                    title = deleteDocumentTitle,
                    text = removeCopiesNote,
                    confirmButton = { TextButton(onClick = { delete(null) }, content = deleteButtonText) },
                    dismissButton = { TextButton(onClick = { close() }, content = cancelButtonText) },
                )
            } else if (deleteSelection) {
                // No linked question and a selection: the same note, with a title that carries the
                // count.
                AlertDialog(
                    onDismissRequest = { close() },
                    title = { Text(title) },
                    text = removeCopiesNote,
                    confirmButton = { TextButton(onClick = { delete(null) }, content = deleteConfirmButtonText) },
                    dismissButton = { TextButton(onClick = { close() }, content = cancelConfirmButtonText) },
                )
            }
        }
        LinkedLookup.Looking, null -> {}
    }

    // The reason is remembered inside this if, so it is dropped whenever the dialog closes and a
    // reopened recall dialog starts empty.
    if (recall) {
        var reason by remember { mutableStateOf("") }
        // Confirm stays disabled while the reason is blank. On confirm the reason is trimmed
        // before recallSelected, so "  lost  " is recorded as "lost".
        AlertDialog(
            onDismissRequest = { recall = false },
            title = { Text("Recall ${state.selectedDocIds.size} documents?") },
            text = { OutlinedTextField(reason, { reason = it }, label = reasonRecordedLabel, modifier = Modifier.testTag("recall_reason")) },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.recallSelected(reason.trim()); recall = false },
                    enabled = reason.isNotBlank(),
                    content = recallButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { recall = false }, content = cancelRecallButtonText) },
        )
    }

    // The dialog is closed before OpenWithLauncher.open runs. A false result from open shows a
    // snackbar in the screen scope, because the click handler is not a coroutine.
    openOutside?.let { d ->
        AlertDialog(
            onDismissRequest = { openOutside = null },
            title = openOutsideTitle,
            text = { Text("\"${d.document.title}\" will be handed to another app, which can keep or share it.") },
            confirmButton = {
                TextButton(onClick = {
                    openOutside = null
                    if (!OpenWithLauncher.open(context, d.document)) {
                        scope.launch { snackbar.showSnackbar("No app can open this document") }
                    }
                }, content = openActionText)
            },
            dismissButton = { TextButton(onClick = { openOutside = null }, content = cancelOpenText) },
        )
    }

    // The make dialog shows the first and third numbers of ask.counts. Both OK buttons clear
    // pdfAsk before calling the view model. The remove flow passes a callback that shows the
    // removed count in a snackbar through RemovedTextSnackbarAction.
    when (val ask = pdfAsk.value) {
        is PdfTextAsk.Make -> AlertDialog(
            onDismissRequest = { pdfAsk.value = null },
            title = makeSearchableLabel,
            text = {
                Text(
                    "${ask.counts.first} PDFs have no searchable text yet. BASTION reads their text on this " +
                        "device, in the background; ${ask.counts.third} are already done.",
                )
            },
            confirmButton = { TextButton(onClick = { pdfAsk.value = null; viewModel.startPdfText() }, content = okButtonText) },
            dismissButton = { TextButton(onClick = { pdfAsk.value = null }, content = cancelDialogButtonText) },
        )
        is PdfTextAsk.Remove -> AlertDialog(
            onDismissRequest = { pdfAsk.value = null },
            title = removeExtractedTextLabel,
            text = { Text("Remove the text read from ${ask.books} PDFs? The PDFs stay in the library.") },
            confirmButton = {
                TextButton(onClick = {
                    pdfAsk.value = null
                    viewModel.removeExtractedPdfText { n -> scope.launch { RemovedTextSnackbarAction(snackbar, n)(this) } }
                }, content = okButtonText)
            },
            dismissButton = { TextButton(onClick = { pdfAsk.value = null }, content = cancelDialogButtonText) },
        )
        // No pending PDF question means no dialog.
        null -> {}
    }

    // The text scrolls on its own, so a long list of sources stays inside the dialog.
    linkedSources?.let { sources ->
        AlertDialog(
            onDismissRequest = { linkedSources = null },
            title = linkedSourcesLabel,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // An empty list still shows the dialog with this line, which tells "nothing
                    // linked" apart from a closed dialog.
                    if (sources.isEmpty()) Text("No linked folders.")
                    sources.forEach { s ->
                        Column(Modifier.padding(vertical = 6.dp)) {
                            // Each source shows its label, its book count and whether it is
                            // reachable. Unreachable sources use the error colour.
                            Text(s.label, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${s.itemCount} books · ${if (s.reachable) "reachable" else "not reachable"}",
                                fontSize = 12.sp,
                                color = if (s.reachable) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                            )
                            Row {
                                // Rescan calls refreshAvailability and then reloads the list in a
                                // coroutine, replacing linkedSources with the newly loaded
                                // entries.
                                TextButton(onClick = {
                                    viewModel.refreshAvailability()
                                    scope.launch { linkedSources = viewModel.loadLinkedSources() }
                                }, content = rescanButtonText)
                                // Remove calls removeLinkedSource and at once drops the source
                                // from the shown list without reloading, so the dialog updates
                                // before any view-model result.
                                TextButton(onClick = {
                                    viewModel.removeLinkedSource(s.treeUri)
                                    linkedSources = sources - s
                                }, content = removeButtonText)
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { linkedSources = null }, content = closeButtonText) },
        )
    }

    // The dialog calls onDismiss itself right after onCreate, so creating a category also clears
    // newCategory.
    if (newCategory) {
        NewCategoryDialog(
            onCreate = { name, color -> viewModel.createCategoryAndSelect(name, color) },
            onDismiss = { newCategory = false },
        )
    }

    // The sheet stays open until its own close button or a dismiss gesture clears
    // manageCategories.
    if (manageCategories) {
        ManageCategoriesSheet(state, viewModel, onDismiss = { manageCategories = false })
    }

    // The dialog closes only through its own dismissal, which clears editCategoriesOf.
    editCategoriesOf?.let { d ->
        // The row in the state carries the latest categories of this document.
        val current = state.docs.firstOrNull { it.document.id == d.document.id } ?: d
        // Falls back to the captured row when the document is no longer in state.docs, for example
        // after a filter change.
        EditCategoriesDialog(current, state.categories, viewModel, onDismiss = { editCategoriesOf = null })
    }

    // Only SET_PRIMARY offers the uncategorized choice, which picks null and clears the primary
    // category. For ADD_SECONDARY a null id is ignored, and bulkPick is cleared before either
    // call.
    bulkPick?.let { pick ->
        CategoryPickDialog(
            title = if (pick == BulkPick.ADD_SECONDARY) "Add a secondary category" else "Set the primary category",
            categories = state.categories,
            allowNone = pick == BulkPick.SET_PRIMARY,
            onCreate = { name, color -> viewModel.createCategoryReturningId(name, color) },
            onPick = { id ->
                bulkPick = null
                if (pick == BulkPick.ADD_SECONDARY) id?.let { viewModel.addSecondaryToSelected(it) } else viewModel.setPrimaryForSelected(id)
            },
            onDismiss = { bulkPick = null },
        )
    }
}

/** One document in the List, Compact, Categories and Directory views, with its menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DocumentRow(
    item: LibraryDoc,
    compact: Boolean,
    state: LibraryViewModel.UiState,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    onToggle: () -> Unit,
    onFavorite: () -> Unit,
    onEditCategories: () -> Unit,
    onPin: (global: Boolean) -> Unit,
    onUnpin: () -> Unit,
    onOpenOutside: () -> Unit,
    onDelete: () -> Unit,
) {
    // selected is read only for the checkbox. Taps in selection mode go to onToggle whatever its
    // current value.
    val doc = item.document
    val selected = doc.id in state.selectedDocIds
    // Each row remembers its own menu flag, so opening one row's menu leaves every other row's
    // closed.
    var menu by remember { mutableStateOf(false) }
    // A tap toggles the row in selection mode and opens it otherwise. A long press always calls
    // onLongPress, even while selection mode is already on.
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = if (state.selectionMode) onToggle else onOpen, onLongClick = onLongPress)
            .padding(horizontal = 8.dp, vertical = if (compact) 2.dp else 6.dp)
            .testTag("doc_" + doc.id),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In selection mode a checkbox takes the place of the format badge.
        if (state.selectionMode) {
            Checkbox(checked = selected, onCheckedChange = { onToggle() })
        } else {
            // The badge is coloured with the primary category's swatch. It falls back to
            // surfaceVariant when there is no primary or swatchColor returns null, and it is 28dp
            // in compact rows and 40dp otherwise.
            Box(
                Modifier
                    .size(if (compact) 28.dp else 40.dp)
                    .background(item.primary?.let { swatchColor(it.colorToken) } ?: MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center,
            ) { Text(doc.format.name, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
        }
        // weight(1f) gives the text column all the width the leading badge and the trailing
        // buttons leave.
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            // Unavailable documents use the muted onSurfaceVariant colour. Compact rows clamp the
            // title to one line and others to two.
            Text(
                doc.title,
                fontWeight = FontWeight.SemiBold,
                maxLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis,
                color = if (doc.available) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // listOfNotNull drops every absent fact. A linked, available, unpinned document with
            // no primary category reads "<format> · Linked". An unavailable pinned one also gets
            // "Unavailable" and "Emergency" at the end.
            val facts = listOfNotNull(
                doc.format.name,
                item.primary?.name,
                if (doc.storageMode == "REFERENCED") "Linked" else null,
                if (!doc.available) "Unavailable" else null,
                if (doc.id in state.pinnedIds) "Emergency" else null,
            )
            Text(facts.joinToString(" · "), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A snippet appears only when the search match carries an extract.
            // LibrarySearch.segments splits it into marked and unmarked pieces, and the marked
            // pieces are drawn bold in the primary colour.
            item.match?.extract?.let { extract ->
                Text(
                    buildAnnotatedString {
                        LibrarySearch.segments(extract).forEach { s ->
                            if (s.marked) withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)) { append(s.text) }
                            else append(s.text)
                        }
                    },
                    fontSize = 12.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("snippet_" + doc.id),
                )
            }
            // Secondary category chips are left out of compact rows to keep them one line high.
            if (!compact && item.secondaries.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 2.dp)) {
                    item.secondaries.forEach { MiniCategoryChip(it, primary = false) }
                }
            }
        }
        // The favourite button and the menu are hidden during selection, so a tap there cannot
        // open a menu instead of toggling.
        if (!state.selectionMode) {
            // The trailing pin icon reflects favoriteIds and calls onFavorite. Emergency pinning
            // is a separate set, pinnedIds, handled only through the menu.
            val favorite = doc.id in state.favoriteIds
            IconButton(onClick = onFavorite) {
                Icon(
                    if (favorite) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                    contentDescription = if (favorite) "Unpin" else "Pin",
                    tint = if (favorite) GoldLight else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Each item closes the menu before running its callback, so the menu never stays open
            // behind a dialog that the callback opens.
            Box {
                IconButton(onClick = { menu = true }, content = moreIcon)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = editCategoriesLabel, leadingIcon = editCategoriesIcon, onClick = { menu = false; onEditCategories() })
                    // A document already pinned for Emergency gets only the unpin item. Otherwise
                    // two items call onPin with false (this profile) or true (all profiles).
                    if (doc.id in state.pinnedIds) {
                        DropdownMenuItem(text = unpinLabel, leadingIcon = unpinIcon, onClick = { menu = false; onUnpin() })
                    } else {
                        DropdownMenuItem(text = pinProfileLabel, leadingIcon = pinProfileIcon, onClick = { menu = false; onPin(false) })
                        DropdownMenuItem(text = pinAllLabel, leadingIcon = pinAllIcon, onClick = { menu = false; onPin(true) })
                    }
                    DropdownMenuItem(text = openExternalLabel, leadingIcon = openExternalIcon, onClick = { menu = false; onOpenOutside() })
                    DropdownMenuItem(text = deleteActionText, onClick = { menu = false; onDelete() })
                }
            }
        }
    }
}

/**
 * A section title with an optional colour dot and the document count in brackets.
 */
@Composable
private fun CategoryHeader(name: String, color: Color?, count: Int, onClick: (() -> Unit)?) {
    // clickable is added only when onClick is non-null, so the uncategorized header gives no
    // ripple or click.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = 12.dp, top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No dot is drawn when the header has no colour.
        color?.let { CategoryDot(it) }
        Text("$name ($count)", fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 6.dp))
    }
}

/** The Directory view: the documents' folder paths as an expandable tree. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DirectoryList(
    docs: List<LibraryDoc>,
    listState: LazyListState,
    renderCard: @Composable (LibraryDoc, Boolean) -> Unit,
    onSelectFolder: (List<String>) -> Unit,
) {
    // The tree is rebuilt only when docs changes. Each relativePath is split on '/' and its last
    // segment, the file name, is dropped, along with blank segments. So "a/b/c.pdf" makes node "a"
    // (path "a") and node "b" (path "a/b"), and the document goes into b's files. A null path
    // leaves the document at the root.
    val root = remember(docs) {
        DirNode("", "").also { root ->
            for (d in docs) {
                var node = root
                // getOrPut reuses an existing child, so documents sharing a folder land in the
                // same node instead of creating duplicates.
                d.document.relativePath?.split('/')?.dropLast(1)?.filter { it.isNotBlank() }?.forEach { seg ->
                    node = node.children.getOrPut(seg) { DirNode(seg, if (node.path.isEmpty()) seg else node.path + "/" + seg) }
                }
                node.files += d
            }
        }
    }
    // Paths of the expanded folders. The remember has no docs key, so folders stay expanded while
    // the document list changes.
    var open by remember { mutableStateOf(setOf<String>()) }
    // Rows are rebuilt on every composition from the tree and the open set. Each entry pairs an
    // indent depth with either a DirNode or a LibraryDoc.
    val rows = ArrayList<Pair<Int, Any>>()
    // Depth-first: a node's child folders come first, each followed by its own contents when
    // expanded, and then the node's files. The files sit at the same depth as the child folders,
    // so root files have depth 0.
    fun add(node: DirNode, depth: Int) {
        for (child in node.children.values) {
            rows += depth to child
            if (child.path in open) add(child, depth + 1)
        }
        node.files.forEach { rows += depth to it }
    }
    add(root, 0)
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        // Rows have no keys, so items are matched by position. Expanding a folder shifts every row
        // after it.
        items(rows.size) { i ->
            val (depth, row) = rows[i]
            // Each level indents by 16dp, so a row at depth 2 starts 32dp in.
            Box(Modifier.padding(start = (depth * 16).dp)) {
                if (row is DirNode) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = { open = if (row.path in open) open - row.path else open + row.path },
                                onLongClick = { onSelectFolder(row.allDocIds()) },
                            )
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The folder rows reuse the folder icon lambda from the import menu.
                        importFolderIcon()
                        Text("${row.name} (${row.docCount()})", Modifier.padding(start = 8.dp), fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    // Files in the tree always use the compact row layout.
                    renderCard(row as LibraryDoc, true)
                }
            }
        }
    }
}

/** Folder import progress while it runs, then its summary. */
@Composable
private fun BulkImportDialog(state: LibraryViewModel.BulkImportState, onCancel: () -> Unit, onDismiss: () -> Unit) {
    // While the import runs, tapping outside does nothing and the only button cancels. Once it has
    // stopped, OK or tapping outside dismisses the summary.
    AlertDialog(
        onDismissRequest = { if (!state.running) onDismiss() },
        title = { Text(if (state.running) "Importing books…" else "Import complete") },
        text = {
            Column {
                if (state.running) {
                    // processed/total, with a total of zero showing an empty bar instead of a
                    // division by zero.
                    Text("${state.processed} / ${state.total}")
                    LinearProgressIndicator(
                        progress = { if (state.total == 0) 0f else state.processed.toFloat() / state.total },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                } else {
                    // The summary always shows the imported and already-present counts.
                    // "Cancelled." and the skipped line appear only when they apply, so skipped is
                    // hidden at zero.
                    if (state.cancelled) Text("Cancelled.")
                    Text("Imported: ${state.imported}")
                    Text("Already in library: ${state.duplicates}")
                    if (state.skipped > 0) Text("Skipped: ${state.skipped}")
                }
            }
        },
        confirmButton = {
            if (state.running) TextButton(onClick = onCancel, content = cancelGoldButtonTextAlt)
            else TextButton(onClick = onDismiss, content = okButtonText)
        },
    )
}

/** The orphan-recovery prompt, its progress and its summary. */
@Composable
private fun RecoveryDialog(state: LibraryViewModel.RecoveryState, onReAdd: () -> Unit, onDismiss: () -> Unit) {
    // Three phases share one dialog. PROMPT asks, RUNNING shows progress and cannot be dismissed
    // by tapping outside, and DONE shows the summary.
    AlertDialog(
        onDismissRequest = { if (state.phase != LibraryViewModel.RecoveryPhase.RUNNING) onDismiss() },
        title = { Text(if (state.phase == LibraryViewModel.RecoveryPhase.DONE) "Recovery complete" else "Books found") },
        text = {
            when (state.phase) {
                // The prompt names the category that recovered books go into, using
                // LibraryReconciler.RECOVERED_CATEGORY.
                LibraryViewModel.RecoveryPhase.PROMPT -> Text(
                    "${state.orphanCount} book files in the library folder are not in the list. " +
                        "Re-add them into \"${LibraryReconciler.RECOVERED_CATEGORY}\"?",
                )
                LibraryViewModel.RecoveryPhase.RUNNING -> Column {
                    Text("${state.processed} / ${state.total}")
                    LinearProgressIndicator(
                        progress = { if (state.total == 0) 0f else state.processed.toFloat() / state.total },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
                // In DONE with a null summary the dialog shows no text, only its title and OK.
                LibraryViewModel.RecoveryPhase.DONE -> state.summary?.let { s ->
                    Text("Re-added: ${s.recovered}\nDuplicates removed: ${s.duplicatesCollapsed}\nFailed: ${s.failed}")
                }
            }
        },
        confirmButton = {
            when (state.phase) {
                // RUNNING has no confirm button, so the dialog can only be left after it reaches
                // DONE.
                LibraryViewModel.RecoveryPhase.PROMPT -> TextButton(onClick = onReAdd, content = readdButtonText)
                LibraryViewModel.RecoveryPhase.DONE -> TextButton(onClick = onDismiss, content = okButtonText)
                LibraryViewModel.RecoveryPhase.RUNNING -> {}
            }
        },
        dismissButton = {
            if (state.phase == LibraryViewModel.RecoveryPhase.PROMPT) TextButton(onClick = onDismiss, content = dismissButtonText)
        },
    )
}

/** Name and colour for a new category; names without a letter or digit are refused. */
@Composable
private fun NewCategoryDialog(onCreate: (name: String, colorToken: String?) -> Unit, onDismiss: () -> Unit) {
    // A new category starts with an empty name and no colour, so a null colour token is passed
    // unless a swatch is picked.
    var name by remember { mutableStateOf("") }
    var color by remember { mutableStateOf<String?>(null) }
    // An empty field is not shown as an error. Create is still disabled by the isNotBlank check,
    // so only a non-empty name that CategoryNames.isBlank rejects shows the red message.
    val invalid = name.isNotEmpty() && CategoryNames.isBlank(name)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = newCategoryLabel,
        text = {
            Column {
                OutlinedTextField(
                    name, { name = it }, label = nameLabel, singleLine = true, isError = invalid,
                    supportingText = if (invalid) categoryNameError else null,
                    modifier = Modifier.testTag("new_category_name"),
                )
                // The picker reports the chosen token, which replaces color. Nothing reaches
                // onCreate until Create is pressed.
                SwatchPickerRow(color) { color = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { onCreate(name.trim(), color); onDismiss() }, enabled = name.isNotBlank() && !invalid, content = createButtonText)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelCreateText) },
    )
}

/** Create, rename, recolour and delete the Library's categories. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ManageCategoriesSheet(state: LibraryViewModel.UiState, viewModel: LibraryViewModel, onDismiss: () -> Unit) {
    // Each of these three opens its own dialog, drawn after the sheet so the dialogs sit above it.
    var creating by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<CategoryEntity?>(null) }
    var deleting by remember { mutableStateOf<CategoryEntity?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
            // The field is bound to the same categoryFilterQuery as the filter field under the
            // chip row, so text typed in either appears in both.
            OutlinedTextField(
                value = state.categoryFilterQuery,
                onValueChange = viewModel::onCategoryFilterQueryChanged,
                label = filterCategoriesLabelAlt,
                leadingIcon = filterSearchIconAlt,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The whole row is clickable and opens NewCategoryDialog in plain create mode, without
            // selecting the new category.
            Row(
                Modifier.fillMaxWidth().clickable { creating = true }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                createCategoryIcon()
                Box(Modifier.padding(start = 8.dp)) { newCategoryLabelAlt() }
            }
            // Lists chipCategories, the same list the chip row shows.
            state.chipCategories.forEach { cat ->
                Column(Modifier.padding(vertical = 6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        swatchColor(cat.colorToken)?.let { CategoryDot(it) }
                        // Tapping the name opens the rename dialog for that category.
                        Text(
                            cat.name,
                            Modifier.weight(1f).padding(start = 8.dp).clickable { renaming = cat },
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The delete button only opens a confirmation; deleteCategory runs from
                        // its confirm button.
                        IconButton(onClick = { deleting = cat }) { Icon(Icons.Filled.Delete, contentDescription = "Delete ${cat.name}") }
                    }
                    // A colour change is sent to setCategoryColor at once, with no separate save
                    // step.
                    SwatchPickerRow(cat.colorToken) { viewModel.setCategoryColor(cat.id, it) }
                }
            }
            TextButton(onClick = onDismiss, content = closeButtonText)
        }
    }
    // Uses createCategory rather than createCategoryAndSelect, so the chip filter does not change.
    if (creating) NewCategoryDialog(onCreate = { n, c -> viewModel.createCategory(n, c) }, onDismiss = { creating = false })
    // The text is keyed on cat.id, so opening rename for a different category starts from that
    // category's current name.
    renaming?.let { cat ->
        var name by remember(cat.id) { mutableStateOf(cat.name) }
        // Unlike the create dialog, an empty name here counts as invalid through
        // CategoryNames.isBlank and disables Save. The saved name is trimmed.
        val invalid = CategoryNames.isBlank(name)
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Rename category") },
            text = {
                OutlinedTextField(
                    name, { name = it }, label = nameLabel, singleLine = true, isError = invalid,
                    supportingText = if (invalid) categoryNameError else null,
                )
            },
            confirmButton = {
                TextButton(onClick = { viewModel.renameCategory(cat.id, name.trim()); renaming = null }, enabled = !invalid, content = saveButtonText)
            },
            dismissButton = { TextButton(onClick = { renaming = null }, content = cancelCreateText) },
        )
    }
    // The confirmation only clears deleting afterwards; the sheet stays open.
    deleting?.let { cat ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = deleteCategoryTitle,
            text = { Text("\"${cat.name}\" is removed from every document; the documents stay.") },
            confirmButton = { TextButton(onClick = { viewModel.deleteCategory(cat.id); deleting = null }, content = deleteCategoryButtonText) },
            dismissButton = { TextButton(onClick = { deleting = null }, content = cancelDeleteCategoryText) },
        )
    }
}

/** A document's primary category and its secondary ones. */
@Composable
private fun EditCategoriesDialog(
    item: LibraryDoc,
    categories: List<CategoryEntity>,
    viewModel: LibraryViewModel,
    onDismiss: () -> Unit,
) {
    // Every choice is sent to the view model at once, and the local copies keep the radio buttons
    // and checkboxes in step. There is no save step, so Close only dismisses.
    val docId = item.document.id
    var query by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    // Both local copies are keyed on docId, so they start again from the document's stored
    // categories if another document is shown.
    val secondaryIds = remember(docId) { mutableStateOf(item.secondaries.map { it.id }.toSet()) }
    var primaryId by remember(docId) { mutableStateOf(item.document.primaryCategoryId) }
    val scope = rememberCoroutineScope()
    // Filters the primary and secondary lists with CategoryNames.matchesQuery.
    val shown = categories.filter { CategoryNames.matchesQuery(it.name, query) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(item.document.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        query, { query = it }, label = filterCategoriesLabelAlt, leadingIcon = filterSearchIconAlt,
                        singleLine = true, modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { creating = true }, content = newCategoryIconAlt)
                }
                Text("Primary", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                // The Uncategorized row sets the primary to null, both locally and through
                // setPrimaryCategory.
                Row(
                    Modifier.fillMaxWidth().selectable(primaryId == null) { primaryId = null; viewModel.setPrimaryCategory(docId, null) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = primaryId == null, onClick = null)
                    Text(CategoryManager.UNCATEGORIZED)
                }
                shown.forEach { cat ->
                    Row(
                        Modifier.fillMaxWidth().selectable(primaryId == cat.id) {
                            // Choosing a primary drops it from the local secondary set, so it
                            // cannot show as checked as well.
                            primaryId = cat.id
                            secondaryIds.value = secondaryIds.value - cat.id
                            viewModel.setPrimaryCategory(docId, cat.id)
                        }.testTag("primary_" + cat.id),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = primaryId == cat.id, onClick = null)
                        Text(cat.name)
                    }
                }
                Text("Secondary", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                // The current primary is left out of the Secondary list, so one category is never
                // offered in both roles.
                shown.filter { it.id != primaryId }.forEach { cat ->
                    val on = cat.id in secondaryIds.value
                    Row(
                        Modifier.fillMaxWidth().toggleable(on) { checked ->
                            secondaryIds.value = if (checked) secondaryIds.value + cat.id else secondaryIds.value - cat.id
                            // The local set is updated first, then the add or remove call goes to
                            // the view model.
                            if (checked) viewModel.addSecondaryCategory(docId, cat.id) else viewModel.removeSecondaryCategory(docId, cat.id)
                        }.testTag("secondary_" + cat.id),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = on, onCheckedChange = null)
                        Text(cat.name)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = closeButtonText) },
    )
    if (creating) {
        NewCategoryDialog(
            onCreate = { name, color ->
                scope.launch {
                    // The colour goes through orEmpty and back through ifEmpty { null }, so "no
                    // colour" reaches createCategoryReturningId as null.
                    // createCategoryAndAddSecondary also gets the add call and the local set it
                    // keeps in step.
                    createCategoryAndAddSecondary(
                        { n, c -> viewModel.createCategoryReturningId(n, c.ifEmpty { null }) }, name, color.orEmpty(),
                        { viewModel.addSecondaryCategory(docId, it) }, secondaryIds,
                    )
                }
            },
            onDismiss = { creating = false },
        )
    }
}

/** Picks one category (or none, when [allowNone]) for the selected documents. */
@Composable
private fun CategoryPickDialog(
    title: String,
    categories: List<CategoryEntity>,
    allowNone: Boolean,
    onCreate: suspend (name: String, colorToken: String?) -> String?,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // A title-only picker whose query filters the category list. Every pick goes straight to
    // onPick.
    var query by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The query filters by CategoryNames.matchesQuery, the same match the edit
                    // dialog uses.
                    OutlinedTextField(query, { query = it }, label = searchLabel, trailingIcon = searchIconTrailing, singleLine = true, modifier = Modifier.weight(1f))
                    IconButton(onClick = { creating = true }, content = newCategoryIconAlt2)
                }
                // The none choice appears only with allowNone, and picks null.
                if (allowNone) {
                    Text(CategoryManager.UNCATEGORIZED, Modifier.fillMaxWidth().clickable { onPick(null) }.padding(vertical = 10.dp))
                }
                // Each category row passes its id to onPick. The caller closes the dialog inside
                // onPick.
                categories.filter { CategoryNames.matchesQuery(it.name, query) }.forEach { cat ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(cat.id) }.padding(vertical = 10.dp).testTag("pick_" + cat.id),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        swatchColor(cat.colorToken)?.let { CategoryDot(it) }
                        Text(cat.name, Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = closeButtonText) },
    )
    // A category created here goes through createCategoryAndPick with the same empty-to-null
    // colour round trip as the edit dialog, and onPick is handed along with it.
    if (creating) {
        NewCategoryDialog(
            onCreate = { name, color -> scope.launch { createCategoryAndPick({ n, c -> onCreate(n, c.ifEmpty { null }) }, name, color.orEmpty(), onPick) } },
            onDismiss = { creating = false },
        )
    }
}
