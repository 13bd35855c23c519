/*
 * Shows a bundled help document as a scrolling list of blocks, with find-in-page, read-aloud, text
 * sizing, a contents sheet and in-page jumps that can be undone with Back. HelpViewModel supplies
 * the parsed page, the search state, the font size and the read-aloud word mark as state the
 * screen collects. In return, the screen gives the view model a ListViewport with the list
 * state, a MatchSpots and a scroll distance, and it reports drag gestures back. Each block is
 * rendered by HelpItem. HelpItem builds its text in three steps: styled turns spans into an
 * AnnotatedString, marked windows it to a block or a table cell, and highlighted paints search
 * hits and the spoken word as background spans.
 */
package com.quamevio.bastion.settings

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.TextUnitType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamevio.bastion.library.pdfsearch.FindBar
import com.quamevio.bastion.library.pdfsearch.CurrentFill
import com.quamevio.bastion.library.pdfsearch.MatchFill
import com.quamevio.bastion.library.readium.ReadAloud
import com.quamevio.bastion.library.readium.ReadAloudBar
import com.quamevio.bastion.library.readium.findActivity
import com.quamevio.bastion.library.textsearch.MatchSpots
import com.quamevio.bastion.library.textsearch.TextSearchMatch
import com.quamevio.bastion.library.textsearch.TextSearchRules
import kotlinx.coroutines.launch

/** Background fill for the read-aloud word. */
private val AloudFill = Color(0xFF6FBF73).copy(alpha = 0.35f)

/**
 * A bundled help document with find-in-page and read-aloud. [asset] names the document,
 * [enterprise] is handed to the view model, [tag] is the test tag of the scrolling list, and
 * [onOpenDocument] receives the file name of a linked document.
 */
