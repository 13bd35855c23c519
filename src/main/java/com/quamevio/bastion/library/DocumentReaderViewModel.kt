package com.quamevio.bastion.library

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.BookmarkEntity
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.HighlightEntity
import com.quamevio.bastion.library.epub.EpubBook
import com.quamevio.bastion.library.epub.EpubParser
import com.quamevio.bastion.library.mobi.MobiBook
import com.quamevio.bastion.library.mobi.MobiLayoutMigration
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.library.pdfsearch.SearchPattern
import com.quamevio.bastion.library.textsearch.TextSearchController
import com.quamevio.bastion.library.textsearch.TextSearchMatch
import com.quamevio.bastion.pdfium.PdfLink
import com.quamevio.bastion.pdfium.PdfOutlineItem
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The open document of the reader: what it shows ([Content]), where it was left, its bookmarks and
 * highlights, the text size, and for a PDF its rendered pages, words, links and page jumps.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class DocumentReaderViewModel(app: Application) : AndroidViewModel(app) {

    private val db = BastionDatabase.getInstance(app)
    private val documentDao = db.documentDao()
    internal val bookmarkDao = db.bookmarkDao()
    internal val highlightDao = db.highlightDao()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /** What the reader shows. */
    sealed interface Content {
        /** An EPUB, MOBI or TXT book, read through Readium (MOBI and TXT are converted on opening). */
        data class Readium(val file: File) : Content
        /** A PDF, drawn page by page. */
        class Pdf(val file: File, val pages: PdfPages) : Content
        /** The old reader's book: an EPUB or MOBI laid out as blocks. */
        data class Epub(val book: EpubBook) : Content
        /** The old reader's plain text: one paragraph an item. */
        data class PlainText(val paragraphs: List<String>) : Content
        data class Failed(val message: String) : Content
    }

    private val _document = MutableStateFlow<DocumentEntity?>(null)
    val document: StateFlow<DocumentEntity?> = _document.asStateFlow()

    internal val _content = MutableStateFlow<Content?>(null)
    val content: StateFlow<Content?> = _content.asStateFlow()

    /** The saved place: the PDF page, or the old reader's item. */
    internal val _initialPosition = MutableStateFlow<Int?>(null)
    val initialPosition: StateFlow<Int?> = _initialPosition.asStateFlow()

    /** The old reader's item texts, for its search. */
    internal var searchTexts: List<String> = emptyList()

    internal val matchJumpEvents = Channel<TextSearchMatch>(Channel.CONFLATED)

    /** Find-in-book matches the old reader scrolls to. */
    val matchJumps: Flow<TextSearchMatch> = matchJumpEvents.receiveAsFlow()

    val textSearch = TextSearchController(
        scope = viewModelScope,
        texts = { searchTexts },
        onJump = { match -> viewModelScope.launch { DocumentReaderViewModelTextSearchJump(this@DocumentReaderViewModel, match)() } },
        rememberedPattern = { SearchPattern.remembered(prefs) },
    )

    @Suppress("UNCHECKED_CAST")
    val bookmarks: StateFlow<List<BookmarkEntity>> =
        (_document.transformLatest<DocumentEntity?, Any?> { DocumentReaderViewModelBookmarkFlatMap(this@DocumentReaderViewModel)(this, it) }
            as Flow<List<BookmarkEntity>>).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    @Suppress("UNCHECKED_CAST")
    val highlights: StateFlow<List<HighlightEntity>> =
        (_document.transformLatest<DocumentEntity?, Any?> { DocumentReaderViewModelHighlightFlatMap(this@DocumentReaderViewModel)(this, it) }
            as Flow<List<HighlightEntity>>).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _fontSize = MutableStateFlow(prefs.getFloat(KEY_FONT_SIZE, DEFAULT_SP).coerceIn(MIN_SP, MAX_SP))
    val fontSize: StateFlow<Float> = _fontSize.asStateFlow()

    /** Changes the text size by [delta], kept between 14 and 48 and saved. */
    fun adjustFontSize(delta: Float) {
        val next = (_fontSize.value + delta).coerceIn(MIN_SP, MAX_SP)
        _fontSize.value = next
        prefs.edit().putFloat(KEY_FONT_SIZE, next).apply()
    }

    /** Opens [docId] once; the same document asked again keeps what is open. */
    fun load(docId: String) {
        if (_document.value?.id == docId && _content.value != null) return
        viewModelScope.launch {
            val doc = documentDao.getById(docId)
            if (doc == null) {
                _content.value = Content.Failed("This document is no longer in the Library.")
                return@launch
            }
            _document.value = doc
            documentDao.markOpened(doc.id, System.currentTimeMillis())
            if (OldReaderForTests.on) {
                DocumentReaderViewModelOpenInOldReader(doc, this@DocumentReaderViewModel, positionOf(doc.readingPositionJson))()
                return@launch
            }
            val opened = withContext(Dispatchers.IO) { DocumentReaderViewModelLoadOpened(this@DocumentReaderViewModel, doc)() }
            if (opened is Content.Pdf) _initialPosition.value = positionOf(doc.readingPositionJson)
            pageCache.evictAll()
            pdfWordCache.clear()
            _content.value = opened
        }
    }

    /**
     * What [doc] shows: with [readium], EPUB, MOBI and TXT go to Readium; without it they are laid
     * out for the old reader. A PDF is always drawn by pages.
     */
    suspend fun openContent(doc: DocumentEntity, readium: Boolean): Content = withContext(Dispatchers.IO) {
        val file = fileOf(doc) ?: return@withContext Content.Failed("The file of this document cannot be reached.")
        runCatching {
            when {
                doc.format == DocumentFormat.PDF -> Content.Pdf(file, PdfPages.open(file))
                readium -> Content.Readium(file)
                doc.format == DocumentFormat.EPUB -> Content.Epub(EpubParser.parse(file.path, true))
                doc.format == DocumentFormat.MOBI -> when (val read = MobiBook.open(file.path)) {
                    is MobiBook.Result.Formatted -> Content.Epub(read.book)
                    is MobiBook.Result.TextOnly -> Content.PlainText(paragraphsOf(read.text))
                    is MobiBook.Result.Unsupported -> Content.Failed(read.reason)
                    else -> Content.Failed("This MOBI book could not be laid out.")
                }
                else -> Content.PlainText(paragraphsOf(file.readText()))
            }
        }.getOrElse { Content.Failed("This document could not be opened.") }
    }

    /** Opens the document in the old reader at item [at]. */
    fun openInOldReader(doc: DocumentEntity, at: Int?) {
        viewModelScope.launch { DocumentReaderViewModelOpenInOldReader(doc, this@DocumentReaderViewModel, at)() }
    }

    /** Moves a MOBI book's saved places onto the block layout, and reads its place from there. */
    suspend fun adoptMobiLayout(doc: DocumentEntity, book: EpubBook) {
        val place = MobiLayoutMigration(documentDao, bookmarkDao, highlightDao).adopt(doc, book) {
            // The plain text kept beside the MOBI file at import (ImportHandler.mobiSidecar).
            runCatching { File("${doc.filePath}.txt").readText() }.getOrNull()
        }
        _initialPosition.value = place
    }

    /** The document's file: the library copy, or a copy in the cache of a linked one. */
    private fun fileOf(doc: DocumentEntity): File? {
        if (doc.storageMode != "REFERENCED") return File(doc.filePath).takeIf { it.isFile }
        val uri = doc.sourceUri ?: return null
        val ext = doc.format.extension
        val copy = File(File(getApplication<Application>().cacheDir, "reader").apply { mkdirs() }, "${doc.id}.$ext")
        return runCatching {
            getApplication<Application>().contentResolver.openInputStream(Uri.parse(uri))!!.use { input ->
                copy.outputStream().use { input.copyTo(it) }
            }
            copy
        }.getOrNull()
    }

    private fun paragraphsOf(text: String): List<String> =
        text.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }

    /** Saves where the reading is: a PDF page or an old-reader item. */
    fun savePosition(position: Int) {
        val doc = _document.value ?: return
        viewModelScope.launch { documentDao.saveReadingPosition(doc.id, positionJson(position), System.currentTimeMillis()) }
    }

    // Bookmarks and highlights

    fun addBookmark(positionJson: String, label: String, note: String) {
        val doc = _document.value ?: return
        viewModelScope.launch {
            bookmarkDao.upsert(BookmarkEntity(UUID.randomUUID().toString(), doc.id, positionJson, label.trim(), note.trim(), System.currentTimeMillis()))
        }
    }

    fun deleteBookmark(id: String) {
        viewModelScope.launch { bookmarkDao.delete(id) }
    }

    fun addTextHighlights(rows: List<HighlightEntity>) {
        viewModelScope.launch { DocumentReaderViewModelAddTextHighlights(rows, this@DocumentReaderViewModel)() }
    }

    /** Saves a Readium highlight: its locator JSON, chapter and text. */
    fun addLocatorHighlight(locatorJson: String, chapter: Int, text: String) {
        val doc = _document.value ?: return
        addTextHighlights(listOf(highlight(doc, HighlightEntity.KIND_LOCATOR, chapter, text).copy(locatorJson = locatorJson)))
    }

    /** Saves a PDF text highlight: the selected words' line boxes on [page]. */
    fun addPdfTextHighlight(selection: PdfSelection) {
        val doc = _document.value ?: return
        val rects = org.json.JSONArray(PdfSelectionRules.lines(selection.chosen).map { org.json.JSONArray(listOf(it.left, it.top, it.right, it.bottom)) })
        val text = selection.chosen.joinToString(" ") { it.text }
        addTextHighlights(listOf(highlight(doc, HighlightEntity.KIND_PDF_TEXT, selection.page, text).copy(locatorJson = JSONObject().put("rects", rects).toString())))
    }

    /** Saves an area of a PDF page (fractions of the page). */
    fun addRegionHighlight(page: Int, left: Float, top: Float, right: Float, bottom: Float) {
        val doc = _document.value ?: return
        addTextHighlights(listOf(highlight(doc, HighlightEntity.KIND_REGION, page, "").copy(
            rectLeft = left, rectTop = top, rectWidth = right - left, rectHeight = bottom - top,
        )))
    }

    private fun highlight(doc: DocumentEntity, kind: String, item: Int, text: String) = HighlightEntity(
        id = UUID.randomUUID().toString(), docId = doc.id, kind = kind, itemIndex = item,
        startChar = null, endChar = null, rectLeft = null, rectTop = null, rectWidth = null, rectHeight = null,
        snippet = text, note = "", createdAt = System.currentTimeMillis(),
    )

    fun renameHighlight(id: String, name: String) {
        viewModelScope.launch { highlightDao.rename(id, name) }
    }

    fun removeHighlight(id: String) {
        viewModelScope.launch { highlightDao.delete(id) }
    }

    // PDF

    private val pdfLock = Mutex()
    private val pageCache = DocumentReaderViewModelPageCache()
    internal val pdfWordCache = ConcurrentHashMap<Int, List<PdfReadingOrder.Word>>()
    private val pdf: Content.Pdf? get() = _content.value as? Content.Pdf

    private val _pdfPage = MutableStateFlow(0)

    /** The page the PDF is on. */
    val pdfPage: StateFlow<Int> = _pdfPage.asStateFlow()

    private val _pageJumps = MutableSharedFlow<Int>(extraBufferCapacity = 8)

    /** Pages the PDF pager is sent to. */
    val pageJumps: SharedFlow<Int> = _pageJumps.asSharedFlow()

    private val _wayBack = MutableStateFlow<Int?>(null)

    /** The page before the last jump, offered as the way back. */
    val wayBack: StateFlow<Int?> = _wayBack.asStateFlow()

    private var saving: Job? = null

    /** The pager settled on [page]: remembered, and saved once it rests. */
    fun onPdfPage(page: Int) {
        _pdfPage.value = page
        saving?.cancel()
        saving = viewModelScope.launch {
            delay(500)
            savePosition(page)
        }
    }

    /** Turns to [page] without a way back (search, read aloud). */
    fun turnTo(page: Int) = jump(page)

    /** Sends the pager to [page] from the main thread, wherever the call comes from (search runs on IO). */
    private fun jump(page: Int) {
        viewModelScope.launch { _pageJumps.emit(page) }
    }

    /** Jumps to [page] (a link, go to page), leaving the way back to the page it leaves. */
    fun leapTo(page: Int) {
        if (page == _pdfPage.value) return
        _wayBack.value = _pdfPage.value
        jump(page)
    }

    /** Goes back to the page before the last jump. */
    fun goBack() {
        val back = _wayBack.value ?: return
        _wayBack.value = null
        jump(back)
    }

    /** Drops the way back to [page] once it has been offered long enough. */
    fun expireWayBack(page: Int) {
        if (_wayBack.value == page) _wayBack.value = null
    }

    /** The page drawn [widthPx] wide, on white; null when it cannot be drawn. */
    suspend fun renderPdfPage(page: Int, widthPx: Int): Bitmap? {
        val pages = pdf?.pages ?: return null
        val key = (page.toLong() shl 32) or widthPx.toLong()
        pageCache.get(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            pdfLock.withLock {
                runCatching {
                    val (w, h) = pages.pageSize(page)
                    val bitmap = Bitmap.createBitmap(widthPx, (widthPx * h / w).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(Color.WHITE)
                    if (pages.render(page, bitmap)) bitmap else null
                }.getOrNull()
            }
        }?.also { pageCache.put(key, it) }
    }

    /** Page size in points. */
    suspend fun pdfPageSize(page: Int): Pair<Float, Float>? {
        val pages = pdf?.pages ?: return null
        return withContext(Dispatchers.IO) { pdfLock.withLock { runCatching { pages.pageSize(page) }.getOrNull() } }
    }

    /** The page's words in reading order, for selection; none without the PDFium engine. */
    suspend fun pdfWords(page: Int): List<PdfReadingOrder.Word> {
        pdfWordCache[page]?.let { return it }
        val doc = pdf?.pages?.pdfium ?: return emptyList()
        return withContext(Dispatchers.IO) { pdfLock.withLock { DocumentReaderViewModelPdfWords(doc, page, this@DocumentReaderViewModel)() } }
    }

    /** The page's links, from PDFium or else from the platform renderer (API 35). */
    suspend fun pdfLinks(page: Int): List<PdfLink> {
        val content = pdf ?: return emptyList()
        return withContext(Dispatchers.IO) {
            pdfLock.withLock {
                content.pages.pdfium?.let { runCatching { it.links(page) }.getOrDefault(emptyList()) }
                    ?: platformLinks(content.file, page)
            }
        }
    }

    private fun platformLinks(file: File, page: Int): List<PdfLink> {
        if (Build.VERSION.SDK_INT < 35) return emptyList()
        val fd = runCatching { ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) }.getOrNull() ?: return emptyList()
        return try {
            runCatching {
                PdfRenderer(fd).use { renderer ->
                    renderer.openPage(page).use { p ->
                        val w = p.width.toFloat()
                        val h = p.height.toFloat()
                        p.gotoLinks.flatMap { link ->
                            link.bounds.map { PdfLink(it.left / w, it.top / h, it.right / w, it.bottom / h, link.destination.pageNumber, null) }
                        } + p.linkContents.flatMap { link ->
                            link.bounds.map { PdfLink(it.left / w, it.top / h, it.right / w, it.bottom / h, null, link.uri.toString()) }
                        }
                    }
                }
            }.getOrDefault(emptyList())
        } finally {
            // Closed on its own, so a failure to close does not lose the links.
            runCatching { fd.close() }
        }
    }

    /** The PDF's outline, from PDFium; empty without it. */
    suspend fun pdfOutline(): List<PdfOutlineItem> {
        val doc = pdf?.pages?.pdfium ?: return emptyList()
        return withContext(Dispatchers.IO) { pdfLock.withLock { runCatching { doc.outline() }.getOrDefault(emptyList()) } }
    }

    /** The contents printed in the PDF's first pages, from PDFium's text runs; null without them. */
    suspend fun pdfPrintedContents(): PrintedContents.Found? {
        val doc = pdf?.pages?.pdfium ?: return null
        return withContext(Dispatchers.IO) {
            pdfLock.withLock { runCatching { PrintedContents.find(doc.pageCount, { doc.runs(it) }, { doc.text(it) }) }.getOrNull() }
        }
    }

    override fun onCleared() {
        (_content.value as? Content.Pdf)?.pages?.let { runCatching { it.close() } }
        pageCache.evictAll()
    }

    companion object {
        private const val KEY_FONT_SIZE = "lib_reader_font_size"
        private const val DEFAULT_SP = 18f
        private const val MIN_SP = 14f
        private const val MAX_SP = 48f

        /** A stored place as JSON: `{"position": n}`. */
        fun positionJson(position: Int): String = JSONObject().put("position", position).toString()

        /** The place in [json], or null. */
        fun positionOf(json: String?): Int? =
            json?.let { runCatching { JSONObject(it).optInt("position", -1) }.getOrNull() }?.takeIf { it >= 0 }
    }
}
