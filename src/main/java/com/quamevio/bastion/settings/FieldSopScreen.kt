/*
 * Renders the bundled Field SOP through the shared help screen and turns parsed help blocks into
 * Compose text. HelpBlock picks a layout for each block kind. Bullets and numbered steps go
 * through ListLine, and tables go through TableRow. All inline text passes through styled, which
 * maps each span's bold, italic and code flags onto an AnnotatedString. No state is held between
 * calls: each composable draws only what it is given.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Renders the Field SOP in-app. The document ships inside the APK as
 * `assets/help/field-sop.md` and is shown through the shared [HelpScreen] (contents, find,
 * read aloud, text size); [onOpenLink] receives the file name of a linked document.
 *
 * No enterprise flag is passed, so the SOP shows both its enterprise and its free parts.
 */
@Composable
fun FieldSopScreen(onOpenLink: (String) -> Unit = {}) {
    // The null goes in the slot the KDoc calls the enterprise flag. Leaving it out is what keeps
    // both the enterprise and the free parts of the SOP visible.
    HelpScreen(HelpDocument.FIELD_SOP_ASSET, null, "field_sop", onOpenLink)
}

@Composable
private fun HelpBlock(block: HelpDocument.Block) {
    // Levels 1 and 2 share the larger title style and 12dp top gap. Deeper levels get the smaller
    // style and 6dp, so a level-3 heading gets titleSmall with 6dp. Code blocks show their raw
    // text without styled, so no inline bold or italic is applied to them.
    when (block) {
        is HelpDocument.Block.Heading -> Text(
            styled(block.text),
            style = if (block.level <= 2) MaterialTheme.typography.titleMedium
            else MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = if (block.level <= 2) 12.dp else 6.dp),
        )

        is HelpDocument.Block.Paragraph -> Text(
            styled(block.text),
            style = MaterialTheme.typography.bodyMedium,
        )

        is HelpDocument.Block.Bullet -> ListLine("•", block.text)

        is HelpDocument.Block.Step -> ListLine("${block.number}.", block.text)

        is HelpDocument.Block.Table -> Column {
            // The header row gets the default divider. Each body row is then followed by a lighter
            // outlineVariant divider, including the last one. A table with no rows draws only the
            // header and one divider.
            TableRow(block.header, header = true)
            HorizontalDivider()
            block.rows.forEach { row ->
                TableRow(row, header = false)
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }

        // Rule is matched by equality rather than with is, since it carries no data.
        HelpDocument.Block.Rule -> HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
        )

        is HelpDocument.Block.Code -> Text(
            block.text,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
}

@Composable
private fun ListLine(marker: String, spans: List<HelpDocument.Span>) {
    // The marker sits in a fixed 24dp column and the text takes the rest by weight. Wrapped lines
    // therefore stay indented past the marker, whether it is "•" or a step label such as "3.".
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            marker,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(24.dp),
        )
        Text(
            styled(spans),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun TableRow(cells: List<List<HelpDocument.Span>>, header: Boolean) {
    // Every cell has weight 1f, so widths are split evenly within each row and not by content.
    // With three cells, each gets a third of the width after the two 12dp gaps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        cells.forEach { cell ->
            Text(
                styled(cell),
                style = MaterialTheme.typography.bodyMedium,
                color = if (header) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (header) FontWeight.Bold else null,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Attributes set to null inherit from the enclosing Text style. A span with both bold and code set
 * becomes bold monospace.
 */
private fun styled(spans: List<HelpDocument.Span>): AnnotatedString = buildAnnotatedString {
    spans.forEach { span ->
        pushStyle(
            SpanStyle(
                fontWeight = if (span.bold) FontWeight.Bold else null,
                fontStyle = if (span.italic) FontStyle.Italic else null,
                fontFamily = if (span.code) FontFamily.Monospace else null,
            ),
        )
        append(span.text)
        // Popping after each append keeps one span's style from carrying into the next span.
        pop()
    }
}
