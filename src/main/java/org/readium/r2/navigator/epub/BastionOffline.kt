/*
 * Strips active content from page HTML with a fixed series of regex passes. Script elements,
 * resource-hint links and meta refreshes are removed outright, javascript: URLs are neutralized,
 * and on* handler attributes are dropped from opening tags.
 */
package org.readium.r2.navigator.epub

/**
 * Removes scripts, inline event handlers, javascript: URLs, resource hints and
 * meta refreshes from a page.
 */
public object BastionOffline {

    public fun clean(html: String): String {
        var out = scriptBlock.replace(html, "")
        out = scriptEmpty.replace(out, "")
        out = hint.replace(out, "")
        out = refresh.replace(out, "")
        // A javascript: value is replaced with a fragment inside the same quotes:
        // href="javascript:go()" becomes href="#".
        out = jsUrl.replace(out) { "${it.groupValues[1]}=${it.groupValues[2]}#${it.groupValues[2]}" }
        out = tag.replace(out) { handler.replace(it.value, "") }
        return out
    }

    private val scriptBlock: Regex =
        Regex("<script\\b[^>]*>.*?</script\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val scriptEmpty: Regex = Regex("<script\\b[^>]*/>", RegexOption.IGNORE_CASE)
    private val handler: Regex = Regex("\\son[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", RegexOption.IGNORE_CASE)
    /**
     * A quoted attribute value is skipped as a whole, so a > inside one does not end the tag
     * early.
     */
    private val tag: Regex = Regex("<[a-zA-Z](?:[^>\"']|\"[^\"]*\"|'[^']*')*>")
    private val jsUrl: Regex = Regex("(href|src|action|xlink:href)\\s*=\\s*([\"'])\\s*javascript:(?:(?!\\2)[\\s\\S])*\\2", RegexOption.IGNORE_CASE)
    // Resource hints that make the page contact hosts on its own
    private val hint: Regex =
        Regex("<link\\b[^>]*\\brel\\s*=\\s*[\"']?\\s*(preconnect|dns-prefetch|prefetch|preload|prerender|modulepreload)[^>]*>", RegexOption.IGNORE_CASE)
    private val refresh: Regex = Regex("<meta\\b[^>]*http-equiv\\s*=\\s*[\"']?refresh[^>]*>", RegexOption.IGNORE_CASE)
}
