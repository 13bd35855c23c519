// Stand-in for Readium's org.readium.r2.shared.extensions JSON helpers.
package org.readium.r2.shared.extensions

import org.json.JSONObject

/** The string at [name]; null when it is missing or JSON null. */
fun JSONObject.optNullableString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name) else null

/** The number at [name]; null when it is missing or not a number. */
fun JSONObject.optNullableDouble(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name).takeUnless { it.isNaN() } else null
