/*
 * Draws the reader's chrome in Compose: a bottom chapter bar, buttons to step chapters at the ends
 * of a scrolled page, and a contents button and sheet. Each composable reads state from
 * ReadiumBook (chapter, chapters, atEnd, atTopScrollingUp, contents, contentsNote) and sends
 * navigation back through its methods, so the UI follows book state instead of keeping its own.
 * The contents sheet is split in two: the book-bound overload turns TOC entries into title/depth
 * pairs and a highlight index, and the generic overload only renders them. All surfaces use the
 * ForestGreen and GoldLight tokens.
 */
package com.quamevio.bastion.library.readium

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight

// The slim bottom bar: previous/next chapter arrows around the chapter
// title ("title  ·  N of M") and the position line.
@Composable
fun ChapterBar(book: ReadiumBook) {
    // The chapter is a zero-based index: the label shows ch + 1, and previous is enabled only
    // above 0.
    val ch = book.chapter
    // With three chapters, last is 2, so at ch 2 the label reads "title · 3 of 3" and the next
    // arrow is disabled. An empty chapters list gives -1, which disables both arrows.
    val last = book.chapters.lastIndex

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ForestGreen)
            .navigationBarsPadding()
            .heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The enabled flag and the tint test the same condition, so a disabled arrow also draws at
        // 30% alpha.
        IconButton(
            onClick = { book.previousChapter() },
            modifier = Modifier.testTag("reader_chapter_prev"),
            enabled = ch > 0,
        ) {
            Icon(
                Icons.Filled.ChevronLeft,
                contentDescription = "Previous chapter",
                tint = if (ch > 0) GoldLight else GoldLight.copy(alpha = 0.3f),
            )
        }

        // weight(1f) gives the text column all the width between the two arrows, so the
        // single-line title is cut with an ellipsis rather than pushing the arrows off the bar.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "${book.chapterTitle(ch)}  ·  ${ch + 1} of ${last + 1}",
                color = GoldLight,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("reader_chapter_title"),
            )
            // No overflow is set, so a place line longer than one line is clipped rather than
            // ellipsized.
            Text(
                text = book.placeLine(),
                color = GoldLight.copy(alpha = 0.75f),
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier.testTag("reader_place"),
            )
        }

        // Mirrors the previous arrow: enabled only while ch < last.
        IconButton(
            onClick = { book.nextChapter() },
            modifier = Modifier.testTag("reader_chapter_next"),
            enabled = ch < last,
        ) {
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = "Next chapter",
                tint = if (ch < last) GoldLight else GoldLight.copy(alpha = 0.3f),
            )
        }
    }
}

