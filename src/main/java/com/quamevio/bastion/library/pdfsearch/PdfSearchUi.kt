/*
 * Compose UI for searching inside a book: a toolbar button that opens search, a find bar, and an
 * overlay that paints match rectangles over a rendered page. PdfFindBar connects a PdfSearchState
 * and PdfSearchController to the generic FindBar, which is stateless: it shows only the values
 * passed in and reports edits, navigation and closing through callbacks, so the caller must feed
 * updated state back. PdfSearchMatchOverlay reads the same state, draws only the matches on its
 * own page, and marks the current match with a stronger fill and an outline.
 */
package com.quamevio.bastion.library.pdfsearch

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight

/** Translucent match tints; the current match gets a stronger fill and an edge. */
val MatchFill = Color(0x553D8BFF)
val CurrentFill = Color(0x66FF7A00)
/**
 * Same colour as CurrentFill but fully opaque, so the 2 dp outline stands out over the translucent
 * fill of the current match.
 */
private val CurrentEdge = Color(0xFFFF7A00)

/**
 * When noText is true, the button swaps its test tag and description and dims the icon to 40%
 * alpha, but it stays clickable and still calls onClick.
 */
@Composable
fun PdfSearchButton(onClick: () -> Unit, noText: Boolean = false) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.testTag(
            if (noText) "reader_search_no_text" else "reader_search",
        ),
    ) {
        Icon(
            Icons.Filled.Search,
            contentDescription = if (noText) "Search in this book (no searchable text)"
                else "Search in this book",
            tint = GoldLight.copy(alpha = if (noText) 0.4f else 1f),
        )
    }
}

/**
 * currentPage is a lambda read only when the user types or submits, so the controller gets the
 * page shown at that moment rather than the one at composition. The field is disabled when the
 * state has no text, and passing a null onPattern hides the pattern toggle.
 */
@Composable
fun PdfFindBar(
    state: PdfSearchState,
    controller: PdfSearchController,
    currentPage: () -> Int,
    onPattern: ((Boolean) -> Unit)?,
) = FindBar(
    query = state.query,
    count = state.matches.size,
    current = state.current,
    status = PdfSearchRules.statusLine(state),
    enabled = !state.noText,
    tags = "pdf_search",
    onQuery = { controller.setQuery(it, currentPage()) },
    onSubmit = { controller.submit(currentPage()) },
    onPrevious = controller::previous,
    onNext = controller::next,
    onClose = controller::close,
    pattern = state.pattern,
    onPattern = onPattern,
)

/**
 * Shared find bar; [tags] prefixes the test tags of its parts.
 */
