/*
 * Shows one Library document. The content is loaded through DocumentReaderViewModel for docId, and
 * the screen then branches on its kind: Readium content goes to BookReader, PDF to PdfReader, and
 * Epub or PlainText to OldReader. null shows a spinner and Failed shows its message. All three
 * readers share the view model for position, font size, bookmarks and highlights. Each one runs
 * initialFind once, guarded by a saved flag keyed on that text. The PDF reader keeps the state its
 * pages share (selection, area mode, pending area, tapped highlight) at screen level and hands it
 * to every PdfPage.
 */
package com.quamevio.bastion.library

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import kotlinx.coroutines.flow.filterNotNull
import com.quamevio.bastion.ui.theme.PhoenixGold
import com.quamevio.bastion.library.textsearch.TextSearchRules
import com.quamevio.bastion.library.textsearch.MatchSpots
import com.quamevio.bastion.library.epub.EpubImageLoader
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamevio.bastion.database.BookmarkEntity
import com.quamevio.bastion.database.HighlightEntity
import com.quamevio.bastion.library.pdfsearch.FindBar
import com.quamevio.bastion.library.pdfsearch.PdfFindBar
import com.quamevio.bastion.library.pdfsearch.PdfSearchButton
import com.quamevio.bastion.library.pdfsearch.PdfSearchController
import com.quamevio.bastion.library.pdfsearch.PdfSearchMatchOverlay
import com.quamevio.bastion.library.pdfsearch.PdfSearchState
import com.quamevio.bastion.library.pdfsearch.PdfTextSources
import com.quamevio.bastion.library.pdfsearch.SearchPattern
import com.quamevio.bastion.library.readium.ContentsButton
import com.quamevio.bastion.library.readium.ContentsSheet
import com.quamevio.bastion.library.readium.ReadAloud
import com.quamevio.bastion.library.readium.ReadAloudBar
import com.quamevio.bastion.library.readium.ReadAloudButton
import com.quamevio.bastion.library.readium.ReadAloudVoiceSheet
import com.quamevio.bastion.library.readium.ReadingLook
import com.quamevio.bastion.library.readium.ReadingLookButton
import com.quamevio.bastion.library.readium.ReadingLookSheet
import com.quamevio.bastion.library.readium.ReadiumBook
import com.quamevio.bastion.library.readium.ReadiumOpening
import com.quamevio.bastion.library.readium.ReadiumReader
import com.quamevio.bastion.library.readium.findActivity
import com.quamevio.bastion.library.readium.rememberReadiumBook
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator

/**
 * The reader for one document of the Library: EPUB, MOBI and TXT through Readium, PDF page by
 * page. [initialFind] opens the book with that text searched.
 */
@Composable
fun DocumentReaderScreen(docId: String, onBack: () -> Unit, initialFind: String?) {
    val viewModel: DocumentReaderViewModel = viewModel()
    // Keyed on docId, so a different document loads again while the same one is not reloaded on
    // recomposition.
    LaunchedEffect(docId) { viewModel.load(docId) }
    val content by viewModel.content.collectAsState()
    val fontSize by viewModel.fontSize.collectAsState()
    // rememberSaveable keeps whether the top and bottom bars are shown across configuration
    // changes.
    var chromeVisible by rememberSaveable { mutableStateOf(true) }

    // The screen stays on while reading; the system bars follow the chrome and come back on leaving.
    val view = LocalView.current
    val context = LocalContext.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnEffect(view)
    }
    // Runs again on every chrome toggle. When no activity can be found, the system bars are left
    // as they are.
    DisposableEffect(chromeVisible) {
        context.findActivity()?.window?.let { window ->
            val bars = WindowCompat.getInsetsController(window, view)
            if (chromeVisible) bars.show(WindowInsetsCompat.Type.systemBars()) else bars.hide(WindowInsetsCompat.Type.systemBars())
        }
        SystemBarsRestoreEffect(context, view)
    }

    Box(Modifier.fillMaxSize().background(if (isSystemInDarkTheme()) Color.Black else Color.White).testTag("reader_screen")) {
        // Epub and PlainText both go to OldReader, which branches again on the content type.
        when (val c = content) {
            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is DocumentReaderViewModel.Content.Failed -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(c.message, modifier = Modifier.testTag("reader_failed"))
                TextButton(onClick = onBack) { BackToLibraryText() }
            }
            is DocumentReaderViewModel.Content.Readium ->
                BookReader(viewModel, c, docId, fontSize, chromeVisible, { chromeVisible = !chromeVisible }, onBack, initialFind)
            is DocumentReaderViewModel.Content.Pdf ->
                PdfReader(viewModel, c, fontSize, chromeVisible, { chromeVisible = !chromeVisible }, onBack, initialFind)
            is DocumentReaderViewModel.Content.Epub, is DocumentReaderViewModel.Content.PlainText ->
                OldReader(viewModel, c, fontSize, onBack, initialFind)
        }
    }
}

