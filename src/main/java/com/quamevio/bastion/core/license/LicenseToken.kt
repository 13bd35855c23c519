package com.quamevio.bastion.core.license

/**
 * The signed payload of an enterprise-license code.
 *
 * The payload is a set of newline-delimited `key=value` lines.
 *
 * v1 fields:
 *
 *   `v`         int
 *   `unitId`    UTF-8 string  (the device's unit id; not checked by [LicenseVerifier])
 *   `licenseId` UTF-8 string
 *   `issuedAt`  epoch ms
 *   `tier`      e.g. "ENTERPRISE"
 *   `expiresAt` epoch ms (0 or less = perpetual)
 *   `seats`     int (optional, defaults to 0)
 */
data class LicenseToken(
    val version: Int,
    val unitId: String,
    val licenseId: String,
    val issuedAtMs: Long,
    val tier: String,
    val expiresAtMs: Long,
    val seats: Int = 0,
) {
    /**
     * Zero or negative expiresAt means perpetual, so isExpired is always false for it. Otherwise
     * the token is still unexpired at exactly expiresAtMs.
     */
    val isPerpetual: Boolean get() = expiresAtMs <= 0L

    /** True once [nowMs] is past a non-perpetual token's expiry. */
    fun isExpired(nowMs: Long): Boolean = !isPerpetual && nowMs > expiresAtMs

    companion object {
        const val SUPPORTED_VERSION = 1
        const val TIER_ENTERPRISE = "ENTERPRISE"

        /**
         * Parse the newline-delimited `key=value` [payload] bytes into a [LicenseToken].
         *
         * @throws IllegalArgumentException on a malformed line or number.
         * @throws NoSuchElementException if a required key is missing.
         */
        fun parse(payload: ByteArray): LicenseToken {
            val map = HashMap<String, String>()
            // lineSequence splits on \n, \r\n and \r, so either line ending parses.
            String(payload, Charsets.UTF_8).lineSequence().forEach { line ->
                if (line.isEmpty()) return@forEach
                val eq = line.indexOf('=')
                // Rejects a line with no '=' or an empty key. The value may contain further '='
                // because only the first one splits.
                require(eq > 0) { "malformed license line" }
                // Keys and values are not trimmed, so "v = 1" stores key "v ". A duplicate key
                // keeps its last value.
                map[line.substring(0, eq)] = line.substring(eq + 1)
            }
            // A missing required key throws NoSuchElementException, and a non-numeric v, issuedAt
            // or expiresAt throws NumberFormatException. Only seats falls back to 0 when missing
            // or unparsable.
            return LicenseToken(
                version = map.getValue("v").toInt(),
                unitId = map.getValue("unitId"),
                licenseId = map.getValue("licenseId"),
                issuedAtMs = map.getValue("issuedAt").toLong(),
                tier = map.getValue("tier"),
                expiresAtMs = map.getValue("expiresAt").toLong(),
                seats = map["seats"]?.toIntOrNull() ?: 0,
            )
        }
    }
}
