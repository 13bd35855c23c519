/*
 * Normalizes and displays category names. key lowercases a name and collapses each run of
 * underscores and whitespace into one space, so sameCategory and matchesQuery compare spellings by
 * that key. title splits several variants into words, keeps those with the first variant's word
 * count, and lets shownWord pick each position's display form. groupLabel feeds title with
 * spellings ranked by mostUsedFirst, and shownCategories lets FolderSpellings see every path
 * before it asks for titles. The py-prefixed helpers mimic Python string tests on code points.
 */
package com.quamevio.bastion.database

object CategoryNames {
    const val NEEDS_LETTER_OR_DIGIT = "A category name needs at least one letter or number"

    fun key(name: String): String {
        val builder = StringBuilder(name.lowercase().length)
        // Only the first separator of a run appends a space, so "a__ \tb" becomes "a b".
        var pendingSeparator = false
        for (character in name.lowercase()) {
            if (isSeparator(character)) {
                if (!pendingSeparator) builder.append(' ')
                pendingSeparator = true
            } else {
                builder.append(character)
                pendingSeparator = false
            }
        }
        return builder.toString().trim(*charArrayOf())
    }

    fun sameCategory(left: String, right: String): Boolean = key(left) == key(right)

    fun words(name: String): List<String> {
        val words = mutableListOf<String>()
        val current = StringBuilder()
        // Leading or trailing underscores never make empty words because an empty buffer is not
        // added, so "_my  docs_" gives ["my", "docs"].
        for (character in name.pyStrip()) {
            if (isSeparator(character)) {
                if (current.isNotEmpty()) words += current.toString()
                current.clear()
            } else {
                current.append(character)
            }
        }
        if (current.isNotEmpty()) words += current.toString()
        return words
    }

    /**
     * True for an empty name, and for names made only of separators or punctuation such as "_-_".
     */
    fun isBlank(name: String): Boolean =
        name.codePoints().noneMatch { it.pyIsAlnum() }

    fun title(variants: List<String>): String {
        val forms = variants
            .map(::words)
            .filter(List<String>::isNotEmpty)
        // With no variant holding a word, this falls back to the first variant stripped, or "" for
        // an empty list.
        if (forms.isEmpty()) return variants.firstOrNull()?.pyStrip().orEmpty()
        val wordCount = forms[0].size
        // Variants with another word count are ignored, so ["my docs", "My Docs", "mydocs"] keeps
        // the first two and titles two positions.
        val candidates = forms.filter { it.size == wordCount }
        return List(wordCount) { index ->
            shownWord(candidates.map { it[index] }, index == 0)
        }.joinToString(" ")
    }

    fun title(name: String): String = title(listOf(name))

    fun groupLabel(spellings: List<String>): String {
        val ranked = mostUsedFirst(spellings)
        // A single distinct spelling is returned exactly as written, never retitled.
        return if (ranked.size == 1) ranked[0] else title(ranked)
    }

    fun matchesQuery(name: String, query: String): Boolean {
        val needle = key(query).trim()
        // A query with no letters or words gives an empty needle, which matches every name.
        return needle.isEmpty() || key(name).contains(needle)
    }

    fun shownCategories(relativePaths: List<String>): Map<String, List<String>> {
        val spellings = FolderSpellings()
        for (path in relativePaths) {
            spellings.addRelativePath(path)
        }
        return relativePaths.associateWith { path ->
            path.split(*charArrayOf())
                .dropLast(1)
                .filter { !isBlank(it) }
                .map { spellings.titleFor(it) }
        }
    }

    fun mostUsedFirst(spellings: List<String>): List<String> {
        val counts = linkedMapOf<String, Int>()
        for (spelling in spellings) {
            counts[spelling] = (counts[spelling] ?: 0) + 1
        }
        // sortedByDescending is stable: linkedMapOf keeps first-seen order, so
        // ties keep whatever spelling appeared first.
        return counts.entries.sortedByDescending(Map.Entry<String, Int>::value).map { it.key }
    }