/** The top bar: back, title, text size, then the buttons the kind of book offers. */
@Composable
private fun ReaderTopBar(
    title: String,
    onBack: () -> Unit,
    viewModel: DocumentReaderViewModel,
    actions: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(ForestGreen).testTag("reader_top_bar")) {
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("reader_back")) { BackToLibraryIcon() }
            Text(
                title, color = GoldLight, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).testTag("reader_title"),
            )
            // Each press asks the view model for 2 points smaller or larger; the view model
            // decides the resulting size.
            IconButton(onClick = { viewModel.adjustFontSize(-2f) }, modifier = Modifier.testTag("reader_text_smaller")) { SmallerTextIcon() }
            IconButton(onClick = { viewModel.adjustFontSize(2f) }, modifier = Modifier.testTag("reader_text_larger")) { LargerTextIcon() }
        }
        // The book's own buttons on a second line, which scrolls on a narrow screen.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.End) { actions() }
    }
}

/** Keeps read aloud to the reader: it pauses when the app goes to the background and stops on leaving. */
@Composable
private fun ReaderLifecycle(aloud: ReadAloud) {
    // findActivity may return null; the check below then pauses anyway, because null != true.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val activity = LocalContext.current.findActivity()
    DisposableEffect(lifecycle, aloud) {
        // Pauses only on ON_STOP and not while the activity is changing configuration, so rotating
        // the screen keeps reading aloud while going to the background pauses it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && activity?.isChangingConfigurations != true) aloud.pause()
        }
        lifecycle.addObserver(observer)
        ReaderLifecycleEffect(lifecycle, observer, activity, aloud)
    }
}

// ── EPUB, MOBI, TXT ─────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BookReader(
    viewModel: DocumentReaderViewModel,
    content: DocumentReaderViewModel.Content.Readium,
    docId: String,
    fontSize: Float,
    chromeVisible: Boolean,
    onToggleChrome: () -> Unit,
    onBack: () -> Unit,
    initialFind: String?,
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE) }
    // The book opens asynchronously; book stays null until the opening is ReadiumOpening.Open, and
    // every control that needs it waits for that.
    val opening = rememberReadiumBook(content.file, docId)
    val book = (opening as? ReadiumOpening.Open)?.book
    val doc by viewModel.document.collectAsState()
    val highlights by viewModel.highlights.collectAsState()
    // Loaded from preferences once and written back on each change from the look sheet.
    var look by remember { mutableStateOf(ReadingLook.load(prefs)) }
    // Names the sheet or dialog that is showing ("contents", "look", "bookmark", "bookmarks"), or
    // null when none is.
    var sheet by remember { mutableStateOf<String?>(null) }

    // The route's find text is searched once, when the book is open.
    var findDone by rememberSaveable(initialFind) { mutableStateOf(false) }
    // Re-runs once book becomes non-null, which is when the find can actually start.
    LaunchedEffect(book, initialFind) {
        if (book != null && !findDone && !initialFind.isNullOrBlank()) {
            findDone = true
            book.search.openWith(initialFind)
        }
    }
    // Read aloud exists only once the book is open, so the pause-on-background hook starts then
    // too.
    if (book != null) ReaderLifecycle(book.readAloud)

    Column(Modifier.fillMaxSize()) {
        val search = book?.search?.state?.collectAsState()?.value
        // While find is open, the find bar replaces the top bar whether or not the chrome is
        // visible.
        if (book != null && search?.open == true) {
            FindBar(
                query = search.query,
                count = search.matches.size,
                current = search.current,
                status = search.status,
                enabled = true,
                tags = "reader_find",
                onQuery = book.search::setQuery,
                onSubmit = book.search::submit,
                onPrevious = book.search::previous,
                onNext = book.search::next,
                onClose = book.search::close,
                pattern = search.pattern,
                onPattern = { SearchPattern.remember(prefs, it); book.search.setPattern(it) },
            )
        } else if (chromeVisible) {
            // Without an open book the top bar offers only back, title and text size.
            ReaderTopBar(doc?.title.orEmpty(), onBack, viewModel) {
                if (book != null) {
                    ContentsButton { sheet = "contents" }
                    PdfSearchButton(onClick = { book.search.open() })
                    ReadAloudButton { book.readAloud.start() }
                    ReadingLookButton { sheet = "look" }
                    IconButton(onClick = { sheet = "bookmark" }, modifier = Modifier.testTag("reader_bookmark_add")) { BookmarkThisPositionIcon() }
                    IconButton(onClick = { sheet = "bookmarks" }, modifier = Modifier.testTag("reader_bookmarks")) { BookmarksIcon() }
                }
            }
        }
        // Receives the opening in every state, so it can show its own progress or failure before
        // the book opens.
        ReadiumReader(
            opening = opening,
            nightMode = isSystemInDarkTheme(),
            fontSize = fontSize,
            look = look,
            chromeVisible = chromeVisible,
            onToggleChrome = onToggleChrome,
            highlights = highlights,
            onHighlight = viewModel::addLocatorHighlight,
            onRemoveHighlight = viewModel::removeHighlight,
            onRenameHighlight = viewModel::renameHighlight,
            modifier = Modifier.weight(1f),
        )
    }

    // Every sheet below needs the open book, so none of them shows before it opens.
    if (book == null) return
    when (sheet) {
        "contents" -> ContentsSheet(book, onDismiss = { sheet = null })
        "look" -> ReadingLookSheet(look, onChange = { look = it; it.save(prefs) }, readAloud = book.readAloud, onDismiss = { sheet = null })
        "bookmark" -> BookmarkDialog(
            defaultLabel = remember { book.bookmarkLabel() },
            onSave = { label, note ->
                book.locator?.let { viewModel.addBookmark(JSONObject().put("readium", it.toJSON()).toString(), label, note) }
                sheet = null
            },
            onDismiss = { sheet = null },
        )
        "bookmarks" -> BookmarksSheet(
            viewModel,
            where = { row -> bookmarkWhere(book, row) },
            onGo = { row -> book.goToBookmark(row.positionJson) },
            onDismiss = { sheet = null },
        )
    }
}

