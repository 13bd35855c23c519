// Stand-in for Readium's navigator interfaces (decorations, hyperlinks, selection).
package org.readium.r2.navigator

import android.graphics.PointF
import android.graphics.RectF
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.AbsoluteUrl

/** A mark laid on the page at [locator], in a named group. */
data class Decoration(
    val id: String,
    val locator: Locator,
    val style: Style,
    val extras: Map<String, Any> = emptyMap(),
) {
    interface Style {
        data class Highlight(val tint: Int, val isActive: Boolean = false) : Style
        data class Underline(val tint: Int, val isActive: Boolean = false) : Style
    }
}

interface DecorableNavigator {
    /** Replaces the decorations of [group] with [decorations]. */
    suspend fun applyDecorations(decorations: List<Decoration>, group: String)

    fun addDecorationListener(group: String, listener: Listener)
    fun removeDecorationListener(listener: Listener)

    interface Listener {
        fun onDecorationActivated(event: OnActivatedEvent): Boolean
    }

    data class OnActivatedEvent(
        val decoration: Decoration,
        val group: String,
        val rect: RectF?,
        val point: PointF?,
    )
}

interface HyperlinkNavigator {

    sealed interface LinkContext

    /** A link to a footnote: [noteContent] is the note's HTML. */
    data class FootnoteContext(val noteContent: String) : LinkContext

    interface Listener {
        fun onExternalLinkActivated(url: AbsoluteUrl) {}
        fun shouldFollowInternalLink(link: Link, context: LinkContext?): Boolean = true
    }
}

/** The text selected on the page. */
data class Selection(val locator: Locator, val rect: RectF?)
