/*
 * Handles reader taps. A tap first dismisses a shown illustration; otherwise it opens a tapped
 * image that is wide enough; otherwise it toggles the surrounding chrome. Drags and keys use the
 * InputListener defaults.
 */
package com.quamevio.bastion.library.readium

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.readium.r2.navigator.input.DragEvent
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.KeyEvent
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.shared.publication.services.content.Content

internal class ReadiumInputListener(
    private val book: ReadiumBook,
    private val minPicturePx: Float,
    private val scope: CoroutineScope,
    private val onToggleChrome: () -> Unit,
) : InputListener {

    override fun onTap(event: TapEvent): Boolean {
        // A tap while an illustration is up just dismisses it.
        if (book.heldPicture != null) {
            book.heldPicture = null
            return true
        }
        val element = event.targetElement
        val image = element?.content as? Content.ImageElement
        // Images whose on-screen rect is narrower than minPicturePx fall through to the chrome
        // toggle.
        if (image != null && element.rect.width() >= minPicturePx) {
            // Opening is launched in the scope, so the tap returns and is consumed at once.
            scope.launch { book.openImage(image.embeddedLink) }
            return true
        }
        onToggleChrome()
        return true
    }

    override fun onDrag(event: DragEvent): Boolean = super.onDrag(event)

    override fun onKey(event: KeyEvent): Boolean =
        super.onKey(event)
}