/** A bookmark's place in the book: chapter and percent. */
private fun bookmarkWhere(book: ReadiumBook, row: BookmarkEntity): String {
    // Any malformed JSON, a missing "readium" key or an unreadable locator gives an empty string.
    val at = runCatching { JSONObject(row.positionJson).optJSONObject("readium")?.let { Locator.fromJSON(it) } }.getOrNull()
        ?: return ""
    // A negative chapter index passes no chapter title. The percentage is the book fraction times
    // 100, rounded: 0.456 gives 46.
    return HighlightWhere.book(book.chapterOf(at.href).takeIf { it >= 0 }?.let(book::chapterTitle), null, (book.fractionOf(at) * 100).roundToInt())
}

// ── Bookmarks ───────────────────────────────────────────────────────────────────────────────────

@Composable
private fun BookmarkDialog(defaultLabel: String, onSave: (String, String) -> Unit, onDismiss: () -> Unit) {
    // Starts from the default label and an empty note; the inputs are reset each time the dialog
    // is composed anew.
    var label by remember { mutableStateOf(defaultLabel) }
    var note by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("reader_bookmark_dialog"),
        title = { BookmarkThisPositionText() },
        text = {
            Column {
                // Input is cut to 200 characters; a longer paste keeps only the first 200.
                OutlinedTextField(label, { label = it.take(200) }, label = { LabelOptionalText() }, singleLine = true, modifier = Modifier.testTag("reader_bookmark_label"))
                // The note is cut the same way, to 500 characters.
                OutlinedTextField(note, { note = it.take(500) }, label = { NoteOptionalText() }, modifier = Modifier.padding(top = 8.dp).testTag("reader_bookmark_note"))
            }
        },
        confirmButton = { TextButton(onClick = { onSave(label, note) }, modifier = Modifier.testTag("reader_bookmark_save")) { SaveText() } },
        dismissButton = { TextButton(onClick = onDismiss) { CancelText() } },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BookmarksSheet(
    viewModel: DocumentReaderViewModel,
    where: (BookmarkEntity) -> String,
    onGo: (BookmarkEntity) -> Unit,
    onDismiss: () -> Unit,
) {
    // Collected from the view model, so a delete below updates the list while the sheet stays
    // open.
    val bookmarks by viewModel.bookmarks.collectAsState()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ForestGreen, modifier = Modifier.testTag("reader_bookmarks_sheet")) {
        if (bookmarks.isEmpty()) {
            Text("No bookmarks yet.", color = GoldLight, modifier = Modifier.padding(16.dp).testTag("reader_bookmarks_empty"))
        }
        LazyColumn(Modifier.padding(bottom = 24.dp)) {
            items(bookmarks, key = { it.id }) { row ->
                Row(Modifier.fillMaxWidth().padding(start = 16.dp).testTag("reader_bookmark_row"), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // An unnamed bookmark is titled by its place in the book.
                        Text(row.label.ifBlank { where(row) }, color = GoldLight, fontSize = 15.sp, modifier = Modifier.testTag("reader_bookmark_title"))
                        // Place and note joined with a separator, leaving out whichever is blank;
                        // with both blank no detail line shows.
                        val detail = listOf(where(row), row.note).filter { it.isNotBlank() }.joinToString("  ·  ")
                        if (detail.isNotEmpty()) Text(detail, color = GoldLight.copy(alpha = 0.7f), fontSize = 12.sp)
                    }
                    // Goes to the bookmark, then closes the sheet.
                    TextButton(onClick = { onGo(row); onDismiss() }, modifier = Modifier.testTag("reader_bookmark_go")) { GoTextButton() }
                    // Deletes in place and leaves the sheet open.
                    IconButton(onClick = { viewModel.deleteBookmark(row.id) }, modifier = Modifier.testTag("reader_bookmark_delete")) { DeleteBookmarkIcon() }
                }
            }
        }
    }
}

