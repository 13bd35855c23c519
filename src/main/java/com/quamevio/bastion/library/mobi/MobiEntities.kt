package com.quamevio.bastion.library.mobi

import org.jsoup.parser.Parser

/** Decodes HTML named and numeric character references in MOBI markup. */
object MobiEntities {
    fun decode(s: String): String = if ('&' !in s) s else Parser.unescapeEntities(s, false)
}
