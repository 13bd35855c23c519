/*
 * Draws one help contents entry as a full-width, tappable line of text whose size and colour
 * follow its heading level. The list passes in its scope and an index. The entry is read from the
 * shared items list, and a tap reports the entry's item through onPick.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Composes one contents entry. */
internal class HelpContentsItem(private val items: List<Any?>, private val onPick: (Int) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not an entry, so this composer suits only a
        // list made up entirely of entries.
        val entry = items[index] as HelpPage.Entry
        val title = entry.title
        val style = if (entry.level <= 2) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium
        val colour = if (entry.level <= 2) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
        // Entries deeper than level 2 are indented further and drawn smaller and dimmer.
        Text(
            title,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onPick, entry) { HelpEntryClick(onPick, entry) })
                .heightIn(min = 44.dp)
                .padding(
                    start = if (entry.level <= 2) 24.dp else 44.dp,
                    top = 10.dp, end = 24.dp, bottom = 10.dp,
                )
                .testTag("help_contents_entry"),
            style = style, color = colour,
        )
    }
}
