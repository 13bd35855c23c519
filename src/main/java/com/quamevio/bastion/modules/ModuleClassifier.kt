package com.quamevio.bastion.modules

import com.quamevio.bastion.contract.ContractVersions

/**
 * The verdict on one module: whether it may be used, and on what terms.
 *
 *   REFUSED — no or an invalid module id, no contract version in common,
 *             no signing certificate, or a certificate that changed against
 *             the accepted one.
 *   ALLOWED — signed with the host's certificates ([ModuleSigner.PTG]), or
 *             signed with any other certificate ([ModuleSigner.OUTSIDE]),
 *             which needs a warning while no certificate has been accepted.
 */
object ModuleClassifier {

    /**
     * A valid module id: a lowercase letter followed by 1 to 31 lowercase
     * letters, digits or underscores.
     */
    fun isValidId(id: String?): Boolean =
        id != null && ID.matches(id)

    fun classify(
        facts: ModuleFacts,
        hostCerts: Set<String>,
        acceptedCerts: Set<String>?,
        answeredCerts: Set<String>? = null,
    ): ModuleStanding {
        val moduleId = facts.moduleId
        // Null or blank ids get their own reason, ahead of the pattern check.
        if (moduleId.isNullOrBlank()) return ModuleStanding.Refused(RefusalReason.NO_MODULE_ID)
        if (!isValidId(facts.moduleId)) return ModuleStanding.Refused(RefusalReason.BAD_MODULE_ID)
        // The host serves only version 1. A missing module bound counts as 0.
        val v = ContractVersions.agree(
            hostMin = 1,
            hostMax = 1,
            moduleMin = facts.contractMin ?: 0,
            moduleMax = facts.contractMax ?: 0,
        ) ?: return ModuleStanding.Refused(RefusalReason.NO_VERSION_IN_COMMON)
        // Unsigned modules are refused before any comparison with accepted certificates.
        if (facts.certs.isEmpty()) return ModuleStanding.Refused(RefusalReason.NOT_SIGNED)
        // A certificate that differs from the one accepted before is refused.
        if (ModuleKeyRule.compare(acceptedCerts, answeredCerts, facts.certs)
            == ModuleKeyRule.Key.CHANGED
        ) {
            return ModuleStanding.Refused(RefusalReason.KEY_CHANGED)
        }
        // This is set equality: the module must carry exactly the host's certificates. An empty
        // host set never matches.
        return if (hostCerts.isNotEmpty() && facts.certs == hostCerts) {
            ModuleStanding.Allowed(ModuleSigner.PTG, v, needsWarning = false, facts.holdsInternet)
        } else {
            // Any other signer is allowed; it needs a warning until a
            // certificate has been accepted for it.
            ModuleStanding.Allowed(
                ModuleSigner.OUTSIDE,
                v,
                needsWarning = acceptedCerts == null || acceptedCerts.isEmpty(),
                facts.holdsInternet,
            )
        }
    }

    /** Classify a whole import set, enforcing per-id uniqueness. */
    fun classifyAll(
        all: List<ModuleFacts>,
        hostCerts: Set<String>,
        acceptedCerts: Map<String, Set<String>>,
        answeredCerts: Map<String, Set<String>> = emptyMap(),
    ): Map<String, ModuleStanding> {
        // If two facts share a package name, the later one's verdict wins.
        val byPkg = all.associate { it.packageName to classify(
            it,
            hostCerts,
            acceptedCerts[it.packageName],
            answeredCerts[it.packageName],
        ) }
        // This is a mutable copy, so refusals can overwrite entries while byPkg keeps the first
        // verdicts for the checks below.
        val result = byPkg.toMutableMap()
        // Several allowed packages claiming one id: keep the single PTG-signed
        // copy, or else the single copy that needs no warning. Every other
        // copy is refused, all of them when there is no such single copy.
        val survivors = all
            .filter { byPkg[it.packageName] is ModuleStanding.Allowed }
            .groupBy { it.moduleId }
        // Ids held by a single allowed package need no choice.
        for ((_, group) in survivors.filterValues { it.size > 1 }) {
            val ours = group.filter {
                (byPkg[it.packageName] as ModuleStanding.Allowed).signer == ModuleSigner.PTG
            }
            val unwarned = group.filter {
                !(byPkg[it.packageName] as ModuleStanding.Allowed).needsWarning
            }
            // For example, two PTG copies give null and both are refused. One PTG copy plus one
            // unwarned OUTSIDE copy keeps the PTG copy.
            val keep = when {
                ours.size == 1 -> ours.single()
                ours.isEmpty() && unwarned.size == 1 -> unwarned.single()
                else -> null
            }
            // The comparison is by identity. When keep is null, every copy in the group is
            // refused.
            for (loser in group.filter { it !== keep }) {
                result[loser.packageName] = ModuleStanding.Refused(RefusalReason.DUPLICATE_ID)
            }
        }
        return result
    }

    /**
     * With the anchors, this admits ids 2 to 32 characters long.
     */
    private val ID = Regex("^[a-z][a-z0-9_]{1,31}$")
}