@Composable
fun HelpScreen(asset: String, enterprise: Boolean?, tag: String, onOpenDocument: (String) -> Unit) {
    // The context serves two uses: the application for the view model factory, and findActivity
    // for the configuration-change check in the lifecycle observer.
    val context = LocalContext.current
    val app = context.applicationContext as Application
    // The key combines asset and enterprise, so a different document or enterprise value gets its
    // own HelpViewModel in the owner's store rather than reusing one built for other arguments.
    val viewModel: HelpViewModel = viewModel(key = "help:$asset:$enterprise") {
        HelpViewModel(app, asset, enterprise)
    }
    val page = viewModel.page
    val listState = rememberLazyListState()
    // The MatchSpots is keyed on page, so a new page starts with an empty recorder instead of
    // keeping text layouts recorded for the old blocks.
    val spots = remember(page) { MatchSpots() }
    val scope = rememberCoroutineScope()

    // Search state drives the top row, the per-block highlights, the current-match fill and
    // whether Back is consumed.
    val search by viewModel.search.state.collectAsState()
    // The contents sheet flag and the back position use rememberSaveable, so they survive rotation
    // along with the list position.
    var showContents by rememberSaveable { mutableStateOf(false) }
    // Position (item + offset) to return to after a jump; -1 when there is none.
    var backItem by rememberSaveable { mutableIntStateOf(-1) }
    // backOffset is only read when backItem is 0 or more; it holds the pixel offset into that
    // item.
    var backOffset by rememberSaveable { mutableIntStateOf(0) }
    val fontSize by viewModel.fontSize.collectAsState()
    // Text scale is relative to 18: a font size of 18 gives 1, 22 gives about 1.22, and 14 gives
    // about 0.78.
    val scale = fontSize / HelpViewModel.READER_DEFAULT_SP
    val readAloud = viewModel.readAloud
    val aloudMark by viewModel.aloudMark.collectAsState()
    // 64 dp is converted to pixels at the current density, for example 176 px at density 2.75, and
    // handed to the view model inside ListViewport.
    val scrollPx = with(LocalDensity.current) { 64.dp.toPx() }

    // Give the view model the list's geometry while this screen is shown.
    DisposableEffect(viewModel, listState) {
        // Registration is keyed on viewModel and listState, so a new list state re-registers.
        // Disposing clears the view, so the view model holds no list geometry once the screen
        // leaves.
        viewModel.view = ListViewport(listState, spots, scrollPx)
        ViewDetach(viewModel)
    }
    // Tell the view model when the user drags the list.
    LaunchedEffect(listState) {
        // This collects for as long as the effect lives. A drag start marks the page as moved by
        // hand; read-aloud clears the mark once its piece is on screen again. Fling and
        // programmatic scrolls do not change it.
        listState.interactionSource.interactions.collect(InteractionCollector(viewModel))
    }

    // Bring each search jump into view.
    LaunchedEffect(viewModel) {
        // Each emitted match scrolls with animation to its item index only, not to an offset
        // inside the item. Read-aloud is told about the jump only when it is not OFF.
        viewModel.matchJumps.collect { match ->
            listState.animateScrollToItem(match.item)
            if (readAloud.state != ReadAloud.State.OFF) readAloud.followJump()
        }
    }

    // Keep the screen on only while reading aloud.
    val view = LocalView.current
    // Only PLAYING counts as reading, so a paused reader lets the screen sleep.
    val reading = readAloud.state == ReadAloud.State.PLAYING
    DisposableEffect(view, reading) {
        // The effect restarts whenever reading changes; onDispose clears the flag first, so it
        // never stays on after playback stops or the view leaves.
        view.keepScreenOn = reading
        onDispose { view.keepScreenOn = false }
    }
    // Pause read-aloud when the screen stops or leaves, except across configuration changes
    // (rotation).
    val activity = context.findActivity()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, readAloud) {
        // Only ON_STOP pauses. A missing activity counts as not changing configuration, so it
        // pauses too.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP &&
                !(activity?.isChangingConfigurations ?: false)
            ) {
                readAloud.pause()
            }
        }
        lifecycle.addObserver(observer)
        // Leaving composition without a stop, such as navigating away, also pauses, again except
        // during a configuration change.
        onDispose {
            lifecycle.removeObserver(observer)
            if (!(activity?.isChangingConfigurations ?: false)) readAloud.pause()
        }
    }

    // In-page "#" links scroll to their item (remembering the spot for Back); other links open
    // the named document.
    fun goTo(item: Int) {
        // The current first visible item and its offset are saved before scrolling. Only one level
        // is kept, so a second jump overwrites the first saved spot.
        backItem = listState.firstVisibleItemIndex
        backOffset = listState.firstVisibleItemScrollOffset
        // The instant scroll completes before followJump runs, so read-aloud sees the new
        // position.
        scope.launch {
            listState.scrollToItem(item)
            readAloud.followJump()
        }
    }
    fun goBack() {
        // The values are copied before backItem is reset, because the coroutine runs later.
        // Setting -1 at once hides the button and disables the Back handler.
        val item = backItem
        val offset = backOffset
        backItem = -1
        scope.launch {
            listState.scrollToItem(item, offset)
            readAloud.followJump()
        }
    }
    // Ids starting with "#" resolve through page.itemFor, and a null result does nothing. Any
    // other id is trimmed to its last path segment, so "docs/setup.md" opens "setup.md", and an id
    // with no slash passes through unchanged.
    val onLink: (String) -> Unit = { id ->
        if (id.startsWith("#")) page.itemFor(id)?.let(::goTo) else onOpenDocument(id.substringAfterLast('/'))
    }
    // Back is a one-step recall of the last jump; consume it only while find isn't open.
    BackHandler(enabled = backItem >= 0 && !search.open) { goBack() }

    // Bucket matches per item so each block paints its own highlighted ranges.
    val byItem = remember(search.matches) { search.matches.groupBy { it.item } }

    // The layout has three parts: a fixed top row, the weighted content box, and the read-aloud
    // bar at the bottom.
    Column(Modifier.fillMaxSize()) {
        // One top row: the find bar while searching, otherwise the toolbar.
        if (search.open) {
            // Query changes and submits pass the first visible item index, so the search receives
            // the current scroll position. Find is disabled when the search reports noText.
            FindBar(
                query = search.query,
                count = search.matches.size,
                current = search.current,
                status = TextSearchRules.statusLine(search),
                enabled = !search.noText,
                tags = "help_search",
                onQuery = { viewModel.search.setQuery(it, listState.firstVisibleItemIndex) },
                onSubmit = { viewModel.search.submit(listState.firstVisibleItemIndex) },
                onPrevious = viewModel.search::previous,
                onNext = viewModel.search::next,
                onClose = viewModel.search::close,
            )
        } else {
            // Read aloud only starts from OFF, so tapping it while playing or paused does nothing.
            // Size buttons step the font by 2.
            HelpToolbar(
                onContents = { showContents = true },
                onSearch = { viewModel.search.open() },
                onReadAloud = { if (readAloud.state == ReadAloud.State.OFF) readAloud.start() },
                onSmaller = { viewModel.adjustFontSize(-2f) },
                onLarger = { viewModel.adjustFontSize(2f) },
            )
        }

        // weight(1f) gives the list all the height left between the top row and the read-aloud
        // bar.
        Box(Modifier.weight(1f)) {
            // Selectable for copy.
            SelectionContainer {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().testTag(tag),
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // An empty page shows one placeholder row. No page items follow it, so no
                    // index can clash with it.
                    if (page.items.isEmpty()) {
                        item { Text("(This document is missing its content.)") }
                    }
                    // The list index equals the page item index, which keys byItem, the read-aloud
                    // mark and spots.record. The current match is null when search.current is out of range,
                    // for example with no matches.
                    itemsIndexed(page.items) { index, item ->
                        HelpItem(item, scale, byItem[index], search.matches.getOrNull(search.current),
                            aloudMark?.takeIf { it.item == index }, onLink, onLayout = { spots.laidOut(index, it) })
                    }
                }
            }
            // "Back to your place": returns to the spot before the last jump.
            if (backItem >= 0) {
                // The button appears exactly while a back position is held, and it does the same
                // as the Back handler.
                ExtendedFloatingActionButton(
                    onClick = { goBack() },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
                        .testTag("help_back_to_place"),
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    text = { Text("To where you were") },
                    icon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) },
                )
            }
        }
        // Below the scrolling content: the read-aloud bar.
        ReadAloudBar(readAloud, chromeVisible = true)
    }
    // Picking an entry closes the sheet first and then jumps, so the jump also records a back
    // position.
    if (showContents) {
        HelpContentsSheet(
            page.contents,
            onDismiss = { showContents = false },
            onPick = { item -> showContents = false; goTo(item) },
        )
    }
}

