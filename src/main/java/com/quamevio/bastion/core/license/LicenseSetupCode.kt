package com.quamevio.bastion.core.license

import org.json.JSONObject

/**
 * Parses a license setup payload: `{"kind":"bastion-license","code":"<token>"}` → [Scan.Code]. A plain
 * (non-JSON) string is treated as a bare license code.
 */
object LicenseSetupCode {

    const val KIND = "bastion-license"

    sealed interface Scan {
        /** A license code to be verified. */
        data class Code(val code: String) : Scan

        /** Nothing usable: blank input, a blank `kind`, or a `bastion-license` payload without a code. */
        data object Empty : Scan

        /** A JSON payload whose `kind` is not `bastion-license`. */
        data class WrongKind(val kind: String) : Scan
    }

    fun parse(raw: String?): Scan {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return Scan.Empty
        // Anything that does not parse as a JSON object, including arrays and quoted strings,
        // falls through as a bare code.
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: return Scan.Code(text) // bare token
        val kind = obj.optString("kind").trim()
        return when {
            // A missing or blank code gives Empty rather than WrongKind, because optString returns
            // "" for a missing key.
            kind == KIND -> obj.optString("code").trim().takeIf { it.isNotEmpty() }?.let(Scan::Code) ?: Scan.Empty
            kind.isEmpty() -> Scan.Empty
            else -> Scan.WrongKind(kind)
        }
    }
}
