package com.quamevio.bastion.core.license

import android.content.SharedPreferences

/**
 * Holds the device's enterprise license and answers "is this device enterprise, and
 * which unit is it licensed to?".
 */
class LicenseManager(
    private val prefs: SharedPreferences,
    private val verifier: LicenseVerifier = LicenseVerifier(),
) {
    /** Result of attempting to activate a pasted/entered token. */
    sealed interface EnterOutcome {
        data class Activated(val token: LicenseToken) : EnterOutcome
        data class Rejected(val message: String) : EnterOutcome
    }

    /** Current license status, recomputed on demand (expiry is time-dependent). */
    sealed interface Status {
        data object None : Status
        data class Active(val token: LicenseToken) : Status
        data class Expired(val token: LicenseToken) : Status
    }

    /**
     * Verifies, tier-gates, and stores a license [code]. Only an ENTERPRISE token is
     * activated; a valid license of any other tier is rejected here. Returns the outcome
     * with a user-facing message either way.
     */
    fun enter(code: String): EnterOutcome {
        // The trimmed form is both verified and stored, so status() later re-verifies exactly this
        // string.
        val cleaned = code.trim()
        return when (val r = verifier.verify(cleaned)) {
            is LicenseVerifier.Result.Valid -> {
                val token = r.token
                // Exact, case-sensitive tier literal, also used in status() and unitOf(). Change
                // all three together.
                if (token.tier == "ENTERPRISE") {
                    // This overwrites any previous license. A rejected code never reaches here, so
                    // the old license stays.
                    prefs.edit().putString(KEY_LICENSE, cleaned).apply()
                    EnterOutcome.Activated(token)
                } else {
                    EnterOutcome.Rejected(
                        "This license is not an enterprise license (tier ${token.tier}).",
                    )
                }
            }
            is LicenseVerifier.Result.Invalid -> EnterOutcome.Rejected(message(r.reason))
        }
    }

    /** Removes any stored license, returning the device to free tier. */
    fun clear() {
        prefs.edit().remove(KEY_LICENSE).apply()
    }

    /** Current license status at [nowMs] (defaults to wall-clock "now"). */
    fun status(nowMs: Long = System.currentTimeMillis()): Status {
        val lic = prefs.getString(KEY_LICENSE, null) ?: return Status.None
        // Verify; treat a stored-but-now-invalid license as None.
        val valid = verifier.verify(lic, nowMs, true) as? LicenseVerifier.Result.Valid
            ?: return Status.None
        val token = valid.token
        // A non-enterprise token reads as None, the same as no license at all.
        if (token.tier != "ENTERPRISE") return Status.None
        // Expired stays distinct from None, so the device remains unlocked after expiry.
        return if (token.isExpired(nowMs)) Status.Expired(token) else Status.Active(token)
    }

    /** The stored enterprise token (active or expired), or null in free tier. */
    fun activeLicense(): LicenseToken? = when (val s = status()) {
        is Status.Active -> s.token
        is Status.Expired -> s.token
        Status.None -> null
    }

    /** True iff the device holds an enterprise license, active or expired. */
    fun isEnterpriseUnlocked(): Boolean = activeLicense() != null

    /** The unit id of [code] if it is a valid enterprise license, else null. Stores nothing. */
    fun unitOf(code: String): String? {
        // Unlike enter(), the code is not trimmed before verifying.
        val valid = verifier.verify(code) as? LicenseVerifier.Result.Valid ?: return null
        val token = valid.token
        if (token.tier != "ENTERPRISE") return null
        return token.unitId
    }

    /**
     * The raw stored license code when an ACTIVE enterprise license is installed, else null.
     */
    fun activeLicenseCode(): String? {
        val code = prefs.getString(KEY_LICENSE, null) ?: return null
        // An expired license is still stored, but its code is withheld here.
        return if (status() is Status.Active) code else null
    }

    /**
     * The when must cover every Reason, so a new Reason needs a message here.
     */
    private fun message(reason: LicenseVerifier.Reason): String = when (reason) {
        LicenseVerifier.Reason.MALFORMED -> "That doesn't look like a valid license code."
        LicenseVerifier.Reason.BAD_SIGNATURE ->
            "License signature invalid — check the code or contact the vendor."
        LicenseVerifier.Reason.UNSUPPORTED_VERSION ->
            "This license needs a newer app version."
        LicenseVerifier.Reason.EXPIRED ->
            "This license has expired — request a renewal code from the vendor."
    }

    companion object {
        /**
         * This key names data already persisted on devices. Renaming it drops stored licenses.
         */
        private const val KEY_LICENSE = "enterprise_license_code"
    }
}