/** Up-front help toolbar: Contents on the left, the tools (find, read aloud, size) on the right. */
@Composable
private fun HelpToolbar(
    onContents: () -> Unit,
    onSearch: () -> Unit,
    onReadAloud: () -> Unit,
    onSmaller: () -> Unit,
    onLarger: () -> Unit,
) {
    // One primary tint is shared by every toolbar control.
    val tint = MaterialTheme.colorScheme.primary
    Column {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp).testTag("help_toolbar"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onContents, modifier = Modifier.testTag("help_contents")) {
                Icon(Icons.AutoMirrored.Filled.List, null, tint = tint)
                Text("Contents", color = tint, modifier = Modifier.padding(start = 6.dp))
            }
            // An empty weighted box pushes the tool icons to the right edge.
            Box(Modifier.weight(1f))
            IconButton(onClick = onSearch, modifier = Modifier.testTag("help_search")) {
                Icon(Icons.Filled.Search, "Find on this page", tint = tint)
            }
            IconButton(onClick = onReadAloud, modifier = Modifier.testTag("help_read_aloud")) {
                Icon(Icons.Filled.RecordVoiceOver, "Read aloud", tint = tint)
            }
            IconButton(onClick = onSmaller, modifier = Modifier.testTag("help_smaller")) {
                Icon(Icons.Filled.TextDecrease, "Smaller text", tint = tint)
            }
            IconButton(onClick = onLarger, modifier = Modifier.testTag("help_larger")) {
                Icon(Icons.Filled.TextIncrease, "Larger text", tint = tint)
            }
        }
        // The divider separates the toolbar from the scrolling content.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/**
 * A modal bottom sheet lists the page's contents entries, and tapping one reports that entry's
 * item index through onPick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HelpContentsSheet(
    entries: List<HelpPage.Entry>,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // Swiping or tapping outside the sheet calls onDismiss, which only clears the flag without
    // jumping.
    ModalBottomSheet(onDismissRequest = onDismiss, modifier = Modifier.testTag("help_contents_sheet")) {
        Text(
            "CONTENTS",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 24.dp, bottom = 8.dp),
        )
        // Each row reads its entry by index and forwards that entry's item.
        val row = remember(entries, onPick) { HelpContentsItem(entries, onPick) }
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            items(entries.size) { index -> row(this, index) }
        }
    }
}

/**
 * Renders one block by its type, building the text through marked or highlighted and forwarding
 * onLayout for text blocks so callers can record the layout.
 */
