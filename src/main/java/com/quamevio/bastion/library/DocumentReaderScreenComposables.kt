/*
 * Supplies the fixed icons and text labels for the document reader screen, each as a parameterless
 * composable that a caller places in its own layout. Navigation and reading-control icons share
 * the GoldLight tint, while the two delete icons take the theme's error color instead. The
 * functions declared on RowScope can only be called inside a Row-scoped content lambda, such as a
 * button's content slot. None hold state or take callbacks, so click handling stays with the
 * caller.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quamevio.bastion.ui.theme.GoldLight

@Composable
fun BackToLibraryIcon() {
    // The contentDescription is what accessibility services read aloud, since the icon has no
    // visible label.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to Library", tint = GoldLight)
}

@Composable
fun SmallerTextIcon() {
    Icon(Icons.Filled.TextDecrease, contentDescription = "Smaller text", tint = GoldLight)
}

@Composable
fun LargerTextIcon() {
    Icon(Icons.Filled.TextIncrease, contentDescription = "Larger text", tint = GoldLight)
}

@Composable
fun BookmarkThisPositionIcon() {
    Icon(Icons.Filled.BookmarkAdd, contentDescription = "Bookmark this position", tint = GoldLight)
}

@Composable
fun BookmarksIcon() {
    Icon(Icons.Filled.Bookmarks, contentDescription = "Bookmarks", tint = GoldLight)
}

@Composable
fun RowScope.BackToLibraryText() {
    // This label reads MaterialTheme.colorScheme.primary, so it follows the active theme rather
    // than the fixed GoldLight constant.
    Text("Back to Library", color = MaterialTheme.colorScheme.primary)
}

@Composable
fun PreviousPageIcon() {
    Icon(Icons.Filled.ChevronLeft, contentDescription = "Previous page", tint = GoldLight)
}

@Composable
fun NextPageIcon() {
    Icon(Icons.Filled.ChevronRight, contentDescription = "Next page", tint = GoldLight)
}

@Composable
fun HighlightThisAreaText() {
    // No color is set, so Text falls back to the content color provided by the surrounding
    // container.
    Text("Highlight this area")
}

@Composable
fun LabelOptionalText() {
    Text("Label (optional)")
}

@Composable
fun RowScope.SaveText() {
    Text("Save", color = MaterialTheme.colorScheme.primary)
}

@Composable
fun RowScope.CancelText() {
    Text("Cancel")
}

@Composable
fun BookmarkThisPositionText() {
    Text("Bookmark this position")
}

@Composable
fun NoteOptionalText() {
    Text("Note (optional)")
}

@Composable
fun RowScope.SaveTextButton() {
    Text("Save", color = MaterialTheme.colorScheme.primary)
}

@Composable
fun RowScope.CancelTextButton() {
    Text("Cancel")
}

@Composable
fun RowScope.GoText() {
    Text("Go", color = MaterialTheme.colorScheme.primary)
}

@Composable
fun DeleteBookmarkIcon() {
    // The tint comes from the theme's error color instead of GoldLight, as in DeleteHighlightIcon
    // below.
    Icon(Icons.Filled.Delete, contentDescription = "Delete bookmark", tint = MaterialTheme.colorScheme.error)
}

@Composable
fun RowScope.GoTextButton() {
    Text("Go", color = MaterialTheme.colorScheme.primary)
}

@Composable
fun DeleteHighlightIcon() {
    Icon(Icons.Filled.Delete, contentDescription = "Delete highlight", tint = MaterialTheme.colorScheme.error)
}
