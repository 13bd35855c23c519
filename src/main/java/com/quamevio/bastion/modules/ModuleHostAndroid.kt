package com.quamevio.bastion.modules

import android.os.Bundle

// Bundle transcription of host answers and module requests.

// Values are only written when the answer is ok.
fun ModuleHostCore.Answer.toBundle(): Bundle = Bundle().also { b ->
    b.putInt("status", status)
    // A failed answer carries only its status.
    if (ok) putAllValues(b, values)
}

// Callback answers always carry their values, whatever the status.
fun ModuleHostCore.Answer.toCallbackBundle(): Bundle = Bundle().also { b ->
    b.putInt("status", status)
    putAllValues(b, values)
}

// Writes Boolean/Int/Long/String values and lists as Bundle entries; null values
// are skipped, any other type is an error.
private fun putAllValues(b: Bundle, values: Map<String, Any?>) {
    for ((k, v) in values) when (v) {
        // A null value leaves the key absent rather than writing a null entry.
        null -> {}
        is Boolean -> b.putBoolean(k, v)
        is Int -> b.putInt(k, v)
        is Long -> b.putLong(k, v)
        is String -> b.putString(k, v)
        is List<*> -> {
            // An empty list has no non-string element, so it is written as an empty string list.
            if (!v.any { it !is String }) b.putStringArrayList(k, ArrayList(v.map { it as String }))
            else {
                // A list holding anything but strings: each Map entry becomes its own
                // Bundle, other elements are dropped.
                val bundles = v.mapNotNull { it as? Map<*, *> }.map { link ->
                    @Suppress("UNCHECKED_CAST")
                    Bundle().also { putAllValues(it, link as Map<String, Any?>) }
                }
                // Written as nested Bundles so the receiver can read them back as a Bundle list.
                b.putParcelableArrayList(k, ArrayList(bundles))
            }
        }
        else -> error("unsupported value for $k: ${v.javaClass.name}")
    }
}

// Reads the "refs" list; a missing list reads as empty, a malformed one as null.
fun Bundle.refs(): List<ModuleHostCore.Ref>? = try {
    // Set before the first read, since the Bundle unparcels on first access.
    classLoader = Bundle::class.java.classLoader
    val rows = getParcelableArrayList<Bundle>("refs").orEmpty()
    rows.map { b ->
        ModuleHostCore.Ref(kind = b.getString("kind").orEmpty(), id = b.getString("id").orEmpty())
    }
} catch (_: RuntimeException) {
    // An unparcel failure reads as null rather than empty, so a malformed request stays distinct
    // from one with no refs.
    null
}

// Reads a single ref; a malformed bundle reads as null.
fun Bundle.ref(): ModuleHostCore.Ref? = try {
    classLoader = Bundle::class.java.classLoader
    ModuleHostCore.Ref(getString("kind").orEmpty(), getString("id").orEmpty())
} catch (_: RuntimeException) {
    null
}
