// Stand-in for Readium's org.readium.r2.shared.util.Language: a BCP 47 language code.
package org.readium.r2.shared.util

import java.util.Locale

class Language(code: String) {
    val code: String = code.replace('_', '-')
    val locale: Locale get() = Locale.forLanguageTag(code)

    override fun equals(other: Any?): Boolean = other is Language && other.code == code
    override fun hashCode(): Int = code.hashCode()
    override fun toString(): String = code
}
