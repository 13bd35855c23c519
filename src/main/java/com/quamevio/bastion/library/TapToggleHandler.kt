package com.quamevio.bastion.library

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Toggles the chrome on any tap. */
internal class TapToggleHandler(private val onToggleChrome: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps listening until cancelled, so every tap toggles; the tap
        // position is ignored.
        // With no double-tap handler set, onTap fires without waiting to see if a second tap
        // follows.
        detectTapGestures(onTap = { onToggleChrome() })
    }
}
