package com.quamevio.bastion.library.readium

import java.util.Locale

/**
 *  Builds the voice picker entries.
 *
 *  Voices are sorted by display place, aliases first, then by name. A real voice is labelled by its place,
 *  with its short name added when the place has several real voices or also has an alias.
 */
fun voiceChoices(voices: List<VoiceFacts>, locale: Locale = Locale.getDefault()): List<VoiceChoice> {
    fun isAlias(facts: VoiceFacts) =
        facts.variant.equals("default", ignoreCase = true) || facts.name.contains("default", ignoreCase = true)

    val real = voices.filter { !isAlias(it) }

    fun place(facts: VoiceFacts) = Locale(facts.language, facts.country).getDisplayName(locale)

    /** The voice's variant, or else the tail of its name without the "-local" / "-network" suffix. */
    fun shortName(facts: VoiceFacts): String {
        val variant = facts.variant
        if (variant.isNotBlank()) return variant

        val tail = facts.name.substringAfter("", facts.name)
        return tail.removeSuffix("-local").removeSuffix("-network")
    }

    val placeGroups = real.groupBy(::place)

    fun label(facts: VoiceFacts): String {
        val place = place(facts)
        val clash = placeGroups[place].orEmpty().size > 1 ||
            voices.any { isAlias(it) && place(it) == place }
        return if (clash) "$place · voice ${shortName(facts)}" else place
    }

    val ordered = voices.sortedWith(compareBy({ place(it) }, { !isAlias(it) }, { it.name }))

    return ordered.map { facts ->
        val name = when {
            isAlias(facts) -> "${place(facts)} — as set in Android"
            else -> label(facts)
        }
        VoiceChoice(facts.name, name, Locale(facts.language, facts.country).toLanguageTag())
    }
}

/** Splits [text] into pieces of at most [max] characters, cutting at a space in the second half where there is one. */
fun speechPieces(text: String, max: Int = 3_000): List<String> {
    if (text.length <= max) return listOf(text)

    val pieces = mutableListOf<String>()
    var rest = text
    while (rest.length > max) {
        var cut = rest.lastIndexOf(' ', max)
        if (cut <= max / 2) cut = max
        pieces.add(rest.substring(0, cut))
        rest = rest.substring(cut).trimStart()
    }
    if (rest.isNotEmpty()) pieces.add(rest)
    return pieces
}
