// Stand-in for Readium's EpubNavigatorFragment (with the members of Bastion's patched navigator:
// bastionAtStart/End, setBastionSmartSelection, setBastionOnPictureHold, TapEvent.targetElement).
// Readium renders pages in a WebView with JavaScript; this one is a plain renderer: it shows the
// current resource's text (cleaned by BastionOffline and BastionLayout) in a scrolling TextView,
// keeps the current locator and the decorations, and answers JavaScript with nothing.
package org.readium.r2.navigator.epub

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.ActionMode
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.HyperlinkNavigator
import org.readium.r2.navigator.Selection
import org.readium.r2.navigator.TargetElementData
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.navigator.toTargetElement
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.positionLists
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

class EpubNavigatorFragment internal constructor(
    val publication: Publication,
    initialLocator: Locator?,
    initialPreferences: EpubPreferences,
    private val listener: Listener?,
    private val configuration: Configuration,
) : Fragment(), DecorableNavigator {

    interface Listener : HyperlinkNavigator.Listener

    class Configuration(var selectionActionModeCallback: ActionMode.Callback? = null) {
        /**
         * This option is never read here, while Readium uses it to turn off text selection in
         * protected publications.
         */
        var disableSelectionWhenProtected: Boolean = true
    }

    private val _currentLocator = MutableStateFlow(
        placed(
            initialLocator
                ?: publication.readingOrder.firstOrNull()?.let { publication.locatorFromLink(it) }
                ?: Locator(Url("about:blank")!!, MediaType.XHTML),
        ),
    )

    /** Where the reading is. */
    val currentLocator: StateFlow<Locator> = _currentLocator.asStateFlow()

    /** The settings last submitted. */
    var preferences: EpubPreferences = initialPreferences
        private set

    private val decorations = LinkedHashMap<String, List<Decoration>>()
    private val decorationListeners = LinkedHashMap<String, MutableList<DecorableNavigator.Listener>>()
    private val inputListeners = mutableListOf<InputListener>()
    private var onPictureHold: ((Link, String) -> Boolean)? = null

    /** Whether the smart-selection classifier is wanted (see [BastionSelection]). */
    var smartSelection: Boolean = false
        private set

    private var scroll: ScrollView? = null
    private var page: TextView? = null
    private var shown: Link? = null
    private var shownDoc: Document? = null
    private var noteRefs: Set<String> = emptySet()
    private var scrolling = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val text = TextView(context).apply {
            setTextIsSelectable(true)
            customSelectionActionModeCallback = configuration.selectionActionModeCallback
        }
        val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean = tapped(e.x, e.y)
            override fun onLongPress(e: MotionEvent) {
                held(e.x, e.y)
            }
        })
        text.setOnTouchListener { _, e -> detector.onTouchEvent(e); false }
        val sv = ScrollView(context).apply {
            isFillViewport = true
            addView(text, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            setOnScrollChangeListener { _, _, y, _, _ -> scrolled(y) }
        }
        page = text
        scroll = sv
        applyPreferences()
        show(_currentLocator.value)
        return sv
    }

    override fun onDestroyView() {
        page = null
        scroll = null
        shown = null
        shownDoc = null
        super.onDestroyView()
    }

    // Navigation

    fun go(locator: Locator, animated: Boolean = false): Boolean {
        // The animated argument is ignored, so the page always jumps straight to the place,
        // whereas Readium can animate the move.
        val resource = publication.linkWithHref(locator.href) ?: return false
        val at = locator.copy(href = resource.url().removeFragment())
        val progression = at.locations.progression
            ?: at.locations.fragments.firstOrNull()?.let { fragmentProgression(resource, it) }
        _currentLocator.value = placed(at.copyWithLocations(progression = progression ?: 0.0))
        show(_currentLocator.value)
        return true
    }

    fun go(link: Link, animated: Boolean = false): Boolean =
        publication.locatorFromLink(link)?.let { go(it, animated) } ?: false

    /** The locator of the first element on screen: here, the current locator. */
    suspend fun firstVisibleElementLocator(): Locator? = _currentLocator.value

    /** No JavaScript runs in this renderer: every script answers nothing. */
    suspend fun evaluateJavascript(script: String): String? = null

    fun submitPreferences(preferences: EpubPreferences) {
        this.preferences = preferences
        applyPreferences()
    }

    // Patched-navigator members

    /** True while the page shows the top of its resource. */
    val bastionAtStart: Boolean
        get() = scroll?.takeIf { it.height > 0 }?.let { !it.canScrollVertically(-1) }
            ?: ((_currentLocator.value.locations.progression ?: 0.0) <= 0.0)

    /** True while the page shows the end of its resource. */
    val bastionAtEnd: Boolean
        get() = scroll?.takeIf { it.height > 0 }?.let { !it.canScrollVertically(1) }
            ?: ((_currentLocator.value.locations.progression ?: 0.0) >= 1.0)

    /** Turns the smart-selection classifier of the page's web views on or off. */
    fun setBastionSmartSelection(on: Boolean) {
        smartSelection = on
        fun walk(v: View?) {
            when (v) {
                is WebView -> BastionSelection.apply(v, on)
                is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        walk(view)
    }

    /** [handler] gets (page link, picture src) when a picture is long-pressed. */
    fun setBastionOnPictureHold(handler: (Link, String) -> Boolean) {
        onPictureHold = handler
    }

    // Input

    fun addInputListener(listener: InputListener) {
        inputListeners += listener
    }

    fun removeInputListener(listener: InputListener) {
        inputListeners -= listener
    }

    // Selection

    suspend fun currentSelection(): Selection? {
        val v = page ?: return null
        val a = minOf(v.selectionStart, v.selectionEnd)
        val b = maxOf(v.selectionStart, v.selectionEnd)
        if (a < 0 || b <= a) return null
        val all = v.text.toString()
        val at = _currentLocator.value
        // The selection's rect is always null here, whereas Readium gives the selection's bounding
        // box in the navigator view.
        return Selection(
            placed(
                at.copy(
                    locations = Locator.Locations(progression = a.toDouble() / all.length.coerceAtLeast(1)),
                    text = Locator.Text(
                        before = all.substring((a - CONTEXT).coerceAtLeast(0), a).takeIf { it.isNotEmpty() },
                        highlight = all.substring(a, b),
                        after = all.substring(b, (b + CONTEXT).coerceAtMost(all.length)).takeIf { it.isNotEmpty() },
                    ),
                ),
            ),
            null,
        )
    }

    fun clearSelection() {
        val v = page ?: return
        (v.text as? Spannable)?.let { android.text.Selection.removeSelection(it) }
    }

    // Decorations

    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        this.decorations[group] = decorations
        onMain { paintDecorations() }
    }

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        decorationListeners.getOrPut(group) { mutableListOf() } += listener
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {
        decorationListeners.values.forEach { it -= listener }
    }

    /** The decorations of [group] now laid on the book. */
    fun decorations(group: String): List<Decoration> = decorations[group].orEmpty()

    // Rendering

    /** Shows [locator]'s resource, scrolled to its progression. */
    private fun show(locator: Locator) {
        val v = page ?: return
        val resource = publication.linkWithHref(locator.href) ?: return
        if (shown?.url()?.isEquivalent(resource.url()) != true) render(v, resource)
        val sv = scroll ?: return
        val progression = locator.locations.progression ?: 0.0
        sv.post {
            val range = (v.height - sv.height).coerceAtLeast(0)
            scrolling = true
            sv.scrollTo(0, (progression * range).toInt())
            scrolling = false
        }
    }

    private fun render(v: TextView, resource: Link) {
        val raw = publication.bytesOf(resource.url())?.toString(Charsets.UTF_8).orEmpty()
        val doc = Jsoup.parse(BastionLayout.preLines(BastionOffline.clean(raw)))
        shown = resource
        shownDoc = doc
        noteRefs = doc.select("a").filter { "noteref" in it.attr("epub:type").split(' ') }.map { it.attr("href") }.toSet()
        val images = Html.ImageGetter { src -> picture(resource, src) }
        val text = SpannableStringBuilder(Html.fromHtml(doc.body().html(), Html.FROM_HTML_MODE_COMPACT, images, null))
        for (u in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(u)
            val end = text.getSpanEnd(u)
            text.removeSpan(u)
            text.setSpan(LinkSpan(u.url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        v.setText(text, TextView.BufferType.SPANNABLE)
        paintDecorations()
    }

    /** A picture of the book, decoded from its resource. */
    private fun picture(resource: Link, src: String): BitmapDrawable? {
        val href = Url(src)?.takeIf { it !is AbsoluteUrl }?.let { resource.url().resolve(it) } ?: return null
        val bytes = publication.bytesOf(href) ?: return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return BitmapDrawable(resources, bitmap).apply { setBounds(0, 0, bitmap.width, bitmap.height) }
    }

    private fun paintDecorations() {
        val v = page ?: return
        val text = v.text as? Spannable ?: return
        val resource = shown ?: return
        text.getSpans(0, text.length, DecorationSpan::class.java).forEach { text.removeSpan(it) }
        for ((group, marks) in decorations) {
            for (mark in marks) {
                if (!mark.locator.href.removeFragment().isEquivalent(resource.url().removeFragment())) continue
                val range = locate(text.toString(), mark.locator) ?: continue
                text.setSpan(DecorationSpan(group, mark), range.first, range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /** Where [locator]'s highlighted text stands in [text]: the occurrence nearest its progression. */
    private fun locate(text: String, locator: Locator): IntRange? {
        val highlight = locator.text.highlight?.takeIf { it.isNotBlank() } ?: return null
        val target = ((locator.locations.progression ?: 0.0) * text.length).toInt()
        var best: Int? = null
        var at = text.indexOf(highlight)
        while (at >= 0) {
            if (best == null || kotlin.math.abs(at - target) < kotlin.math.abs(best - target)) best = at
            at = text.indexOf(highlight, at + 1)
        }
        return best?.let { it until it + highlight.length }
    }

    private fun fragmentProgression(resource: Link, id: String): Double? {
        val doc = if (shown?.url()?.isEquivalent(resource.url()) == true) shownDoc
        else publication.bytesOf(resource.url())?.let { Jsoup.parse(it.toString(Charsets.UTF_8)) }
        val body = doc?.body() ?: return null
        val target = body.getElementById(id) ?: return null
        val whole = body.text().length.coerceAtLeast(1)
        var before = 0
        for (e in body.getAllElements()) {
            if (e === target) break
            before += e.ownText().length
        }
        return (before.toDouble() / whole).coerceIn(0.0, 1.0)
    }

    private fun scrolled(y: Int) {
        if (scrolling) return
        val v = page ?: return
        val sv = scroll ?: return
        val range = v.height - sv.height
        if (range <= 0) return
        val at = _currentLocator.value
        _currentLocator.value = placed(at.copy(locations = Locator.Locations(progression = (y.toDouble() / range).coerceIn(0.0, 1.0)), text = Locator.Text()))
    }

    /** [locator] with its position and total progression filled in from the publication's positions. */
    private fun placed(locator: Locator): Locator {
        val lists = publication.positionLists()
        val i = publication.readingOrder.indexOfFirst { it.url().removeFragment().isEquivalent(locator.href.removeFragment()) }
        val positions = lists.getOrNull(i) ?: return locator
        val p = locator.locations.progression ?: 0.0
        val start = positions.firstOrNull()?.locations?.totalProgression ?: return locator
        val end = lists.getOrNull(i + 1)?.firstOrNull()?.locations?.totalProgression ?: 1.0
        return locator.copyWithLocations(
            position = positions.lastOrNull { (it.locations.progression ?: 0.0) <= p + 1e-9 }?.locations?.position,
            totalProgression = start + p * (end - start),
        )
    }

    /**
     * Readium lays these settings out with CSS in a WebView. Here they map onto the TextView from
     * fixed bases of 18sp text and 16dp margins. SEPIA shows as the light theme, and
     * publisherStyles and scroll are never read, so the page always scrolls, even where Readium
     * would turn pages because scroll is off.
     */
    private fun applyPreferences() {
        val v = page ?: return
        val density = v.resources.displayMetrics.density
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f * (preferences.fontSize ?: 1.0).toFloat())
        val margin = (16 * density * (preferences.pageMargins ?: 1.0)).toInt()
        v.setPadding(margin, margin / 2, margin, margin / 2)
        v.setLineSpacing(0f, (preferences.lineHeight ?: 1.0).toFloat())
        v.typeface = preferences.fontFamily?.let { Typeface.create(it.name, Typeface.NORMAL) } ?: Typeface.DEFAULT
        val dark = preferences.theme == Theme.DARK
        v.setTextColor(if (dark) 0xFFE6E6E6.toInt() else 0xFF222222.toInt())
        scroll?.setBackgroundColor(if (dark) Color.BLACK else Color.WHITE)
    }

    // Taps

    private fun tapped(x: Float, y: Float): Boolean {
        val v = page ?: return false
        val text = v.text as? Spanned ?: return false
        val offset = v.getOffsetForPosition(x, y)
        text.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()?.let {
            it.onClick(v)
            return true
        }
        val target = text.getSpans(offset, offset, ImageSpan::class.java).firstOrNull()?.let { image -> targetOf(v, text, image) }
        val event = TapEvent(PointF(x, y), target)
        // Only taps reach the input listeners: nothing here calls onDrag or onKey, which Readium's
        // navigator sends for drags and keys.
        return inputListeners.any { it.onTap(event) }
    }

    private fun held(x: Float, y: Float) {
        val v = page ?: return
        val text = v.text as? Spanned ?: return
        val resource = shown ?: return
        val offset = v.getOffsetForPosition(x, y)
        val image = text.getSpans(offset, offset, ImageSpan::class.java).firstOrNull() ?: return
        val src = image.source?.let { Url(it) }?.let { resource.url().resolve(it) } ?: return
        onPictureHold?.invoke(resource, PUBLICATION_BASE + src)
    }

    /** The picture under a tap, as the patched navigator's JavaScript would describe it. */
    private fun targetOf(v: TextView, text: Spanned, image: ImageSpan): org.readium.r2.navigator.input.TargetElement? {
        val resource = shown ?: return null
        val src = image.source?.let { Url(it) }?.let { resource.url().resolve(it) } ?: return null
        val layout = v.layout ?: return null
        val start = text.getSpanStart(image)
        val line = layout.getLineForOffset(start)
        val left = layout.getPrimaryHorizontal(start) + v.totalPaddingLeft
        val top = layout.getLineTop(line).toFloat() + v.totalPaddingTop
        val bounds = image.drawable.bounds
        val data = TargetElementData(
            tag = "img", html = null, src = PUBLICATION_BASE + src,
            rect = RectF(left, top, left + bounds.width(), top + bounds.height()),
            accessibilityLabel = null, caption = null, cssSelector = null,
        )
        return data.toTargetElement(resource, adjustRect = { it }) { url ->
            url.toString().removePrefix(PUBLICATION_BASE).let { Url(it) }?.let { publication.linkWithHref(it) }
        }
    }

    private inner class LinkSpan(private val url: String) : ClickableSpan() {
        override fun onClick(widget: View) = follow(url)
    }

    private inner class DecorationSpan(private val group: String, private val decoration: Decoration) : ClickableSpan() {
        override fun onClick(widget: View) {
            // The rect and point are always null here, unlike Readium, which reports where the
            // decoration sits and where it was tapped.
            val event = DecorableNavigator.OnActivatedEvent(decoration, group, null, null)
            decorationListeners[group].orEmpty().any { it.onDecorationActivated(event) }
        }

        override fun updateDrawState(ds: TextPaint) {
            when (val style = decoration.style) {
                is Decoration.Style.Highlight -> ds.bgColor = style.tint and 0x66FFFFFF
                is Decoration.Style.Underline -> ds.isUnderlineText = true
            }
        }
    }

    /** Follows a link of the page: outside links go to the listener, inner ones are asked about first. */
    private fun follow(url: String) {
        val target = Url(url) ?: return
        if (target is AbsoluteUrl) {
            listener?.onExternalLinkActivated(target)
            return
        }
        val resource = shown ?: return
        val link = Link(href = resource.url().resolve(target))
        val context = if (url in noteRefs) note(link)?.let { HyperlinkNavigator.FootnoteContext(it) } else null
        if (listener?.shouldFollowInternalLink(link, context) != false) go(link)
    }

    /** The HTML of the note a footnote link points at. */
    private fun note(link: Link): String? {
        val id = link.url().fragment ?: return null
        val resource = publication.linkWithHref(link.url()) ?: return null
        val doc = publication.bytesOf(resource.url())?.let { Jsoup.parse(it.toString(Charsets.UTF_8)) } ?: return null
        return doc.getElementById(id)?.html()
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else view?.post(block)
    }

    companion object {
        private const val CONTEXT = 50

        /** Where the patched navigator serves the publication's files from. */
        private const val PUBLICATION_BASE = "https://readium/publication/"

        /** Makes navigator fragments with an empty publication, for a fragment manager restoring one without its book. */
        fun createDummyFactory(): FragmentFactory = navigatorFactory {
            EpubNavigatorFragment(Publication.empty(), null, EpubPreferences(), null, Configuration())
        }
    }
}