// ── PDF ─────────────────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PdfReader(
    viewModel: DocumentReaderViewModel,
    content: DocumentReaderViewModel.Content.Pdf,
    fontSize: Float,
    chromeVisible: Boolean,
    onToggleChrome: () -> Unit,
    onBack: () -> Unit,
    initialFind: String?,
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val doc by viewModel.document.collectAsState()
    val pageCount = content.pages.pageCount
    // A null stored position starts at page 0. The page is kept within 0 to pageCount - 1, and 0
    // when there are no pages: a stored 12 in a 10-page PDF opens page 10 (index 9). The pager
    // uses initialPage only when it is first created.
    val start = viewModel.initialPosition.collectAsState().value ?: 0
    val pager = rememberPagerState(initialPage = start.coerceIn(0, (pageCount - 1).coerceAtLeast(0))) { pageCount }
    val wayBack by viewModel.wayBack.collectAsState()
    // Kept as a State rather than read here, so each page reads the current list when it draws or
    // looks up a tap.
    val highlights = viewModel.highlights.collectAsState()

    // Reports each page the pager settles on to the view model.
    LaunchedEffect(pager) { snapshotFlow { pager.currentPage }.collect(PdfPageChangeCollector(viewModel::onPdfPage)) }
    // Page moves requested through the view model reach the pager through this collector; the page
    // buttons, search and read aloud call turnTo or leapTo rather than the pager.
    LaunchedEffect(pager) { viewModel.pageJumps.collect(PdfPageScroller(pager, pageCount)) }

    // One controller per content. The text source is opened through the lambda rather than here,
    // and the saved pattern is read through a lambda as well.
    val search = remember(content) {
        PdfSearchController(
            scope = scope,
            openSource = { PdfTextSources.open(content.file) },
            onJump = viewModel::turnTo,
            rememberedPattern = { SearchPattern.remembered(prefs) },
        )
    }
    // The composition's scope is cancelled on leaving, so disposal gets its own IO scope to finish
    // its work.
    DisposableEffect(search) { onDispose { search.dispose(CoroutineScope(Dispatchers.IO)) } }
    val searchState by search.state.collectAsState()
    // hasText is compared with false, so a value not yet known does not mark the search button as
    // having no text.
    val hasText by search.hasText.collectAsState()
    LaunchedEffect(search) { search.checkText(pager.currentPage) }
    var findDone by rememberSaveable(initialFind) { mutableStateOf(false) }
    LaunchedEffect(search, initialFind) {
        if (!findDone && !initialFind.isNullOrBlank()) {
            findDone = true
            search.openWith(initialFind, pager.currentPage)
        }
    }

    // Set by the read-aloud text through mark; PdfPage draws it on the page it names.
    var aloudMark by remember { mutableStateOf<PdfAloudMark?>(null) }
    // The lambdas read the pager at call time, so read aloud follows the page currently on screen.
    // It gets the application context and this screen's scope.
    val aloud = remember(content) {
        ReadAloud(
            PdfAloudText(
                doc = { content.pages.pdfium },
                pageCount = { pageCount },
                currentPage = { pager.currentPage },
                turnTo = viewModel::turnTo,
                mark = { aloudMark = it },
            ),
            context.applicationContext, prefs, scope,
        )
    }
    ReaderLifecycle(aloud)

    // Shared by all pages: a single selection tagged with its page, the no-words notice,
    // area-highlight mode, the dragged area with its page waiting for confirmation, and the id of
    // a tapped highlight.
    val selection = remember { mutableStateOf<PdfSelection?>(null) }
    val noWords = remember { mutableStateOf(false) }
    val highlightMode = remember { mutableStateOf(false) }
    val pendingRegion = remember { mutableStateOf<Pair<Rect, Int>?>(null) }
    val tappedHighlight = remember { mutableStateOf<String?>(null) }
    var sheet by remember { mutableStateOf<String?>(null) }
    var webLink by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        // While find is open, the find bar takes the place of the top bar, and the page bar below
        // is hidden.
        if (searchState.open) {
            PdfFindBar(
                state = searchState, controller = search, currentPage = { pager.currentPage },
                onPattern = if (PdfTextSources.patterns) { on -> SearchPattern.remember(prefs, on); search.setPattern(on, pager.currentPage) } else null,
            )
        } else if (chromeVisible) {
            ReaderTopBar(doc?.title.orEmpty(), onBack, viewModel) {
                ContentsButton { sheet = "contents" }
                PdfSearchButton(onClick = { search.open() }, noText = hasText == false)
                // Read aloud starts from off; while it is on, the button opens the voice choice.
                ReadAloudButton { if (aloud.state == ReadAloud.State.OFF) aloud.start() else sheet = "voice" }
                IconButton(onClick = { sheet = "bookmark" }, modifier = Modifier.testTag("reader_bookmark_add")) { BookmarkThisPositionIcon() }
                IconButton(onClick = { sheet = "bookmarks" }, modifier = Modifier.testTag("reader_bookmarks")) { BookmarksIcon() }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Swiping is off in area-highlight mode so a drag draws an area instead of turning the
            // page. One page on each side stays composed, so neighbours render before they are
            // swiped in.
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize().testTag("pdf_pager"), beyondViewportPageCount = 1, userScrollEnabled = !highlightMode.value) { index ->
                PdfPage(
                    viewModel, index, isCurrent = index == pager.currentPage, pageCount = pageCount,
                    searchState = searchState, aloudMark = aloudMark, highlights = highlights,
                    selection = selection, noWords = noWords, highlightMode = highlightMode, pendingRegion = pendingRegion,
                    tappedHighlight = tappedHighlight, onToggleChrome = onToggleChrome, onWebLink = { webLink = it },
                )
            }
            PdfWayBackButton(wayBack, onBack = viewModel::goBack, onExpire = viewModel::expireWayBack, modifier = Modifier.align(Alignment.BottomStart))
        }
        // Every action clears the selection when it is done. Copy and search join the chosen words
        // with spaces, and search keeps at most the first 100 characters. Read aloud starts at the
        // first chosen word's start on the selection's page.
        selection.value?.let { sel ->
            PdfSelectionBar(
                onHighlight = { viewModel.addPdfTextHighlight(sel); selection.value = null },
                onCopy = {
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("text", sel.chosen.joinToString(" ") { it.text }))
                    selection.value = null
                },
                onReadAloud = { aloud.startAt(PdfAloudText.Start(sel.page, sel.chosen.first().start)); selection.value = null },
                onSearch = { search.openWith(sel.chosen.joinToString(" ") { it.text }.take(100), pager.currentPage); selection.value = null },
                onClose = { selection.value = null },
            )
        }
        // Hidden while there is a selection. Choosing to highlight an area turns the notice off
        // and area mode on.
        if (noWords.value && selection.value == null) {
            PdfNoWordsBar(onHighlightArea = { noWords.value = false; highlightMode.value = true }, onClose = { noWords.value = false })
        }
        if (highlightMode.value) {
            Row(Modifier.fillMaxWidth().background(ForestGreen).padding(start = 16.dp).testTag("pdf_area_bar"), verticalAlignment = Alignment.CenterVertically) {
                Text("Drag over the area to highlight", color = GoldLight, fontSize = 14.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { highlightMode.value = false }) { ClearSelectionIcon() }
            }
        }
        ReadAloudBar(aloud, chromeVisible)
        // Shown only with the chrome visible and find closed.
        if (chromeVisible && !searchState.open) {
            // Moves by one page from the current one. PdfPageBar disables the buttons at the first
            // and last page.
            PdfPageBar(pager.currentPage, pageCount, onPrevious = { viewModel.turnTo(pager.currentPage - 1) }, onNext = { viewModel.turnTo(pager.currentPage + 1) }, onGoTo = { sheet = "goto" })
        }
    }

    // Saving stores the area's left, top, right and bottom for its page and leaves area mode.
    // Cancel keeps area mode on so another area can be dragged.
    pendingRegion.value?.let { (rect, page) ->
        AlertDialog(
            onDismissRequest = { pendingRegion.value = null },
            modifier = Modifier.testTag("pdf_area_dialog"),
            title = { HighlightThisAreaText() },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.addRegionHighlight(page, rect.left, rect.top, rect.right, rect.bottom)
                    pendingRegion.value = null; highlightMode.value = false
                }, modifier = Modifier.testTag("pdf_area_save")) { SaveTextButton() }
            },
            dismissButton = { TextButton(onClick = { pendingRegion.value = null }) { CancelTextButton() } },
        )
    }
    // The id is looked up in the current list; if the highlight is gone, the state is cleared and
    // no sheet shows.
    tappedHighlight.value?.let { id ->
        val row = highlights.value.firstOrNull { it.id == id }
        if (row == null) tappedHighlight.value = null
        else HighlightSheet(
            row = row,
            where = HighlightWhere.pdf(row.itemIndex, emptyList()),
            onName = { viewModel.renameHighlight(id, it) },
            onRemove = { viewModel.removeHighlight(id); tappedHighlight.value = null },
            onDismiss = { tappedHighlight.value = null },
        )
    }
    webLink?.let { url -> com.quamevio.bastion.library.readium.LinkQuestion(url, onDone = { webLink = null }) }
    // Go to page closes its dialog after jumping, but picking from the contents does not close
    // that sheet. Bookmarks store positionJson of the zero-based page and show it as page + 1. An
    // unreadable position shows no place, and Go does nothing.
    when (sheet) {
        "goto" -> GoToPageDialog(pageCount, pager.currentPage, onGo = { viewModel.leapTo(it); sheet = null }, onDismiss = { sheet = null })
        "contents" -> PdfContentsSheet(viewModel, pager.currentPage, onPick = { viewModel.leapTo(it) }, onDismiss = { sheet = null })
        "voice" -> ReadAloudVoiceSheet(aloud, onDismiss = { sheet = null })
        "bookmark" -> BookmarkDialog(
            defaultLabel = "Page ${pager.currentPage + 1}",
            onSave = { label, note -> viewModel.addBookmark(DocumentReaderViewModel.positionJson(pager.currentPage), label, note); sheet = null },
            onDismiss = { sheet = null },
        )
        "bookmarks" -> BookmarksSheet(
            viewModel,
            where = { row -> DocumentReaderViewModel.positionOf(row.positionJson)?.let { "Page ${it + 1}" }.orEmpty() },
            onGo = { row -> DocumentReaderViewModel.positionOf(row.positionJson)?.let(viewModel::leapTo) },
            onDismiss = { sheet = null },
        )
    }
}

