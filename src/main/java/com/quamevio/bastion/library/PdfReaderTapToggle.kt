package com.quamevio.bastion.library

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** On a plain tap, clears the active selection if there is one,
 *  otherwise toggles the reading chrome. Does nothing in highlight mode. */
internal class PdfReaderTapToggle(
    private val highlightMode: MutableState<Boolean>,
    private val onToggleChrome: () -> Unit,
    private val selection: MutableState<PdfSelection?>,
) {
    suspend operator fun invoke(scope: PointerInputScope) = with(scope) {
        // Highlight mode is read once when pointer input starts, so a later change takes effect
        // only when this block restarts.
        if (highlightMode.value) return@with
        val tapHandler = onToggleChrome
        val selectHandler = selection
        // A tap while a selection exists only clears it and never toggles the chrome.
        detectTapGestures(
            onTap = { tap ->
                if (selectHandler.value != null) { selectHandler.value = null } else { tapHandler() }
            },
        )
    }
}
