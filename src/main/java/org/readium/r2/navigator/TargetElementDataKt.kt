/*
 * Turns a TargetElementData into a TargetElement. toTargetElement builds a Locator for the
 * resource, then asks contentElement to classify the element as an image or an SVG, and finally
 * maps its rectangle through the caller's adjustRect. Elements that are neither an image nor an
 * SVG yield null, so only those two kinds become targets.
 */
@file:JvmName("TargetElementDataKt")

package org.readium.r2.navigator

import android.graphics.RectF
import org.readium.r2.navigator.input.TargetElement
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Image wins over SVG: an element with an absolute src becomes an ImageElement even when its tag
 * is svg. A relative src gives no link, so an img with src="img/a.png" yields null.
 */
private fun TargetElementData.contentElement(
    location: Locator,
    internalLinkForUrl: (AbsoluteUrl) -> Link?,
): Content.Element? {
    val attributes = buildList {
        accessibilityLabel?.takeIf { it.isNotBlank() }?.let { label ->
            add(
                Content.Attribute(
                    key = Content.AttributeKey.ACCESSIBILITY_LABEL,
                    value = label,
                ),
            )
        }
    }
    val caption = caption?.takeIf { it.isNotBlank() }
    // The caller's lookup is tried first, so a URL inside the publication maps to its own Link;
    // otherwise a bare Link to the URL is used.
    val link = src?.let { Url(it) as? AbsoluteUrl }?.let { url ->
        internalLinkForUrl(url) ?: Link(href = url)
    }

    // If a `src` attribute holds an absolute URL, it's treated as an
    // ImageElement.
    if (link != null) {
        return Content.ImageElement(
            locator = location,
            embeddedLink = link,
            caption = caption,
            attributes = attributes,
        )
    }

    // If it's an `<svg>` element, we pass on its HTML representation
    // to extract an SVG resource out of it.
    if (tag == "svg" && html != null) {
        return Content.SvgElement(
            locator = location,
            svg = html,
            caption = caption,
            attributes = attributes,
        )
    }

    // This element is not useful for us.
    return null
}

public fun TargetElementData.toTargetElement(
    resourceLink: Link,
    adjustRect: (RectF) -> RectF,
    internalLinkForUrl: (AbsoluteUrl) -> Link?,
): TargetElement? {
    // When a CSS selector is present, it is stored under the key cssSelector in otherLocations;
    // the media type falls back to XHTML.
    val location = Locator(
        href = resourceLink.url(),
        mediaType = resourceLink.mediaType ?: MediaType.XHTML,
        locations = Locator.Locations(
            otherLocations = cssSelector?.let { mapOf("cssSelector" to it) } ?: emptyMap(),
        ),
    )

    val content = contentElement(
        location = location,
        internalLinkForUrl = internalLinkForUrl,
    ) ?: return null

    return TargetElement(
        rect = adjustRect(rect),
        content = content,
    )
}