    // Picks how one word is displayed, given its spellings across all variants.
    private fun shownWord(forms: List<String>, first: Boolean): String {
        // capitalized holds all-uppercase forms, special holds forms with letters that are neither
        // all-upper nor all-lower, and other holds lowercase or letterless forms.
        val capitalized = forms.filter { it.hasLetters() && it.pyIsUpper() }
        val special = forms.filter { it.hasLetters() && !it.pyIsUpper() && !it.pyIsLower() }
        val other = forms.filterNot { it.hasLetters() && !it.pyIsLower() }
        // Length is counted in code points, so "NASA" is kept as an acronym while "HELLO" is not.
        val acronym = capitalized.find { it.codePointCount(0, it.length) <= ACRONYM_MAX }
        if (acronym != null) return acronym
        if (special.isNotEmpty()) {
            val form = special[0]
            val rest = form.substring(form.firstCharLength())
            // A mixed-case form is lowercased only away from the first position, when it is a
            // small word written as capital plus lowercase.
            return if (!first && form.lowercase() in SMALL_WORDS &&
                form.substring(0, form.firstCharLength()).pyIsUpper() && rest.pyIsLower()
            ) {
                form.lowercase()
            } else {
                form
            }
        }
        // A long all-caps form survives only when no lowercase or letterless spelling exists.
        if (capitalized.isNotEmpty() && other.isEmpty()) return capitalized[0]
        val form = other.firstOrNull() ?: forms[0]
        if (!first && form.lowercase() in SMALL_WORDS) return form.lowercase()
        val offset = form.firstCharLength()
        // Uppercases just the first code point, so "docs" becomes "Docs" and a surrogate pair
        // stays whole.
        return form.substring(0, offset).uppercase() + form.substring(offset)
    }

    private fun isSpace(character: Char): Boolean =
        character.isWhitespace() || character == '\u0085'

    private fun isSeparator(character: Char): Boolean =
        character == '_' || isSpace(character)

    private fun String.pyStrip(): String {
        var start = 0
        var end = length - 1
        var trimmingFromEnd = false
        // The first loop only moves start; the second moves end, so an all-space string ends with
        // start past end and yields "".
        while (start <= end && isSpace(this[if (trimmingFromEnd) end else start])) {
            if (trimmingFromEnd) {
                end--
            } else {
                start++
            }
        }
        trimmingFromEnd = true
        while (start <= end && isSpace(this[if (trimmingFromEnd) end else start])) {
            if (trimmingFromEnd) {
                end--
            } else {
                start++
            }
        }
        return substring(start, end + 1)
    }

    private fun String.firstCharLength(): Int =
        if (isEmpty()) 0 else Character.charCount(codePointAt(0))

    // Approximates Python's str.isalnum() for a single code point.
    private fun Int.pyIsAlnum(): Boolean =
        Character.isLetterOrDigit(this) ||
            Character.getType(this) == Character.LETTER_NUMBER.toInt() ||
            Character.getType(this) == Character.OTHER_NUMBER.toInt()

    private fun String.hasLetters(): Boolean = codePoints().anyMatch(Character::isLetter)

    // Python's str.isupper()/str.islower(): at least one cased character, and none in
    // the other case. Title-case characters disqualify both.
    private fun String.pyIsUpper(): Boolean {
        var cased = false
        for (codePoint in codePoints().toArray()) {
            if (Character.isLowerCase(codePoint) || Character.isTitleCase(codePoint)) return false
            if (Character.isUpperCase(codePoint)) cased = true
        }
        return cased
    }

    private fun String.pyIsLower(): Boolean {
        var cased = false
        for (codePoint in codePoints().toArray()) {
            if (Character.isUpperCase(codePoint) || Character.isTitleCase(codePoint)) return false
            if (Character.isLowerCase(codePoint)) cased = true
        }
        return cased
    }

    val SMALL_WORDS = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
    )

    const val ACRONYM_MAX = 4
}