@Composable
fun HelpItem(
    item: HelpPage.Item,
    scale: Float = 1f,
    matches: List<TextSearchMatch>? = null,
    current: TextSearchMatch? = null,
    mark: HelpPage.Mark? = null,
    onLink: ((String) -> Unit)? = null,
    onLayout: (TextLayoutResult) -> Unit = {},
    compact: Boolean = false,
) {
    // One help block. [compact] uses smaller text; [scale] multiplies the text size.
    val typography = MaterialTheme.typography
    val cs = MaterialTheme.colorScheme
    // body0 is the scaled body style shared by paragraphs, list lines and table cells.
    val body = if (compact) typography.bodySmall else typography.bodyMedium
    val body0 = body.scaled(scale)
    // Body text is dimmed only in compact mode; otherwise it uses onSurface.
    val muted = if (compact) cs.onSurfaceVariant else cs.onSurface
    val linkStyles = TextLinkStyles(SpanStyle(color = cs.primary, textDecoration = TextDecoration.Underline))
    when (item) {
        is HelpPage.Item.Heading -> {
            // Levels 1 and 2 get titleMedium and deeper levels get titleSmall, and compact uses
            // labelLarge. Scale applies to all three, because .scaled follows the whole
            // parenthesised choice.
            val style = (if (compact) typography.labelLarge else typography.run { if (item.level <= 2) titleMedium else titleSmall })
                .scaled(scale)
            Text(
                marked(linkStyles, onLink, matches, current, mark, item.text),
                style = style,
                color = cs.primary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = if (compact) 4.dp else if (item.level <= 2) 12.dp else 6.dp),
                onTextLayout = onLayout,
            )
        }
        is HelpPage.Item.Paragraph -> Text(
            marked(linkStyles, onLink, matches, current, mark, item.text),
            style = body0,
            color = muted,
            onTextLayout = onLayout,
        )
        is HelpPage.Item.Bullet -> ListLine("•", marked(linkStyles, onLink, matches, current, mark, item.text), body0, muted, onLayout)
        is HelpPage.Item.Step -> ListLine(
            "${item.number}.",
            marked(linkStyles, onLink, matches, current, mark, item.text),
            body0,
            muted,
            onLayout,
        )
        is HelpPage.Item.Row -> {
            // Cells are equal-width columns so they line up row to row; a divider follows each
            // row, stronger under a header.
            Column {
                // Cells share the row width equally through weight(1f), spaced 12 dp apart, and
                // are aligned to the top.
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Match ranges span the whole row, so slice them by each cell's range.
                    val spans = HelpPage.cellRanges(item)
                    // Each cell receives its slice of the row's text. For a range of 10..14, the
                    // offset is 10 and the length is 5, so hits are shifted into cell-local
                    // positions.
                    item.cells.forEachIndexed { col, inlines ->
                        val range = spans[col]
                        Text(
                            marked(linkStyles, onLink, matches, current, mark, inlines, range.first, range.last + 1 - range.first),
                            style = body0,
                            color = if (item.header) cs.primary else muted,
                            fontWeight = if (item.header) FontWeight.Bold else null,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // A header row gets the stronger outline colour; other rows get outlineVariant.
                HorizontalDivider(color = if (item.header) cs.outline else cs.outlineVariant)
            }
        }
        is HelpPage.Item.Code -> {
            // Monospace block on a raised surface; long lines scroll horizontally.
            val code = item.text
            // Code text is plain with no spans or links. Compact code keeps bodySmall unscaled,
            // while normal code follows the user's scale.
            val small = typography.bodySmall
            Text(
                highlighted(AnnotatedString(code), matches, current, mark, 0, code.length),
                style = (if (compact) small else small.scaled(scale))
                    .copy(fontFamily = FontFamily.Monospace),
                color = cs.primary,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cs.surfaceVariant, RoundedCornerShape(8.dp))
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp),
                onTextLayout = onLayout,
            )
        }
        // Rule carries no text, so it is matched as a single value rather than with is.
        HelpPage.Item.Rule -> HorizontalDivider(Modifier.padding(vertical = 4.dp))
    }
}

/** A bullet/number marker in a fixed-width gutter, then the item text wrapping at the text edge. */
@Composable
private fun ListLine(
    marker: String,
    inlines: AnnotatedString,
    style: TextStyle,
    color: Color,
    onLayout: (TextLayoutResult) -> Unit,
) {
    // The marker and text share one row, and the text keeps its own left edge when it wraps.
    Row(Modifier.fillMaxWidth()) {
        // The gutter is 24 dp times the font size over 14, never less than 1. At 18 sp that is
        // about 30.9 dp, and at 12 sp it stays 24 dp.
        Text(
            marker,
            // Scale the marker gutter with the text size.
            modifier = Modifier.width(24.dp * maxOf(1f, style.fontSize.value / 14f)),
            style = style,
            color = MaterialTheme.colorScheme.primary,
        )
        // weight(1f) lets the text take the remaining width, so wrapping happens at the text
        // column, not under the marker.
        Text(inlines, style = style, color = color, modifier = Modifier.weight(1f), onTextLayout = onLayout)
    }
}

