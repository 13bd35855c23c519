package com.quamevio.bastion.modules

/** What the runtime knows about a module. */
sealed interface ModuleStanding {
    /** The module may run. */
    data class Allowed(
        val signer: ModuleSigner,
        val contractVersion: Int,
        /** Whether a warning must be shown for this module. */
        val needsWarning: Boolean,
        /** Whether the module holds the INTERNET permission. */
        val holdsInternet: Boolean,
    ) : ModuleStanding

    /** The module may not run, for [reason]. */
    data class Refused(val reason: RefusalReason) : ModuleStanding
}