/** Previous and next page around "Page n of m", which opens Go to page. */
@Composable
private fun PdfPageBar(page: Int, pageCount: Int, onPrevious: () -> Unit, onNext: () -> Unit, onGoTo: () -> Unit) {
    // Shows the page one-based: index 4 of 10 reads "Page 5 of 10". With no pages both buttons are
    // disabled.
    Row(Modifier.fillMaxWidth().background(ForestGreen).heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onPrevious, enabled = page > 0, modifier = Modifier.testTag("pdf_prev_page")) { PreviousPageIcon() }
        Text(
            "Page ${page + 1} of $pageCount", color = GoldLight, fontSize = 13.sp,
            modifier = Modifier.weight(1f).clickable(onClick = onGoTo).padding(12.dp).testTag("pdf_page_label"),
        )
        IconButton(onClick = onNext, enabled = page < pageCount - 1, modifier = Modifier.testTag("pdf_next_page")) { NextPageIcon() }
    }
}

/** The PDF's contents: its outline, else the contents printed in its first pages. */
@Composable
private fun PdfContentsSheet(viewModel: DocumentReaderViewModel, page: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    // Starts as null, and nothing is shown until the entries are computed. Outline entries without
    // a page are dropped. If none remain, the contents printed in the PDF are used, with pages
    // from found.pageOf; when there are none of either, the list is empty and the note says so.
    val entries by produceState<List<Pair<String, Pair<Int, Int>>>?>(null) {
        val outline = viewModel.pdfOutline().filter { it.page != null }
        value = if (outline.isNotEmpty()) outline.map { it.title to (it.depth to it.page!!) }
        else viewModel.pdfPrintedContents()?.let { found -> found.entries.map { it.title to (it.depth to found.pageOf(it)) } }.orEmpty()
    }
    val list = entries ?: return
    ContentsSheet(
        lines = list.map { it.first to it.second.first },
        current = list.indexOfLast { it.second.second <= page },
        onPick = { onPick(list[it].second.second) },
        onDismiss = onDismiss,
        note = if (list.isEmpty()) "This PDF has no contents." else null,
    )
}

