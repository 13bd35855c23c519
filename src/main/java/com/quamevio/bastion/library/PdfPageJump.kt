package com.quamevio.bastion.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight
import com.quamevio.bastion.ui.TypingDialogProperties
import kotlinx.coroutines.delay

/**
 * Finding your place in a large PDF: a "Go to page" dialog and a one-step
 * "way back" to where you were before a jump.
 *
 * "Page N" means the Nth PDF PAGE, not the number printed on it.
 */

/**
 * Go to page. The typed number counts PDF pages in the PDF's own order;
 * a number outside 1..pageCount is refused with an explanation.
 */
@Composable
internal fun GoToPageDialog(
    pageCount: Int,
    current: Int,
    onGo: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    var typed by remember { mutableStateOf("") }
    var refused by remember { mutableStateOf(false) }
    // The page field takes focus when the dialog opens, so the user can type
    // the page number right away.
    val pageFocus = remember { FocusRequester() }
    // The request is wrapped so that a focus request that throws, for example before the field is
    // attached, cannot crash the dialog. It runs once each time the dialog enters composition.
    LaunchedEffect(Unit) { runCatching { pageFocus.requestFocus() } }
    // Jumps to the typed page, or marks the entry as refused when it is not a valid page.
    fun go() {
        // A null result means the entry is not a page of this PDF, and the dialog then stays open
        // showing the refusal.
        val page = PdfPageRules.parse(typed, pageCount)
        if (page == null) refused = true else onGo(page)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = TypingDialogProperties,
        modifier = Modifier.testTag("pdf_goto_dialog"),
        title = { Text("Point me there") },
        text = {
            Column {
                // Edits keep only digits, capped at 6, so the field always holds a plain digit
                // string. Any edit also clears the refusal. current is zero-based, so current 0
                // with 40 pages labels "now 1 of 40".
                OutlinedTextField(
                    value = typed,
                    onValueChange = { v ->
                        typed = v.filter { it.isDigit() }.take(6)
                        refused = false
                    },
                    modifier = Modifier
                        .focusRequester(pageFocus)
                        .testTag("pdf_goto_field"),
                    singleLine = true,
                    label = { Text("Page (now ${current + 1} of $pageCount)") },
                    placeholder = { Text("1–$pageCount") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Go
                    ),
                    keyboardActions = KeyboardActions(onGo = { go() }),
                    isError = refused
                )
                if (refused) {
                    // An empty entry is refused too, and the message then reads "There is no page
                    // —".
                    val shown = typed.ifBlank { "—" }
                    Text(
                        "There is no page $shown: this PDF has pages 1 to $pageCount.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .testTag("pdf_goto_refused")
                    )
                }
                Text(
                    "Pages are counted in the PDF's own order; they can differ " +
                        "from the numbers printed on them.",
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { go() },
                modifier = Modifier.testTag("pdf_goto_go")
            ) { Text("Point me there") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("pdf_goto_cancel")
            ) { Text("Cancel") }
        }
    )
}

/**
 * The "way back" button: a one-step jump back to the page the user was on
 * before a jump. Nothing is shown when there is no page to go back to.
 */
@Composable
internal fun PdfWayBackButton(
    back: Int?,
    onBack: () -> Unit,
    /** Called with the back page once the button has been shown for 30 seconds. */
    onExpire: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning here, before the effect, means no timer runs while there is no page to go back to.
    if (back == null) return
    // The button expires after a while; it must not linger and invite a stale jump.
    LaunchedEffect(back) {
        // The effect is keyed on back, so a new back page restarts the full 30 seconds. Leaving
        // composition cancels the timer without expiring.
        delay(30_000)
        // This passes the back page this timer was started for, not whatever back is later.
        onExpire(back)
    }
    // back is zero-based, so back 4 reads "Back to page 5".
    Button(
        onClick = onBack,
        modifier = modifier.padding(start = 16.dp, bottom = 16.dp)
            .testTag("pdf_way_back"),
        colors = ButtonDefaults.buttonColors(
            containerColor = ForestGreen,
            contentColor = GoldLight
        )
    ) { Text("‹ Back to page ${back + 1}") }
}