@Composable
fun FindBar(
    query: String,
    count: Int,
    current: Int,
    status: String?,
    enabled: Boolean,
    tags: String,
    onQuery: (String) -> Unit,
    onSubmit: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
    pattern: Boolean = false,
    onPattern: ((Boolean) -> Unit)? = null,
) {
    // remember keeps one FocusRequester across recompositions; a fresh one each time would no
    // longer be attached to the field.
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Keyed on Unit, this runs once when the bar enters composition, so focus is requested only on
    // first show, and only if the query is empty and the field is enabled; a bar shown with a
    // query already present does not raise the keyboard.
    LaunchedEffect(Unit) { if (query.isEmpty() && enabled) focus.requestFocus() }

    // Back closes the bar
    BackHandler { onClose() }

    Column(
        Modifier
            .fillMaxWidth()
            .background(ForestGreen),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field shows only the query it is given, so each edit appears only after the
            // caller passes the updated query back.
            OutlinedTextField(
                value = query,
                onValueChange = onQuery,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus)
                    .testTag("${tags}_field"),
                enabled = enabled,
                placeholder = {
                    Text(
                        if (pattern) "Find a pattern" else "Find in book",
                        color = GoldLight.copy(alpha = 0.6f),
                    )
                },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = !pattern,
                    imeAction = ImeAction.Search,
                ),
                keyboardActions = KeyboardActions(onSearch = {
                    // Submit, then hide the keyboard
                    onSubmit()
                    keyboard?.hide()
                }),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = GoldLight,
                    unfocusedTextColor = GoldLight,
                    cursorColor = GoldLight,
                    focusedBorderColor = GoldLight,
                    unfocusedBorderColor = GoldLight.copy(alpha = 0.5f),
                ),
            )
            // countLabel may return null; the empty string keeps the label in the row with no
            // text.
            Text(
                text = PdfSearchRules.countLabel(current, count) ?: "",
                modifier = Modifier
                    .padding(horizontal = 6.dp)
                    .testTag("${tags}_count"),
                color = GoldLight,
                fontSize = 13.sp,
                maxLines = 1,
            )
            if (onPattern != null) {
                // Toggles pattern search; off by default, so search stays a
                // plain substring.
                IconButton(
                    onClick = { onPattern(!pattern) },
                    modifier = Modifier
                        .testTag("${tags}_pattern")
                        .semantics {
                            // The visible label is only ".*", so screen readers get a name and an
                            // On or Off state from these semantics.
                            contentDescription = "Search by pattern"
                            stateDescription = if (pattern) "On" else "Off"
                        },
                    enabled = enabled,
                ) {
                    // When on, the label is drawn as gold on a rounded gold background with green
                    // text; when off it is plain gold text, dimmed to 0.4 alpha if the bar is
                    // disabled.
                    Text(
                        ".*",
                        modifier = Modifier
                            .background(
                                if (pattern) GoldLight else Color.Transparent,
                                RoundedCornerShape(6.dp),
                            )
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = if (pattern) ForestGreen
                        else GoldLight.copy(alpha = if (enabled) 0.8f else 0.4f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            // Hides the keyboard and clears focus from the field before moving to the previous
            // match; both arrows are enabled only when count is above zero.
            IconButton(
                onClick = { leaveField(keyboard, focusManager); onPrevious() },
                modifier = Modifier.testTag("${tags}_prev"),
                enabled = count > 0,
            ) {
                previousMatchIcon()
            }
            IconButton(
                onClick = { leaveField(keyboard, focusManager); onNext() },
                modifier = Modifier.testTag("${tags}_next"),
                enabled = count > 0,
            ) {
                nextMatchIcon()
            }
            // Close has no enabled condition, so it works even when the field is disabled or there
            // are no matches.
            IconButton(
                onClick = onClose,
                modifier = Modifier.testTag("${tags}_close"),
            ) {
                closeSearchIcon()
            }
        }
        // The status line is drawn only when a status is given, so the bar is one row high
        // otherwise.
        if (status != null) {
            Text(
                status,
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, bottom = 6.dp)
                    .testTag("${tags}_status"),
                color = GoldLight,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Hides the keyboard, then clears focus; keyboard can be null when no controller is available, and
 * then only focus is cleared.
 */
private fun leaveField(
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
) {
    keyboard?.hide()
    focusManager.clearFocus()
}

@Composable
fun PdfSearchMatchOverlay(
    state: PdfSearchState,
    page: Int,
    modifier: Modifier,
) {
    // Emits nothing when the bar is closed or there are no matches at all.
    if (!state.open || state.matches.isEmpty()) return
    // Compared by reference below, so only the exact current match instance is highlighted, not
    // another match equal in value.
    val current = state.currentMatch
    // Keeps this page's matches; if there are none it returns before creating the Canvas, so such
    // pages get no overlay node and no test tag.
    val matches = state.matches
        .filter { it.page == page }
        .takeIf { it.isNotEmpty() } ?: return
    // The tag includes the page number, so each page's overlay can be found on its own.
    Canvas(modifier.testTag("pdf_search_overlay_$page")) {
        matches.forEach { match ->
            val focused = match === current
            match.rects.forEach { rect ->
                // Rects are normalized to the page; scale them to the canvas
                val topLeft = Offset(rect.left * size.width, rect.top * size.height)
                // Example: a rect with left 0.1, top 0.5 and width 0.25 on an 800 by 1000 px
                // canvas gets top-left (80, 500) and a width of 200 px.
                val rectSize = Size(rect.width * size.width, rect.height * size.height)
                drawRect(
                    color = if (focused) CurrentFill else MatchFill,
                    topLeft = topLeft,
                    size = rectSize,
                )
                // The outline is drawn after the fill so it lies on top; 2 dp is converted to
                // pixels for the current density.
                if (focused) {
                    drawRect(
                        color = CurrentEdge,
                        topLeft = topLeft,
                        size = rectSize,
                        style = Stroke(width = 2.dp.toPx()),
                    )
                }
            }
        }
    }
}