/** One page: the rendered bitmap with its search marks, highlights, read-aloud mark and selection, under the page gestures. */
@Composable
private fun PdfPage(
    viewModel: DocumentReaderViewModel,
    index: Int,
    isCurrent: Boolean,
    pageCount: Int,
    searchState: PdfSearchState,
    aloudMark: PdfAloudMark?,
    highlights: State<List<HighlightEntity>>,
    selection: MutableState<PdfSelection?>,
    noWords: MutableState<Boolean>,
    highlightMode: MutableState<Boolean>,
    pendingRegion: MutableState<Pair<Rect, Int>?>,
    tappedHighlight: MutableState<String?>,
    onToggleChrome: () -> Unit,
    onWebLink: (String) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize().testTag("pdf_page_$index"), contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        // The space available for the page, in pixels.
        val spaceW = constraints.maxWidth
        val spaceH = constraints.maxHeight
        // The page size loads asynchronously; until it arrives the page takes the whole space.
        val pageSize by produceState<Pair<Float, Float>?>(null, index) { value = viewModel.pdfPageSize(index) }
        val (w, h) = pageSize?.let { (pw, ph) -> PdfPageFit.fit(pw.roundToInt(), ph.roundToInt(), spaceW, spaceH) }
            ?: (spaceW.toFloat() to spaceH.toFloat())
        // Zoom and pan belong to this page's composition and are lost once it leaves the pager's
        // kept range.
        val scale = remember { mutableFloatStateOf(1f) }
        val offsetX = remember { mutableFloatStateOf(0f) }
        val offsetY = remember { mutableFloatStateOf(0f) }
        val selecting = remember { mutableStateOf(false) }
        val fingerToLine = remember { mutableStateOf(Offset.Zero) }
        val bitmap = remember { mutableStateOf<Bitmap?>(null) }
        // Rendered again at the zoom the page settles at.
        val settled = scale.floatValue.let { if (it > 1.01f) it.coerceAtMost(3f) else 1f }
        // Re-renders when the width or the settled zoom changes, and a new key cancels a render
        // still running. Zoom 1.005 renders at 1, 2.4 at 2.4, and 4 at 3.
        LaunchedEffect(index, w, settled) { PdfReaderPageRenderer(w.roundToInt(), settled, viewModel, index, bitmap)() }
        // Keyed on isCurrent, so the words load again when the page becomes current or stops being
        // current.
        val words = produceState(emptyList<PdfReadingOrder.Word>(), isCurrent) { loadPageWords(isCurrent, viewModel, index) }
        val links = produceState(emptyList<com.quamevio.bastion.pdfium.PdfLink>(), index) { loadPdfLinks(viewModel, index) }
        // The corners of an area drag in pixels, drawn live as a rectangle until the drag ends.
        val dragStart = remember { mutableStateOf<Offset?>(null) }
        val dragNow = remember { mutableStateOf<Offset?>(null) }

        // graphicsLayer zooms and pans the bitmap and every overlay together. Each pointerInput is
        // keyed on highlightMode, so its gesture handling restarts when area mode changes.
        Box(
            Modifier
                .size(with(density) { w.toDp() }, with(density) { h.toDp() })
                .graphicsLayer(scaleX = scale.floatValue, scaleY = scale.floatValue, translationX = offsetX.floatValue, translationY = offsetY.floatValue)
                .pointerInput(highlightMode.value, PdfPinchZoomHandler(highlightMode, w.roundToInt(), spaceH, selecting, scale, offsetX, offsetY))
                .pointerInput(highlightMode.value, index) {
                    PdfReaderGestures(
                        highlightMode, scale, offsetX, offsetY, index, words, selection, noWords, selecting, fingerToLine,
                        viewModel, pageCount, onWebLink, onToggleChrome, highlights, tappedHighlight, links,
                    )(this)
                }
                .pointerInput(highlightMode.value, index) { PdfReaderSelectionGesture(highlightMode, index, selection, selecting, fingerToLine, words)(this) },
        ) {
            bitmap.value?.let { Image(it.asImageBitmap(), contentDescription = "Page ${index + 1}", modifier = Modifier.fillMaxSize()) }
            PdfSearchMatchOverlay(searchState, index, Modifier.matchParentSize())
            Canvas(Modifier.matchParentSize()) {
                // Highlight coordinates are fractions of the page: left 0.1 and right 0.3 on a
                // 1000 px page draw from x 100 with width 200.
                fun box(l: Float, t: Float, r: Float, b: Float, color: Color) =
                    drawRect(color, Offset(l * size.width, t * size.height), Size((r - l) * size.width, (b - t) * size.height))
                for (row in highlights.value) {
                    // Only highlights saved for this page are drawn.
                    if (row.itemIndex != index) continue
                    when (row.kind) {
                        HighlightEntity.KIND_PDF_TEXT -> pdfTextRects(row.locatorJson).forEach { box(it.left, it.top, it.right, it.bottom, HIGHLIGHT) }
                        HighlightEntity.KIND_REGION -> {
                            // An area without left or top is skipped; a missing width or height
                            // counts as 0.
                            val l = row.rectLeft ?: continue
                            val t = row.rectTop ?: continue
                            box(l, t, l + (row.rectWidth ?: 0f), t + (row.rectHeight ?: 0f), HIGHLIGHT)
                        }
                    }
                }
                // The read-aloud mark is drawn only on the page it belongs to.
                aloudMark?.takeIf { it.page == index }?.rects?.forEach { box(it.left, it.top, it.right, it.bottom, ALOUD) }
                val s = dragStart.value
                val n = dragNow.value
                // min and abs normalise the rectangle, so a drag up and to the left draws the same
                // as one down and to the right.
                if (s != null && n != null) drawRect(HIGHLIGHT, Offset(minOf(s.x, n.x), minOf(s.y, n.y)), Size(kotlin.math.abs(n.x - s.x), kotlin.math.abs(n.y - s.y)))
            }
            // Only the page holding the selection shows its handles. Grabbing a handle reshapes
            // the selection through PdfSelectionRules.grab and marks it as being dragged.
            selection.value?.takeIf { it.page == index }?.let { sel ->
                PdfSelectionLayer(
                    sel, Modifier.matchParentSize(), zoom = scale.floatValue, held = null,
                    onGrab = { _, front, grab -> selection.value = PdfSelectionRules.grab(sel, front); fingerToLine.value = grab; selecting.value = true },
                    onRelease = { selecting.value = false },
                )
            }
            // The area-drag layer sits on top, and only on the current page in area mode, so it
            // takes the drags there.
            if (highlightMode.value && isCurrent) {
                Box(Modifier.matchParentSize().testTag("pdf_area_$index").pointerInput(index, PdfDragRegionHandler(dragStart, dragNow, index, pendingRegion)))
            }
        }
    }
}