// End-of-chapter affordance for the scrolled reader: shown only when
// scrolled to the end (ReadiumBook.atEnd) of a chapter that has a next one.
@Composable
fun NextChapterButton(book: ReadiumBook, modifier: Modifier = Modifier) {
    val ch = book.chapter
    // Composes nothing unless both conditions hold. With five chapters (lastIndex 4), the button
    // never appears in chapter 4, even at its end.
    if (!book.atEnd || ch >= book.chapters.lastIndex) return
    Button(
        onClick = { book.nextChapter() },
        modifier = modifier
            .navigationBarsPadding()
            .padding(bottom = 16.dp)
            .testTag("reader_next_chapter"),
        // Force the design tokens instead of the theme's button colors.
        colors = ButtonDefaults.buttonColors(
            containerColor = ForestGreen,
            contentColor = GoldLight,
        ),
    ) {
        Text(
            "Next: ${book.chapterTitle(ch + 1)}",
            modifier = Modifier.padding(end = 4.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The icon has no description because the Text beside it already labels the button.
        Icon(Icons.Filled.ChevronRight, contentDescription = null)
    }
}

// "Previous chapter" at the top of the scrolled reader, mirroring
// NextChapterButton: shown only when Readium reports the page at
// atTopScrollingUp and there is a previous chapter.
@Composable
fun PreviousChapterButton(book: ReadiumBook, modifier: Modifier = Modifier) {
    val ch = book.chapter
    // The guard keeps ch at 1 or more, so the ch - 1 passed to chapterTitle below never goes
    // negative.
    if (!book.atTopScrollingUp || ch <= 0) return
    // Only top padding, with no navigation-bar inset, because this button sits at the top of the
    // page.
    Button(
        onClick = { book.previousChapterFromTop() },
        modifier = modifier
            .padding(top = 16.dp)
            .testTag("reader_prev_chapter"),
        colors = ButtonDefaults.buttonColors(
            containerColor = ForestGreen,
            contentColor = GoldLight,
        ),
    ) {
        Icon(Icons.Filled.ChevronLeft, contentDescription = null)
        Text(
            "Previous: ${book.chapterTitle(ch - 1)}",
            modifier = Modifier.padding(start = 4.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Toolbar button that opens the contents sheet.
@Composable
fun ContentsButton(onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.testTag("reader_contents"),
    ) {
        Icon(
            Icons.Filled.MenuBook,
            contentDescription = "Contents",
            tint = GoldLight,
        )
    }
}

// The contents sheet for a live book: the publisher TOC labels,
// depth-indented, with the line of the current chapter highlighted.
@Composable
fun ContentsSheet(book: ReadiumBook, onDismiss: () -> Unit) {
    val ch = book.chapter
    // Highlight = the first contents line that opens in the live
    // chapter, or -1 when none does.
    val current = remember(book.contents, ch) {
        book.contents.indexOfFirst { book.chapterOf(it.link.url()) == ch }
    }
    // The lines keep the order of book.contents, so the index that onPick receives points back to
    // the same entry's link.
    ContentsSheet(
        lines = book.contents.map { it.title to it.depth },
        current = current,
        onPick = { book.goTo(book.contents[it].link) },
        onDismiss = onDismiss,
        note = book.contentsNote,
    )
}

/**
 * Renders plain (title, depth) pairs. A current of -1 or any other index outside lines highlights
 * nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentsSheet(
    lines: List<Pair<String, Int>>,
    current: Int,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
    note: String? = null,
) {
    // LazyColumn so long TOCs don't compose every row at once.
    val listState = rememberLazyListState()
    // Open with the current line 2 rows from the top (scrollToItem,
    // not animate — off-screen LazyColumn items have unknown height
    // until composed).
    LaunchedEffect(current) {
        if (current > 2) listState.scrollToItem(current - 2)
    }
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ForestGreen,
        modifier = Modifier.testTag("reader_contents_sheet"),
    ) {
        Text(
            "CONTENTS",
            color = GoldLight.copy(alpha = 0.7f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Optional note: its first sentence in bold, the rest plain.
        if (note != null) {
            Text(
                buildAnnotatedString {
                    // cut ends just after the period of the first ". ". For "Scanned copy. Labels
                    // vary", indexOf gives 12 and cut is 13, so "Scanned copy." is bold. Without
                    // ". ", the whole note is bold.
                    val cut = note.indexOf(". ").let { if (it < 0) note.length else it + 1 }
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(note.substring(0, cut)) }
                    // When cut equals the note's length, this appends an empty string.
                    append(note.substring(cut))
                },
                color = GoldLight.copy(alpha = 0.75f),
                fontSize = 12.sp,
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, bottom = 6.dp)
                    .testTag("reader_contents_note"),
            )
        }
        LazyColumn(
            modifier = Modifier.padding(bottom = 24.dp),
            state = listState,
        ) {
            // idx serves both as the highlight test and as the value passed to onPick.
            itemsIndexed(lines) { idx, line ->
                val (title, depth) = line
                // Depth sets the styling: depth 0 gets 16sp semibold, deeper lines get 14sp. The
                // start padding is 16 + 20 × min(depth, 4) dp, so depth 2 gives 56dp, and depths 4
                // and up stop at 96dp. Tapping a line calls onPick before onDismiss.
                val isCurrent = idx == current
                // Full-width tap target; picking a line also closes the sheet.
                Text(
                    text = title,
                    color = if (isCurrent) Color.White else GoldLight,
                    fontSize = if (depth == 0) 16.sp else 14.sp,
                    fontWeight = if (isCurrent || depth == 0) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(idx); onDismiss() }
                        // Indent by depth, capped at four levels.
                        .padding(start = (16 + 20 * depth.coerceAtMost(4)).dp, top = 10.dp, end = 16.dp, bottom = 10.dp)
                        .testTag("reader_contents_item"),
                )
            }
        }
    }
}
