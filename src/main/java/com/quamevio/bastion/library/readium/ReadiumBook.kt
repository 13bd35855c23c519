package com.quamevio.bastion.library.readium

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.fragment.app.FragmentFactory
import com.quamevio.bastion.database.HighlightEntity
import com.quamevio.bastion.library.HighlightWhere
import com.quamevio.bastion.library.pdfsearch.SearchPattern
import com.quamevio.bastion.library.pdfsearch.CurrentFill
import com.quamevio.bastion.library.pdfsearch.MatchFill
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.epub.pageList
import org.readium.r2.shared.util.Url

/**
 * One opened Readium book: the parsed [publication] and the reader's
 * navigation state - position, chapters, print pages, the way back after a
 * jump, search and highlight decorations, and pictures.
 */
class ReadiumBook(
    val publication: Publication,
    val positions: List<Locator>,
    /** Shared with ReadAloud and the search settings. */
    private val prefs: SharedPreferences,
    docId: String,
    /** Runs ReadAloud's worker and the reader's timers. */
    internal val scope: CoroutineScope,
    context: Context,
    val contentsNote: String? = null,
) {
    private val placeKey = "lib_readium_place_$docId"

    var navigator: EpubNavigatorFragment? by mutableStateOf(null)
        internal set

    /**
     * The engine's FragmentFactory; setting it also hands it to [ReadiumSession].
     */
    internal var fragmentFactory: FragmentFactory? = null
        set(value) {
            field = value
            ReadiumSession.factory = value
        }

    var locator: Locator? by mutableStateOf(null)
        private set

    /** True when the navigator reports the reading at its end. */
    var atEnd: Boolean by mutableStateOf(false)
        private set
    /** True when the reading is at the top of a section while moving upward. */
    var atTopScrollingUp: Boolean by mutableStateOf(false)
        private set

    val chapters = publication.readingOrder

    /** File key -> chapter index, seeded from the reading order and filled on
     * lookups; concurrent because it is read and written from several threads. */
    private val chapterByFile = ConcurrentHashMap<String, Int>(2 * chapters.size).apply {
        chapters.forEachIndexed { index, link -> putIfAbsent(fileKey(link.url()), index) }
    }
    val contents: List<ContentsLine> = mutableListOf<ContentsLine>().also {
        addContents(it, publication.tableOfContents, 0)
    }
    /** The page list, keeping only entries with a usable page label (as title). */
    private val pageList = publication.pageList.mapNotNull { link ->
        HighlightWhere.pageLabel(link.title)?.let { link.copy(title = it) }
    }

    /** The print-page label at the top of the screen (EPUB page-list), else null. */
    var page: String? by mutableStateOf(null)
        private set

    /** A footnote or endnote opened in the popover: its text, else null. */
    var note: String? by mutableStateOf(null)

    var noteLink: Link? = null

    /** A zoomed image, else null. */
    var zoom: ImageBitmap? by mutableStateOf(null)

    /** Where the reading stood before the last jump, else null. */
    var returnTo: Locator? by mutableStateOf(null)

    /** Records the current place as the way back, then marks the jump. */
    internal fun leavingByLink() {
        returnTo = locator
        jumped()
    }

    /** An external link waiting to be confirmed, else null. */
    var externalLink: String? by mutableStateOf(null)

    internal var onHighlight: (place: String, chapter: Int, text: String) -> Unit = { _, _, _ -> }

    /** Chapter href -> the last locator seen in that chapter. */
    private val places = HashMap<String, Locator>()

    val readAloud = ReadAloud(ReadiumAloudText(this), context.applicationContext, prefs, scope)

    val search = ReadiumSearch(
        publication, scope, { locator }, ::show, ::markMatches,
        rememberedPattern = { SearchPattern.remembered(prefs) },
    )

    /** The place this book was last left at, read once when it opens. */
    val savedPlace: Locator? = prefs.getString(placeKey, null)
        ?.let { runCatching { Locator.fromJSON(JSONObject(it)) }.getOrNull() }

    val chapter: Int get() = locator?.let { chapterOf(it.href) }?.takeIf { it >= 0 } ?: 0
    /** The chapter an href falls in, else -1. */
    fun chapterOf(href: Url): Int {
        val key = fileKey(href)
        chapterByFile[key]?.let { return it }
        val file = href.removeFragment()
        return chapters.indexOfFirst { it.url().removeFragment().isEquivalent(file) }
            .also { chapterByFile[key] = it }
    }

    /** Chapters are matched per file: the href without its fragment, normalized. */
    private fun fileKey(url: Url): String = url.removeFragment().normalize().toString()

    private fun addContents(out: MutableList<ContentsLine>, links: List<org.readium.r2.shared.publication.Link>, depth: Int) {
        for (link in links) {
            val title = link.title?.trim().orEmpty()
            if (title.isNotEmpty()) out.add(ContentsLine(title, link, depth))
            addContents(out, link.children, if (title.isNotEmpty()) depth + 1 else depth)
        }
    }

    /** The locator where the reading last came to rest, and the page height then. */
    private var resting: Locator? = null
    private var restingPagePx = 0
    /** Page height in physical px, fed by the reader. */
    @Volatile
    internal var pageHeightPx = 0
    /** Set by a jump; cleared when the reading settles. */
    private var burstJumped = false
    private var stopCheck: Job? = null
    /** While the scrollbar is held the reading does not settle. */
    internal var scrollbarUp = false
        set(value) {
            field = value
            if (!value) restartRest()
        }

    /** Called by the reader on every new locator. */
    internal fun onLocator(l: Locator) {
        val prevSection = locator
        if (resting == null) {
            resting = l
            restingPagePx = pageHeightPx
        }
        // Within one section, progression tells the direction; moving up it
        // asks the navigator whether the top has been reached.
        val prevProg = prevSection?.locations?.progression ?: 0.0
        val prog = l.locations.progression ?: 0.0
        atTopScrollingUp = if (prevSection != null && chapterOf(prevSection.href) == chapterOf(l.href)) {
            when {
                prog < prevProg -> navigator?.bastionAtStart == true
                prog > prevProg -> false
                else -> atTopScrollingUp
            }
        } else false
        locator = l
        restartRest()
        restartStopCheck()
        val chapter = chapterOf(l.href)
        if (chapter >= 0) places[chapters[chapter].href.toString()] = l
        atEnd = navigator?.bastionAtEnd == true
        prefs.edit().putString(placeKey, l.toJSON().toString()).apply()
    }

    /** Re-reads the end and top flags from the navigator. */
    internal fun recheckEnd() {
        atEnd = navigator?.bastionAtEnd == true
        if (atTopScrollingUp && navigator?.bastionAtStart != true) atTopScrollingUp = false
    }

    /** Goes to a bookmark whose JSON holds the locator under `readium`;
     * false when none can be read. */
    fun goToBookmark(bookmarkJson: String): Boolean {
        val locator = runCatching {
            JSONObject(bookmarkJson).optJSONObject("readium")?.let { Locator.fromJSON(it) }
        }.getOrNull() ?: return false
        leavingByLink()
        navigator?.go(locator, animated = false)
        return true
    }

    /** A bookmark's label: chapter title and page, else percent. */
    fun bookmarkLabel(): String {
        val title = chapterTitle(chapter)
        val where = page?.let { "Page $it" } ?: "${(fraction * 100).roundToInt()}%"
        return title + "" + where
    }

    /** Goes back to [returnTo], if any, and clears it. */
    fun goBackFromLink() {
        val back = returnTo ?: return
        returnTo = null
        jumped()
        navigator?.go(back, animated = false)
    }

    /**
     * Offers the way back once the scrolling stops: from the resting place,
     * within the same section, more than three screens of scrolled text away,
     * and not after a jump or while read aloud is following the text.
     */
    private suspend fun offerWayBack() {
        val rest = resting
        val now = locator
        val moved = !burstJumped && (readAloud.state != ReadAloud.State.PLAYING || !readAloud.following)
        if (!moved || rest == null || now == null) return
        if (returnTo != null || chapterOf(rest.href) != chapterOf(now.href)) return
        val prog = now.locations.progression ?: 0.0
        val restProg = rest.locations.progression ?: 0.0
        val fraction = abs(prog - restProg)
        val scrollHeight = runCatching {
            navigator?.evaluateJavascript("document.scrollingElement.scrollHeight*(window.devicePixelRatio||1)")
                ?.trim(*charArrayOf())?.toDoubleOrNull()
        }.getOrNull() ?: 0.0
        // The page height at rest, else the current one.
        val pagePx = restingPagePx.takeIf { it > 0 } ?: pageHeightPx
        if (fraction * scrollHeight / pagePx.coerceAtLeast(1) > LONG_SCROLL_SCREENS) {
            returnTo = rest
        }
    }

    private var burstEnd: Job? = null
    private fun restartRest() {
        burstEnd?.cancel()
        burstEnd = scope.launch {
            delay(REST_MS)
            settle()
        }
    }
    /** Checks for a way back once no new locator has come for a while. */
    private fun restartStopCheck() {
        stopCheck?.cancel()
        stopCheck = scope.launch {
            delay(STOP_MS)
            offerWayBack()
        }
    }
    private fun settle() {
        if (scrollbarUp) return
        resting = locator
        restingPagePx = pageHeightPx
        burstJumped = false
    }

    internal fun prepare() {
        chapterStarts
    }

    /**
     * A chapter's title: the contents entry for the same file, else the
     * link's own title, else "Part n".
     */
    fun chapterTitle(index: Int): String {
        val link = chapters.getOrNull(index) ?: return ""
        val file = link.url().removeFragment()
        return contents.firstOrNull { it.link.url().removeFragment().isEquivalent(file) }?.title
            ?: link.title?.takeIf { it.isNotBlank() }
            ?: "Part ${index + 1}"
    }

    fun goTo(link: Link) {
        leavingByLink()
        navigator?.go(link, animated = false)
    }

    /** Goes to a chapter, at the place last seen there if any. */
    fun goToChapter(index: Int) {
        val link = chapters.getOrNull(index) ?: return
        val target = places[link.href.toString()]
            ?: publication.locatorFromLink(link)
            ?: return
        jumped()
        navigator?.go(target, animated = false)
    }

    fun nextChapter() {
        goToChapter(chapter + 1)
    }

    fun previousChapter() {
        goToChapter(chapter - 1)
    }

    /** Goes to the previous chapter, at the place last seen there, else its end. */
    fun previousChapterFromTop() {
        val link = chapters.getOrNull(chapter - 1) ?: return
        val target = places[link.href.toString()]
            ?: publication.locatorFromLink(link)?.copyWithLocations(progression = 1.0)
            ?: return
        jumped()
        navigator?.go(target, animated = false)
    }

    /** The place line: the print page, else location and percent. */
    fun placeLine(): String {
        page?.let { return "Page $it" }
        val at = locator ?: return ""
        val percent = (fraction * 100).roundToInt()
        val position = at.locations.position
        if (position != null && positions.isNotEmpty()) {
            val current = String.format("", position)
            val total = String.format("", positions.size)
            return "Location " + current + "" + total + "" + percent + "%"
        }
        return "$percent%"
    }

    /** Each chapter's book-wide start, from the positions list; a chapter
     * without positions is spaced evenly. */
    private val chapterStarts: List<Double> by lazy {
        val starts = DoubleArray(chapters.size) { Double.NaN }
        for (p in positions) {
            val ci = chapterOf(p.href)
            if (ci in chapters.indices && starts[ci].isNaN()) {
                starts[ci] = p.locations.totalProgression ?: Double.NaN
            }
        }
        chapters.indices.map { starts[it].takeUnless { n -> n.isNaN() } ?: (it.toDouble() / chapters.size) }
    }
    /** Book-wide position 0..1 of the current locator. */
    val fraction: Float get() = locator?.let { fractionOf(it) } ?: 0f

    fun fractionOf(l: Locator): Float {
        val ci = chapterOf(l.href)
        val starts = chapterStarts
        if (ci !in starts.indices) return (l.locations.totalProgression ?: 0.0).toFloat().coerceIn(0f, 1f)
        val start = starts[ci]
        val end = starts.getOrNull(ci + 1) ?: 1.0
        return (start + (l.locations.progression ?: 0.0) * (end - start)).toFloat().coerceIn(0f, 1f)
    }

    /** The locator at a book-wide fraction; null when there are no chapters. */
    private fun positionAt(fraction: Float): Locator? {
        if (chapters.isEmpty()) return null
        val target = fraction.coerceIn(0f, 1f).toDouble()
        val starts = chapterStarts
        val ci = starts.indexOfLast { it <= target }.coerceAtLeast(0)
        val start = starts[ci]
        val end = starts.getOrNull(ci + 1) ?: 1.0
        val prog = if (end > start) ((target - start) / (end - start)).coerceIn(0.0, 0.999) else 0.0
        return publication.locatorFromLink(chapters[ci])
            ?.copyWithLocations(progression = prog, totalProgression = target)
    }

    /** The chapter title and percent at a book-wide fraction. */
    fun describe(fraction: Float): String {
        val spot = positionAt(fraction) ?: return ""
        val chapter = chapterOf(spot.href).takeIf { it >= 0 }?.let(::chapterTitle)
        return "${chapter.orEmpty()}\n${(fraction * 100).roundToInt()}%"
    }

    fun goToFraction(fraction: Float) {
        val spot = positionAt(fraction) ?: return
        // Keep an existing way back; otherwise remember the resting place.
        if (returnTo == null) returnTo = resting ?: locator
        jumped()
        navigator?.go(spot, animated = false)
    }

    /** Marks a jump, and lets read aloud follow it. */
    private fun jumped() {
        burstJumped = true
        readAloud.followJump()
    }

    /** Returns the top of an element's first line, or of the nearest text before it. */
    private val MARK_TOP_JS = "function markTop(e){var q=e.getClientRects();if(q.length)return q[0].top;for(var n=e.previousSibling;n;n=n.previousSibling){var c=null;if(n.nodeType===3&&n.textContent.trim()){var r=document.createRange();r.selectNodeContents(n);c=r.getClientRects();}else if(n.nodeType===1){c=n.getClientRects();}if(c&&c.length)return c[c.length-1].top;}var p=e.parentElement;return p?p.getBoundingClientRect().top:0;}"

    /**
     * Updates [page]: the last page marker of this chapter whose top is at or
     * above the screen top, else the page carried in from earlier chapters,
     * else this chapter's first page.
     */
    internal suspend fun refreshPage() {
        if (pageList.isEmpty()) return
        val nav = navigator ?: return
        val (cur, carry) = pageMarks(chapter)
        val targets = cur.mapNotNull { link ->
            val f = link.url().toString().substringAfter('#', "")
            if (f.isEmpty()) null else f to link.title!!
        }
        if (targets.isEmpty()) {
            page = carry
            return
        }
        val marks = targets.joinToString(",") { (f, label) ->
            "[" + JSONObject.quote(f) + "," + JSONObject.quote(label) + "]"
        }
        val js = "(function(p){" + MARK_TOP_JS +
            " var b=null;for(var i=0;i<p.length;i++){var e=document.getElementById(p[i][0]);if(!e)continue;if(markTop(e)<=48)b=p[i][1];else break;}return b;})([" +
            marks + "])"
        val label = runCatching { nav.evaluateJavascript(js) }.getOrNull()
            ?.takeUnless { it == "null" }?.trim(*charArrayOf())
        page = label ?: carry ?: cur.firstOrNull()?.title
    }

    /** This chapter's page markers (in reading order) and the last page label
     * of the chapters before it. */
    private fun pageMarks(
        chapter: Int,
    ): Pair<List<org.readium.r2.shared.publication.Link>, String?> {
        val cur = pageList.filter { chapterOf(it.url()) == chapter }
        val carry = pageList.lastOrNull { chapterOf(it.url()).let { ci -> ci in 0 until chapter } }?.title
        return cur to carry
    }

    /** One chapter's markers as a JS array of [fragment id, label] pairs. */
    private fun pageMarksJs(chapter: Int) =
        pageMarks(chapter).first.mapNotNull { link ->
            val f = link.url().toString().substringAfter('#', "")
            if (f.isEmpty()) null else f to link.title!!
        }.joinToString(",", prefix = "[", postfix = "]") { (f, label) ->
            "[${JSONObject.quote(f)},${JSONObject.quote(label)}]"
        }

    /**
     * A locator with its place filled in: the print page at the target (a JS
     * element expression) or at the selection, and its progression when the
     * locator has none. [extra] and the page label join its other locations.
     */
    internal suspend fun withWhere(
        at: Locator,
        target: String?,
        extra: Map<String, Any> = emptyMap(),
    ): Locator {
        val nav = navigator ?: return at
        val chapter = chapterOf(at.href)
        val js = "(function(p,t){var n=null,top=0;if(t){n=t;top=t.getBoundingClientRect().top+window.scrollY;}else{" +
            "var s=window.getSelection();if(!s||!s.rangeCount)return null;var r=s.getRangeAt(0);n=r.startContainer;top=r.getBoundingClientRect().top+window.scrollY;}" +
            "var b=null;for(var i=0;i<p.length;i++){var e=document.getElementById(p[i][0]);if(!e)continue;" +
            "if(e===n||e.contains(n)||(e.compareDocumentPosition(n)&4))b=p[i][1];else break;}" +
            "var h=document.scrollingElement.scrollHeight;" +
            "return JSON.stringify({page:b,progression:h>0?Math.min(1,Math.max(0,top/h)):null});})(" +
            pageMarksJs(chapter) + "," + (target ?: "null") + ")"
        val raw = runCatching { nav.evaluateJavascript(js) }.getOrNull()
        val result = raw?.let { runCatching { JSONObject(JSONObject("" + it + "}").getString("")) }.getOrNull() }
        val page = result?.optString("page")?.takeUnless { it.isEmpty() || it == "null" }
            ?: pageMarks(chapter).second
        val progression = at.locations.progression
            ?: result?.optDouble("progression")?.takeUnless { it.isNaN() }
        val others = at.locations.otherLocations + extra +
            (page?.let { mapOf("bastionPage" to it) } ?: emptyMap())
        return at.copy(locations = at.locations.copy(progression = progression, otherLocations = others))
    }

    /** The selection's place. */
    internal suspend fun selectionWhere(at: Locator): Locator = withWhere(at, null)

    /** A stored highlight's readable place: chapter, page and percent. */
    fun highlightWhere(row: HighlightEntity): String {
        val at = row.locatorJson?.let { runCatching { Locator.fromJSON(JSONObject(it)) }.getOrNull() }
            ?: return ""
        val chapter = chapterOf(at.href).takeIf { it >= 0 }?.let(::chapterTitle)
        return HighlightWhere.book(chapter, HighlightWhere.placeValue(row, "bastionPage"),
            (fractionOf(at) * 100).roundToInt())
    }

    /** The place of a picture held under the finger, else null. */
    var heldPicture: Locator? by mutableStateOf(null)

    /** Records the held picture's place in [heldPicture]. */
    internal fun pictureHeld(page: Link, src: String) {
        val nav = navigator ?: return
        scope.launch {
            val at = publication.locatorFromLink(page) ?: return@launch
            // The held image is the first one whose src attribute matches.
            val target = "Array.prototype.find.call(document.images,function(i){return i.getAttribute('src')===" +
                JSONObject.quote(src) + "})||null"
            if (navigator === nav) heldPicture = withWhere(at, target)
        }
    }

    /** Opens a picture by its src: the resource whose href the src ends with,
     * the longest such href winning. */
    internal fun openPicture(src: String) {
        val want = src.substringBefore('#').substringBefore('?')
        val item = (publication.resources + publication.readingOrder)
            .filter { want.endsWith(it.url().toString().substringBefore('#')) }
            .maxByOrNull { it.url().toString().length }
            ?: return
        scope.launch { openImage(item) }
    }

    /** Reads and decodes an image off the main thread into [zoom]. */
    internal suspend fun openImage(link: Link) {
        val bytes = withContext(Dispatchers.IO) {
            val resource = publication.get(link) ?: return@withContext null
            try { resource.read().getOrNull() } finally { resource.close() }
        } ?: return
        val bitmap = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } ?: return
        zoom = bitmap.asImageBitmap()
    }

    /** Shows a search match, leaving a way back if there is none yet. */
    internal fun show(match: Locator) {
        if (returnTo == null) leavingByLink() else jumped()
        navigator?.go(match, animated = false)
    }

    /** Decorates the current match and the other matches in its file, the
     * current one drawn in its own colour and active. */
    internal fun markMatches(matches: List<Locator>, current: Int) {
        val nav = navigator ?: return
        val hrefStrip = matches.getOrNull(current)?.href?.removeFragment()
        val decorations = matches.withIndex()
            .filter { (i, m) -> i == current || (hrefStrip != null && m.href.removeFragment().isEquivalent(hrefStrip)) }
            .map { (i, m) ->
                Decoration(
                    id = "match-$i", locator = m,
                    style = Decoration.Style.Highlight(
                        (if (i == current) CurrentFill else MatchFill).copy(alpha = 1f).toArgb(),
                        isActive = i == current,
                    ),
                )
            }
        scope.launch { nav.applyDecorations(decorations, SEARCH_GROUP) }
    }

    /** Decorates this book's stored locator highlights. */
    internal fun showHighlights(rows: List<HighlightEntity>) {
        val nav = navigator ?: return
        val decorations = rows.filter { it.kind == "LOCATOR" }.mapNotNull { row ->
            val locator = row.locatorJson?.let { runCatching { Locator.fromJSON(JSONObject(it)) }.getOrNull() }
                ?: return@mapNotNull null
            Decoration(
                id = row.id, locator = locator, style = Decoration.Style.Highlight(HIGHLIGHT_TINT),
            )
        }
        scope.launch { nav.applyDecorations(decorations, HIGHLIGHT_GROUP) }
    }

    /** Opens a highlight: jumps to its stored locator. */
    fun goToHighlight(row: HighlightEntity): Boolean {
        val at = row.locatorJson?.let { runCatching { Locator.fromJSON(JSONObject(it)) }.getOrNull() }
            ?: return false
        leavingByLink()
        navigator?.go(at, animated = false)
        return true
    }

    companion object {
        const val SEARCH_GROUP = "bastion-search"
        private const val HIGHLIGHT_TINT = -866229
        const val HIGHLIGHT_GROUP = "bastion-highlights"

        // The way back is offered 500 ms after the scrolling stops, when more
        // than three screens were scrolled within one section.
        private const val STOP_MS = 500L
        /** How long the reading must be still before it counts as resting. */
        private const val REST_MS = 1500L
        private const val LONG_SCROLL_SCREENS = 3.0
    }
}