/**
 * Fill for saved highlights and for the live area drag.
 */
private val HIGHLIGHT = Color(0x66F2C84B)
/**
 * Fill for the read-aloud mark.
 */
private val ALOUD = Color(0x556FBF73)

// ── The old reader (OldReaderForTests) ──────────────────────────────────────────────────────────

@Composable
private fun OldReader(
    viewModel: DocumentReaderViewModel,
    content: DocumentReaderViewModel.Content,
    fontSize: Float,
    onBack: () -> Unit,
    initialFind: String?,
) {
    val doc by viewModel.document.collectAsState()
    val search by viewModel.textSearch.state.collectAsState()
    val highlights = viewModel.highlights.collectAsState()
    val listState = rememberLazyListState()
    // One set of match spots per content, shared by the items and the collector that reveals
    // matches.
    val spots = remember(content) { MatchSpots() }
    val textColor = if (isSystemInDarkTheme()) Color(0xFFE6E6E6) else Color(0xFF222222)
    // Items in the order of the search texts: a chapter's title, then its blocks.
    val items = remember(content) {
        (content as? DocumentReaderViewModel.Content.Epub)?.book?.chapters?.flatMap { chapter ->
            listOfNotNull(chapter.title.takeIf { it.isNotBlank() }?.let { EpubItem.ChapterHeader(it, chapter.href) }) +
                chapter.blocks.map { EpubItem.Block(it) }
        }.orEmpty()
    }
    // Matches grouped by item index, recomputed only when the match list changes.
    val found = remember(search.matches) { search.matches.groupBy { it.item } }

    // Scrolls to each non-null position the view model publishes, using the search texts to map it
    // to a list item.
    LaunchedEffect(content) { viewModel.initialPosition.filterNotNull().collect(ParagraphScrollCollector(listState, viewModel.searchTexts)) }
    LaunchedEffect(content) { viewModel.matchJumps.collect(SpotRevealCollector(listState, spots)) }
    // Saves the first visible item as the reading position each time it changes.
    LaunchedEffect(listState) { snapshotFlow { listState.firstVisibleItemIndex }.collect(TextReaderPageCollector(viewModel::savePosition)) }
    // The same one-time find as the other readers, starting from the first visible item.
    var findDone by rememberSaveable(initialFind) { mutableStateOf(false) }
    LaunchedEffect(content, initialFind) {
        if (!findDone && !initialFind.isNullOrBlank()) {
            findDone = true
            viewModel.textSearch.openWith(initialFind, listState.firstVisibleItemIndex)
        }
    }

    Column(Modifier.fillMaxSize()) {
        // With no text to search, the find bar is shown but disabled. Query and submit start from
        // the first visible item.
        if (search.open) {
            FindBar(
                query = search.query, count = search.matches.size, current = search.current,
                status = TextSearchRules.statusLine(search), enabled = !search.noText, tags = "reader_find",
                onQuery = { viewModel.textSearch.setQuery(it, listState.firstVisibleItemIndex) },
                onSubmit = { viewModel.textSearch.submit(listState.firstVisibleItemIndex) },
                onPrevious = viewModel.textSearch::previous, onNext = viewModel.textSearch::next,
                onClose = viewModel.textSearch::close,
            )
        } else {
            // This reader has no chrome toggle: the top bar shows whenever find is closed.
            ReaderTopBar(doc?.title.orEmpty(), onBack, viewModel) {
                PdfSearchButton(onClick = { viewModel.textSearch.open() })
            }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp).testTag("reader_old"), state = listState) {
            // Plain text is one item per paragraph. EPUB items come from the flattened chapters
            // and share one item renderer, built on each composition. Other content shows nothing.
            when (content) {
                is DocumentReaderViewModel.Content.PlainText -> items(content.paragraphs.size) { i ->
                    ParagraphItem(i, content.paragraphs, found, search, textColor, fontSize, spots, highlights)
                }
                is DocumentReaderViewModel.Content.Epub -> {
                    val item = EpubReaderItemContent(
                        items, fontSize, PhoenixGold, spots, textColor, onInternalLink = {},
                        imageLoader = EpubImageLoader(content.book.filePath), found = found, search = search, highlights = highlights,
                    )
                    items(items.size) { i -> item(this, i) }
                }
                else -> {}
            }
        }
    }
}