/** Scale a style's point size and line height by [scale] (1 = unchanged). */
private fun TextStyle.scaled(scale: Float): TextStyle {
    // Scaling by exactly 1 returns the same style without copying. Otherwise a 14 sp size with a
    // 20 sp line height becomes 17.5 sp over 25 sp at scale 1.25, while a non-sp line height stays
    // as it is.
    if (scale == 1f) return this
    return copy(
        fontSize = fontSize * scale,
        lineHeight = if (lineHeight.type == TextUnitType.Sp) lineHeight * scale else lineHeight,
    )
}

/** Styled text → Compose AnnotatedString; a link span is clickable only when [onInternalLink] is wired. */
private fun styled(
    spans: List<HelpDocument.Span>,
    linkStyles: TextLinkStyles,
    onInternalLink: ((String) -> Unit)?,
): AnnotatedString = buildAnnotatedString {
    // Spans are appended in order, so each character's position in the result is its position in
    // the concatenated span text, the same positions search match ranges are given in.
    for (span in spans) {
        val style = SpanStyle(
            fontWeight = if (span.bold) FontWeight.Bold else null,
            fontStyle = if (span.italic) FontStyle.Italic else null,
            fontFamily = if (span.code) FontFamily.Monospace else null,
        )
        val href = span.link
        // A link becomes clickable only when it has an href and a callback is wired. Otherwise the
        // span keeps its bold, italic or code style with no link annotation.
        if (href != null && onInternalLink != null) {
            withLink(LinkAnnotation.Clickable(href, linkStyles) { onInternalLink(href) }) {
                withStyle(style) { append(span.text) }
            }
        } else {
            withStyle(style) { append(span.text) }
        }
    }
}

/** [styled], then highlights painted across [length] chars from [offset] (the text part the
 * spans represent: a whole block, or one table cell). */
private fun marked(
    linkStyles: TextLinkStyles,
    onInternalLink: ((String) -> Unit)?,
    highlights: List<TextSearchMatch>?,
    current: TextSearchMatch?,
    aloud: HelpPage.Mark?,
    spans: List<HelpDocument.Span>,
    offset: Int = 0,
    length: Int = HelpDocument.text(spans).length,
): AnnotatedString {
    // By default the highlight window covers the whole block, with offset 0 and length
    // HelpDocument.text(spans).length.
    val base = styled(spans, linkStyles, onInternalLink)
    return highlighted(base, highlights, current, aloud, offset, length)
}

/** Paint find hits and/or the read-aloud word over a block's styled text. The current match gets
 * a stronger fill; [aloud] is read-aloud's word. [offset]/[length] window a range onto the visible
 * text (a table cell, or the whole block); [base] already carries link/weight/code styles, so
 * adding background spans keeps it intact. */
private fun highlighted(
    base: AnnotatedString,
    highlights: List<TextSearchMatch>?,
    current: TextSearchMatch?,
    aloud: HelpPage.Mark?,
    offset: Int,
    length: Int,
): AnnotatedString {
    // With no hits and no spoken word, the styled text is returned untouched.
    if (highlights.isNullOrEmpty() && aloud == null) return base
    return buildAnnotatedString {
        append(base)
        fun paint(start: Int, end: Int, color: Color) {
            // Global positions are shifted by offset and clamped into the window. With offset 10
            // and length 5, a match at 8..12 paints 0..2, while one at 20..25 clamps to 5..5 and
            // paints nothing.
            val from = (start - offset).coerceIn(0, minOf(length, base.length))
            val to = (end - offset).coerceIn(from, minOf(length, base.length))
            if (to > from) addStyle(SpanStyle(background = color), from, to)
        }
        // The spoken-word fill is added first, and the search fills are added after it.
        aloud?.let { paint(it.start, it.end, AloudFill) }
        // A match gets the current fill when it equals the current match, and the ordinary match
        // fill otherwise.
        highlights?.forEach { m ->
            paint(m.start, m.end, if (m == current) CurrentFill else MatchFill)
        }
    }
}
