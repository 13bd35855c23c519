package com.quamevio.bastion.modules

// Hard policy for module calls: which capabilities may be offered, how each is
// described to the operator, and what status a request gets.
object ModuleGate {
    // The capability ids BASTION will offer a module.
    val KNOWN = listOf("identity", "links", "share", "panel")

    // Which capabilities may be offered to a module: every KNOWN one it wants,
    // except `panel` unless the signer is PTG and the device runs API 34 or later.
    // Offering is not granting.
    fun offerable(wanted: Collection<String>, signer: ModuleSigner, sdkInt: Int): List<String> =
        KNOWN.filter { it in wanted && (it != "panel" || (signer == ModuleSigner.PTG && sdkInt >= 34)) }

    // One capability's plain-language summary; unknown ids are returned as-is.
    fun describe(capability: String): String = when (capability) {
        "identity" -> "See your role, callsign and team"
        "links" -> "Link its records to waypoints, documents and tools you pick, and open them (titles only)"
        "panel" -> "Show its screen inside BASTION"
        "share" -> "Open the share sheet with text it prepared"
        else -> capability
    }

    // The status reported for a request, in precedence order:
    //   4 - the module is not allowed.
    //   1 - BASTION is locked and the call needs it unlocked.
    //   0 - no capability asked for, or the capability is granted.
    //   2 - the module still needs a warning, or the operator has not decided.
    //   3 - the capability is not in the granted set.
    // `needsUnlocked` false lets a call through while locked.
    fun status(standing: ModuleStanding?, decided: Boolean, locked: Boolean,
               capability: String?, granted: Set<String>, needsUnlocked: Boolean = true): Int {
        // Checked first, so a module that is not allowed gets 4 even while locked or when asking
        // for nothing.
        if (standing !is ModuleStanding.Allowed) return 4
        if (locked && needsUnlocked) return 1
        // A null capability stops here, so an allowed module's bare call passes before any warning
        // or operator decision is checked.
        if (capability == null) return 0
        // A pending warning or undecided operator outranks the granted set, so a granted
        // capability still reports 2.
        if (standing.needsWarning || !decided) return 2
        if (capability !in granted) return 3
        return 0
    }
}
