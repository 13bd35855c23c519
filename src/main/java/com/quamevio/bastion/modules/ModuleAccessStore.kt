package com.quamevio.bastion.modules

import android.content.SharedPreferences

/**
 * The kept trust and access records for modules, keyed by package name.
 *
 * The rules for what may be stored and how it is read are in [ModuleKeyRule].
 */
class ModuleAccessStore(private val prefs: SharedPreferences) {

    /** The certs the owner accepted for [packageName], or null when none are stored. */
    fun acceptedCerts(packageName: String): Set<String>? =
        certs(KEY_ACCEPT + packageName)

    /** Every accepted cert set, by package. */
    fun acceptedCertsByPackage(): Map<String, Set<String>> =
        certsByPackage(KEY_ACCEPT)

    /** The certs the stored grants were answered for, or null when none are stored. */
    fun answeredCerts(packageName: String): Set<String>? =
        certs(KEY_ANSWERED + packageName)

    /** The certs each kept capability set was answered for, by package. */
    fun answeredCertsByPackage(): Map<String, Set<String>> =
        certsByPackage(KEY_ANSWERED)

    /** The certs remembered for [packageName], as [ModuleKeyRule.remembered] reads them. */
    fun rememberedCerts(packageName: String): Set<String>? = ModuleKeyRule.remembered(
        atWarning = acceptedCerts(packageName),
        atAnswer = answeredCerts(packageName),
    )

    /**
     * Keep an acceptance, against the one it would replace.
     *
     * The refusal is the [ModuleKeyRule]'s; a refused acceptance leaves the kept one as it was.
     */
    fun accept(packageName: String, certs: Set<String>): Boolean =
        if (!ModuleKeyRule.mayStore(acceptedCerts(packageName), answeredCerts(packageName), certs)
        ) false else {
            // apply() updates the in-memory prefs at once and writes to disk later.
            prefs.edit().putString(KEY_ACCEPT + packageName, joined(certs)).apply()
            true
        }

    /** Whether the stored answer holds for [certs] ([ModuleKeyRule.counted]). */
    fun decided(packageName: String, certs: Set<String>): Boolean =
        counted(packageName, certs).decided

    /** The capabilities granted for [certs] ([ModuleKeyRule.counted]). */
    fun granted(packageName: String, certs: Set<String>): Set<String> =
        counted(packageName, certs).granted

    fun decided(module: ModuleScanner.InstalledModule): Boolean =
        decided(module.packageName, module.facts.certs)

    fun granted(module: ModuleScanner.InstalledModule): Set<String> =
        granted(module.packageName, module.facts.certs)

    /** The stored record for [packageName], read against [certs]. */
    private fun counted(packageName: String, certs: Set<String>): ModuleKeyRule.Counted =
        ModuleKeyRule.counted(
            ModuleKeyRule.Stored(
                certsAtWarning = acceptedCerts(packageName),
                certsAtAnswer = answeredCerts(packageName),
                answered = prefs.getBoolean(KEY_DECIDED + packageName, false),
                granted = prefs
                    .getString(KEY_GRANTS + packageName, null)
                    ?.split(',')
                    ?.filter(String::isNotBlank)
                    ?.toSet()
                    .orEmpty(),
            ),
            current = certs,
        )

    /** Keep an answer against the certs it was asked of. */
    fun setGranted(
        packageName: String,
        certs: Set<String>,
        capabilities: Set<String>,
    ): Boolean = if (!ModuleKeyRule.mayStore(
            acceptedCerts(packageName), answeredCerts(packageName), certs,
        )
    ) false else {
        // One editor, so the answered certs, grants and decided flag are applied together.
        prefs
            .edit()
            .putString(KEY_ANSWERED + packageName, joined(certs))
            .putString(KEY_GRANTS + packageName, capabilities.sorted().joinToString(","))
            .putBoolean(KEY_DECIDED + packageName, true)
            .apply()
        true
    }

    fun setGranted(module: ModuleScanner.InstalledModule, capabilities: Set<String>): Boolean =
        setGranted(module.packageName, module.facts.certs, capabilities)

    /** Remove every trust and access record kept for [packageName]. */
    fun forget(packageName: String) {
        // All four records go in one edit, so no partial record for the package is left.
        prefs.edit()
            .remove(KEY_ACCEPT + packageName)
            .remove(KEY_ANSWERED + packageName)
            .remove(KEY_GRANTS + packageName)
            .remove(KEY_DECIDED + packageName)
            .apply()
    }

    /**
     * A value with no non-blank entries reads as null, the same as nothing stored; "a,,b" reads as
     * {a, b}.
     */
    private fun certs(key: String): Set<String>? =
        prefs.getString(key, null)
            ?.split(',')
            ?.filter(String::isNotBlank)
            ?.toSet()
            ?.takeIf { it.isNotEmpty() }

    /**
     * No key prefix begins another's, so a scan for one kind never picks up another kind's keys;
     * entries with no certs are left out.
     */
    private fun certsByPackage(prefix: String): Map<String, Set<String>> =
        prefs.all.keys
            .filter { it.startsWith(prefix) }
            .mapNotNull { key -> certs(key)?.let { key.removePrefix(prefix) to it } }
            .toMap()

    /**
     * Sorting makes equal sets write equal strings: {b, a} and {a, b} both store "a,b".
     */
    private fun joined(certs: Set<String>): String = certs.sorted().joinToString(",")

    private companion object {
        // Stored keys are these prefixes plus the package name; renaming one leaves earlier
        // records unread.
        private const val KEY_ACCEPT = "module_accepted_certs_"
        private const val KEY_ANSWERED = "module_answered_certs_"
        private const val KEY_GRANTS = "module_grants_"
        private const val KEY_DECIDED = "module_decided_"
    }
}
