/*
 * Renders one row of the EPUB reader's lazy list, picking the composable from the kind of item at
 * the given index. Every text row that can hold search hits builds its string with annotate and
 * then marked, which layers this index's search matches and highlights over it. It also registers
 * a LayoutSpotListener, remembered per spots and index, so its text layout reaches MatchSpots
 * under the same index. Images load asynchronously through produceState, and font sizes are
 * derived from the shared base fontSize.
 */
package com.quamevio.bastion.library

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.library.epub.EpubBlock
import com.quamevio.bastion.library.epub.EpubImageLoader
import com.quamevio.bastion.database.HighlightEntity
import com.quamevio.bastion.library.textsearch.MatchSpots
import com.quamevio.bastion.library.textsearch.TextSearchMatch
import com.quamevio.bastion.library.textsearch.TextSearchState
import com.quamevio.bastion.ui.theme.PhoenixGold

/**
 * Item content for the EPUB reader's lazy list: renders the [EpubItem] at the given index.
 * Text rows pass their layout to [MatchSpots] through a remembered onTextLayout callback.
 */
class EpubReaderItemContent(
    private val items: List<EpubItem>,
    private val fontSize: Float,
    private val accentColor: Color,
    private val spots: MatchSpots,
    private val textColor: Color,
    private val onInternalLink: (String) -> Unit,
    private val imageLoader: EpubImageLoader,
    private val found: Map<Int, List<TextSearchMatch>>,
    private val search: TextSearchState,
    private val highlights: State<List<HighlightEntity>>,
) {

    /**
     * The index must lie within items, or items[index] throws IndexOutOfBoundsException. The same
     * index is passed to marked and to LayoutSpotListener, so this row's matches, highlights and
     * reported layout all refer to one position.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Chapter titles use a plain AnnotatedString, with no annotate or link styling, at base
        // size plus 6. Headings add (7 - level) clamped to 1..6 to the base size: level 1 gives
        // +6, level 3 gives +4, level 6 gives +1, and any level of 7 or more gives +1 while 0 or
        // less gives +6. Quoted paragraphs are indented 24dp at the start.
        when (val item = items[index]) {
            is EpubItem.ChapterHeader -> Text(
                text = marked(found, search, highlights, AnnotatedString(item.title), index),
                onTextLayout = remember(spots, index) { LayoutSpotListener(spots, index) },
                fontSize = (fontSize + 6f).sp,
                fontWeight = FontWeight.Bold,
                color = accentColor,
                modifier = Modifier.padding(top = 16.dp),
            )
            is EpubItem.Block -> when (val block = item.block) {
                is EpubBlock.Heading -> Text(
                    text = marked(
                        found,
                        search,
                        highlights,
                        annotate(block.text, textColor, onInternalLink),
                        index,
                    ),
                    onTextLayout = remember(spots, index) { LayoutSpotListener(spots, index) },
                    fontSize = (fontSize + (7 - block.level).coerceIn(1, 6)).sp,
                    fontWeight = FontWeight.SemiBold,
                    color = accentColor,
                    textAlign = epubTextAlign(block.align),
                    modifier = Modifier.fillMaxWidth(),
                )
                is EpubBlock.Paragraph -> Text(
                    text = marked(
                        found,
                        search,
                        highlights,
                        annotate(block.text, textColor, onInternalLink),
                        index,
                    ),
                    onTextLayout = remember(spots, index) { LayoutSpotListener(spots, index) },
                    fontSize = fontSize.sp,
                    lineHeight = (fontSize * 1.5f).sp,
                    color = textColor,
                    textAlign = epubTextAlign(block.align),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = if (block.quote) 24.dp else 0.dp),
                )
                is EpubBlock.ListItem -> Row(verticalAlignment = Alignment.Top) {
                    // The marker reads "3." for an ordered item with index 3 and a bullet
                    // otherwise. It is drawn in PhoenixGold rather than textColor and has no
                    // onTextLayout, so only the body text reports its layout to spots.
                    Text(
                        text = if (block.ordered) "${block.index}." else "•",
                        fontSize = fontSize.sp,
                        color = PhoenixGold,
                    )
                    // There is a fixed 8dp gap between marker and body. Top alignment keeps the
                    // marker on the first line when the body wraps.
                    Spacer(modifier = Modifier.width(8.dp))
                    // The body goes through the same annotate, marked and listener path as
                    // paragraphs. Unlike paragraphs, it sets neither fillMaxWidth nor textAlign,
                    // so it only takes the width it needs.
                    Text(
                        text = marked(
                            found,
                            search,
                            highlights,
                            annotate(block.text, textColor, onInternalLink),
                            index,
                        ),
                        onTextLayout = remember(spots, index) { LayoutSpotListener(spots, index) },
                        fontSize = fontSize.sp,
                        lineHeight = (fontSize * 1.5f).sp,
                        color = textColor,
                    )
                }
                // SectionBreak is matched by equality, not type. The divider is inset 48dp on each
                // side and drawn in the accent colour at 40% alpha. It has no text, so nothing is
                // reported to spots.
                EpubBlock.SectionBreak -> HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 48.dp, vertical = 12.dp),
                    color = accentColor.copy(alpha = 0.4f),
                )
                is EpubBlock.Image -> {
                    // Loaded through the image loader; nothing is shown until the bitmap is ready.
                    val bitmap by produceState<Bitmap?>(null, block.entryName) { loadEpubBitmap(imageLoader, block) }
                    // produceState restarts and resets to null whenever entryName changes. Until a
                    // non-null bitmap is set, the row takes no space.
                    if (bitmap != null) {
                        // The alt text falls back to "Illustration" when blank. FillWidth scales
                        // the image to the full row width and keeps its aspect ratio.
                        Image(
                            bitmap = bitmap!!.asImageBitmap(),
                            contentDescription = block.alt.ifBlank { "Illustration" },
                            contentScale = ContentScale.FillWidth,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}
