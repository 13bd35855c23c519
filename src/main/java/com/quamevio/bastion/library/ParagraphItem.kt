/*
 * Draws one paragraph of a lazy list as styled text and reports its layout to the match spots. The
 * plain string is wrapped, its text highlights are applied, then its search matches with the
 * current match, and the result is drawn at the given size.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.database.HighlightEntity
import com.quamevio.bastion.library.textsearch.MatchSpots
import com.quamevio.bastion.library.textsearch.TextSearchMatch
import com.quamevio.bastion.library.textsearch.TextSearchState

@Composable
fun LazyItemScope.ParagraphItem(
    index: Int,
    paragraphs: List<String>,
    found: Map<Int, List<TextSearchMatch>>,
    search: TextSearchState,
    textColor: Color,
    fontSize: Float,
    spots: MatchSpots,
    highlightsDelegate: State<List<HighlightEntity>>,
) {
    val plain = paragraphs[index]
    val baseText = AnnotatedString(plain)
    // Only highlights of kind TEXT whose itemIndex equals this index are passed; found[index] is
    // null when the map holds no entry for this paragraph.
    val annotated =
        withSearch(
            withHighlights(baseText, highlightsDelegate.value.filter { it.kind == "TEXT" && it.itemIndex == index }),
            found[index],
            search.currentMatch,
        )

    Text(
        text = annotated,
        color = textColor,
        fontSize = fontSize.sp,
        lineHeight = (fontSize * 1.5f).sp,
        onTextLayout = remember(spots, index) { LayoutSpotListener(spots, index) },
    )
}
