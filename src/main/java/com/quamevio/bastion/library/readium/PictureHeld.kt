package com.quamevio.bastion.library.readium

import kotlin.collections.emptyList
import org.json.JSONObject
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.shared.publication.Link

/**
 * Finds the picture whose source is [src] on the current page, builds a CSS
 * selector for it (evaluated via [EpubNavigatorFragment.evaluateJavascript]),
 * and stores a locator for it under `locations.otherLocations["cssSelector"]`
 * as the book's held picture. Does nothing when the picture or its selector
 * can't be resolved.
 */
internal suspend fun pictureHeld(src: String, book: ReadiumBook, page: Link, nav: EpubNavigatorFragment) {
    // Find the element by matching currentSrc/src on the live DOM.
    val marker = "(function(src){var all=document.querySelectorAll(" +
        "'img,image');" +
        "for(var i=0;i<all.length;i++){var m=all[i];" +
        "var u=m.currentSrc||m.src||(m.href&&m.href.baseVal)||'';if(u===src)return m;}" +
        "return null;})(" + JSONObject.quote(src) + ")"
    // Build a CSS selector path for that element, stopping at an id or the root.
    val probe = "(function(el){if(!el)return null;var parts=[],n=el;while(n&&n.nodeType===1){" +
        "if(n.id){parts.unshift('#'+CSS.escape(n.id));break;}" +
        "if(n===document.documentElement){parts.unshift(n.localName);break;}" +
        "var k=1,s=n;while((s=s.previousElementSibling))k++;" +
        "parts.unshift(n.localName+':nth-child('+k+')');n=n.parentElement;}" +
        "return parts.join(' > ');})($marker)"
    // A failed evaluation ends quietly with no picture held.
    val raw = runCatching { nav.evaluateJavascript(probe) }.getOrNull()
        ?: return
    // A JavaScript null, meaning no matching picture or selector, arrives as the text "null".
    val sel = (if (raw == "null") null else raw)
        ?: return
    // The WebView hands back the expression's value JSON-string-encoded.
    val selector = runCatching {
        // Wrapping in an object lets JSONObject parse a bare JSON string; e.g. "#fig" with quotes
        // becomes #fig.
        JSONObject("{\"v\":" + sel + "}").getString("v")
    }.getOrNull() ?: return
    val base = book.publication.locatorFromLink(page) ?: return
    // Fragments and progression are cleared, so only the page and the cssSelector locate the
    // picture.
    val loc = base.copy(
        locations = base.locations.copy(
            fragments = emptyList(),
            progression = null,
            otherLocations = base.locations.otherLocations + ("cssSelector" to selector),
        ),
    )
    book.heldPicture = book.withWhere(loc, marker, mapOf("bastionPicture" to src))
}
