package com.quamevio.bastion.maps

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.maplibre.android.style.expressions.Expression

/**
 * Map label language. Controls which `name:<code>` field the label layers
 * read from the vector tiles, with a `name:latin` fallback and the
 * local-script `name` as the last resort.
 */
object MapLabelLanguage {
    private const val PREFS_NAME = "bastion_prefs"
    const val KEY = "map_label_language"

    /** Follow the device locale (coalesced, with Latin/`name` fallbacks). */
    const val SYSTEM = "system"

    /** The map's own names: `name:latin`, then `name`. */
    const val LOCAL = "local"

    /** Language codes that [SYSTEM] may resolve to; anything else falls back to English. */
    val RENDERABLE = setOf(
        "af", "br", "bs", "ca", "co", "cs", "cy", "da", "de", "el", "en", "eo",
        "es", "et", "eu", "fi", "fr", "fy", "ga", "gd", "gl", "hr", "hu", "id",
        "is", "it", "la", "lb", "lt", "lv", "ms", "mt", "nl", "no", "nb", "nn",
        "oc", "pl", "pt", "rm", "ro", "sk", "sl", "sq", "sv", "sw", "tl", "tr",
        "vi", "az",
    )

    private var prefs: SharedPreferences? = null

    /**
     * Starts at SYSTEM until init reads the stored value. A set() made before init updates this
     * flow but is not persisted.
     */
    private val _choice = MutableStateFlow(SYSTEM)
    val choice: StateFlow<String> = _choice.asStateFlow()

    fun init(context: Context) {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = preferences
        // getString is nullable, so a missing or null stored value falls back to SYSTEM.
        _choice.value = preferences.getString(KEY, SYSTEM) ?: SYSTEM
    }

    fun set(choice: String) {
        _choice.value = choice
        // prefs is null before init, so the safe calls skip the write. apply() persists
        // asynchronously.
        prefs?.edit()?.putString(KEY, choice)?.apply()
    }

    /** The ISO code this choice resolves to, or null for [LOCAL] (use the
     * map's own native `name` field as-is). [systemLanguage] is injectable
     * for tests. */
    fun resolve(choice: String, systemLanguage: String = Locale.getDefault().language): String? = when (choice) {
        LOCAL -> null
        // Case is normalised first, so "DE" resolves to "de". A code outside RENDERABLE, such as
        // "ja", resolves to "en". This branch never returns null, which label() relies on.
        SYSTEM -> systemLanguage.lowercase(Locale.ROOT).takeIf { it in RENDERABLE } ?: "en"
        else -> choice
    }

    /** The full coalesce chain for the text-field expression, in priority
     * order, without duplicates ([expression] builds one `get` per entry). */
    fun fieldChain(choice: String, systemLanguage: String = Locale.getDefault().language): List<String> {
        val code = resolve(choice, systemLanguage)
        val ordered = listOfNotNull(
            code?.let { "name:$it" },
            "name:en",
            "name:latin",
            "name",
        )
        // LOCAL skips name:en and reads name:latin, then name. distinct() drops repeats: for "en"
        // the chain becomes name:en, name:latin, name.
        return (if (code == null) listOf("name:latin", "name") else ordered).distinct()
    }

    /** The MapLibre expression for the label `text-field`: a `coalesce` of
     * `get` over every field in [fieldChain]. */
    fun expression(choice: String = _choice.value): Expression {
        // Order matters because coalesce returns the first field that is non-null on a feature.
        val chain = fieldChain(choice).map { Expression.get(it) }.toTypedArray()
        return Expression.coalesce(*chain)
    }

    /** Glanceable label for the settings row. */
    fun label(choice: String): String = when (choice) {
        // The !! holds because resolve(SYSTEM) always yields a code, with "en" as the fallback.
        SYSTEM -> "System (${displayName(resolve(SYSTEM)!!)})"
        LOCAL -> "Local names (Latin letters)"
        else -> displayName(choice)
    }

    /** "en" -> "English", in the language itself. Falls back to the raw
     * code if the name is blank. */
    fun displayName(code: String): String {
        // The language's name is written in that same language, e.g. "de" gives "Deutsch". A code
        // with no display name falls through to ifBlank below.
        val name = Locale(code).getDisplayLanguage(Locale(code))
        val pretty = name.replaceFirstChar { it.titlecase(Locale(code)) }
        return pretty.ifBlank { code }
    }

    /**
     * Which languages the given field names carry labels for, read from their
     * `name:<code>` keys (2–3 letters). Returns bare lowercase codes ("en", "de", …).
     */
    fun languagesIn(fieldNames: Collection<String>): Set<String> = fieldNames
        .mapNotNull { it.removePrefix("name:").takeIf { suffix -> it.startsWith("name:") && suffix.length in 2..3 && suffix.all(Char::isLetter) } }
        .map(String::lowercase)
        .toSet()
}
