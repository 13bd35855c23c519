package com.quamevio.bastion.modules

/**
 * Decides whether the signing key remembered for a module still matches the
 * key it is signed with now, and what a remembered decision is worth.
 */
object ModuleKeyRule {

    enum class Key { NONE_REMEMBERED, SAME, CHANGED }

    data class Stored(
        /** The key at the last warning. */
        val certsAtWarning: Set<String>?,

        /** The key at the time of the answer. */
        val certsAtAnswer: Set<String>?,

        /**
         * Whether a decision was recorded. Without one, nothing stored counts
         * as decided.
         */
        val answered: Boolean,

        /** What was granted at the time. */
        val granted: Set<String>,
    )

    /**
     * The outcome of the last decision. It counts only when the remembered key
     * is the same as the current one; otherwise it is [NOTHING].
     */
    data class Counted(val decided: Boolean, val granted: Set<String>) {
        companion object { val NOTHING = Counted(decided = false, granted = emptySet()) }
    }

    fun compare(
        atWarning: Set<String>?,
        atAnswer: Set<String>?,
        current: Set<String>,
    ): Key {
        // An empty set counts the same as null, so only non-empty keys are remembered.
        val remembered = listOfNotNull(
            atWarning?.takeIf { it.isNotEmpty() },
            atAnswer?.takeIf { it.isNotEmpty() },
        )
        return when {
            remembered.isEmpty() -> Key.NONE_REMEMBERED
            // Both remembered keys must equal the current one. If they differ from each other, the
            // result is CHANGED. An empty current key is never SAME, so it reads as CHANGED once
            // anything is remembered.
            current.isNotEmpty() && remembered.all { it == current } -> Key.SAME
            else -> Key.CHANGED
        }
    }

    /**
     * The key to show. The key at the warning wins over the key at the answer.
     */
    fun remembered(atWarning: Set<String>?, atAnswer: Set<String>?): Set<String>? =
        atWarning?.takeIf { it.isNotEmpty() } ?: atAnswer?.takeIf { it.isNotEmpty() }

    /**
     * A key at the warning alone is not enough: a decision counts only with a non-empty key at the
     * answer. NONE_REMEMBERED also gives NOTHING.
     */
    fun counted(stored: Stored, current: Set<String>): Counted = if (
        stored.answered &&
        !stored.certsAtAnswer.isNullOrEmpty() &&
        compare(stored.certsAtWarning, stored.certsAtAnswer, current) == Key.SAME
    ) {
        Counted(decided = true, granted = stored.granted)
    } else {
        Counted.NOTHING
    }

    /**
     * Storing is allowed only for a known current key that has not changed
     * from the one on file.
     */
    fun mayStore(atWarning: Set<String>?, atAnswer: Set<String>?, current: Set<String>): Boolean =
        current.isNotEmpty() && compare(atWarning, atAnswer, current) != Key.CHANGED
}
