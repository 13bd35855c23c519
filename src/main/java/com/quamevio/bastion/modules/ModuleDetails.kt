package com.quamevio.bastion.modules

import com.quamevio.bastion.database.ModuleActivityEntity
import com.quamevio.bastion.database.ModuleLinkEntity

/**
 * What the module details screen is made of: pure functions that turn a module's state into
 * what the person reads.
 */
object ModuleDetails {

    /** Shown for a module that presents a different key than the one it was let in with. */
    const val KEY_CHANGED_WARNING =
        "This module is signed with a different key than the one you let it in with. " +
            "That happens when its makers change keys — and when another app poses as " +
            "this module. Find out why before you go on: ask whoever gave you the module, " +
            "and compare the key it has now with one they publish. " +
            "If you cannot explain the change, uninstall the app."

    /** Shown when removing a changed key could not be recorded. */
    const val KEY_NOT_REMOVED =
        "The removal could not be written to BASTION's record, so nothing was changed. Try again."

    /** Who vouches for this module, in words. */
    fun signerLine(module: ModuleScanner.InstalledModule): String = when (val standing = module.standing) {
        is ModuleStanding.Refused -> "Refused: " + standing.reason.sentence(module.facts)
        is ModuleStanding.Allowed -> if (standing.signer == ModuleSigner.PTG) {
            "PTG module"
        } else {
            "Outside module — not signed by PTG"
        }
    }

    /** The fingerprints of every certificate the module presents. */
    fun keyFingerprints(module: ModuleScanner.InstalledModule): List<String> =
        ModuleKeys.shown(module.facts.certs)

    /** The accepted and the present keys, when the module is refused for a changed key; null otherwise. */
    fun keyChange(module: ModuleScanner.InstalledModule, acceptedCerts: Set<String>?): KeyChange? =
        when ((module.standing as? ModuleStanding.Refused)?.reason) {
            // With no accepted certificates recorded, the accepted list is empty, but the change
            // is still reported.
            RefusalReason.KEY_CHANGED -> KeyChange(
                accepted = ModuleKeys.shown(acceptedCerts.orEmpty()),
                now = keyFingerprints(module),
            )
            else -> null
        }

    /** What the ability rows show. */
    sealed interface Access {
        /** Not let in yet: it still needs the warning, or the person has not decided. */
        data object NotLetIn : Access

        /** The module is refused. */
        data object Refused : Access

        /** Let in, the handshake not answered yet. */
        data object Asking : Access

        /**
         * The switches to show, in order; [couldNotAsk] when the module could not be asked what
         * it wants.
         */
        data class Switches(val switches: List<Switch>, val couldNotAsk: Boolean) : Access
    }

    /**
     * Decides what the ability rows show, from where the handshake stands.
     *
     * [decided] is whether the person has answered this module's access screen.
     */
    fun access(
        standing: ModuleStanding,
        decided: Boolean,
        granted: Set<String>,
        described: ModuleConnector.Described?,
        sdkInt: Int,
    ): Access {
        // This is checked first, so a refused module never gets switches, even if the person
        // answered its access screen earlier.
        if (standing !is ModuleStanding.Allowed) return Access.Refused
        // A module that still needs the warning shows no switches, even if the person already
        // decided.
        if (standing.needsWarning || !decided) return Access.NotLetIn
        return when (described) {
            // No description yet means the handshake has not been answered.
            null -> Access.Asking
            is ModuleConnector.Described.Ok -> {
                val offerable = ModuleGate.offerable(described.wanted, standing.signer, sdkInt)
                // Row order follows ModuleGate.KNOWN, and anything not in KNOWN is never shown. A
                // granted ability stays listed even when the module no longer wants it or it is no
                // longer offerable, so the person can still turn it off.
                val abilities = ModuleGate.KNOWN.filter { it in offerable || it in granted }
                Access.Switches(switches(abilities, granted), couldNotAsk = false)
            }
            // The module could not be asked: show only what was already granted.
            is ModuleConnector.Described.Failed -> {
                // With no description, nothing new is offered. Only known abilities that are
                // already granted are listed, each switched on.
                val known = ModuleGate.KNOWN.filter { it in granted }
                Access.Switches(switches(known, granted), couldNotAsk = true)
            }
        }
    }

    /**
     * A switch is on exactly when its capability is in granted. The order of the capabilities is
     * kept.
     */
    private fun switches(capabilities: List<String>, granted: Set<String>): List<Switch> = capabilities.map {
        Switch(capability = it, label = ModuleGate.describe(it), on = it in granted)
    }

    /** The granted set with one switch turned on or off. */
    fun withSwitch(granted: Set<String>, capability: String, on: Boolean): Set<String> =
        if (on) granted + capability else granted - capability

    /** One line in the record of what left BASTION through this module. */
    data class HandOff(val at: Long, val what: String, val summary: String, val targetApp: String?)

    /**
     * Newest first. Rows with the same time are ordered by id, highest first, so the order is the
     * same every time. A blank target app becomes null.
     */
    fun handOffs(rows: List<ModuleActivityEntity>): List<HandOff> =
        rows.sortedWith(compareByDescending<ModuleActivityEntity> { it.at }.thenByDescending { it.id })
            .map { HandOff(it.at, actionWord(it.action), it.summary, it.targetApp?.ifBlank { null }) }

    /**
     * Unknown action strings are shown exactly as stored.
     */
    private fun actionWord(action: String): String = when (action) {
        "share" -> "Shared"
        "links_forgotten" -> "Links forgotten"
        "key_removed" -> "Signing key replaced"
        else -> action
    }

    /** How many distinct records have links. */
    fun linkedRecords(rows: List<ModuleLinkEntity>): Int = rows.map { it.recordId }.distinct().size

    /**
     * The count comes from linkedRecords. For example, links on records a, a and b count as 2. A
     * negative count falls to the plural wording.
     */
    fun linkedRecordsLine(count: Int): String = when (count) {
        0 -> "None of its records is linked to an item in BASTION."
        1 -> "1 of its records is linked to items in BASTION."
        else -> "$count of its records are linked to items in BASTION."
    }

    /** Whether the forget button is offered: whenever there is no changed key to remove. */
    fun canForget(standing: ModuleStanding): Boolean = !canRemoveKey(standing)

    /** Whether there is a changed key to be forgotten. */
    fun canRemoveKey(standing: ModuleStanding): Boolean =
        (standing as? ModuleStanding.Refused)?.reason == RefusalReason.KEY_CHANGED

    /** What is said before forgetting this module: what is forgotten, and what is kept. */
    fun forgetMessage(module: ModuleScanner.InstalledModule): String {
        // Only an allowed outside module also loses its accepted key. PTG modules and refused
        // modules get the shorter wording.
        val secretsForgotten = (module.standing as? ModuleStanding.Allowed)?.signer == ModuleSigner.OUTSIDE
        return "BASTION forgets what you decided about this module: " +
            (if (secretsForgotten) {
                "what it may do, that you answered its access screen, and the key you accepted it with"
            } else {
                "what it may do and that you answered its access screen"
            }) +
            ". The next time it is opened it is treated as a module BASTION has never seen. " +
            "The module is not uninstalled. " +
            "Its links to items in BASTION and the record of what it handed off are kept."
    }

    /** What is said before forgetting this module's key. */
    fun removeKeyMessage(module: ModuleScanner.InstalledModule): String =
        "Do this only when you know why the key of ${module.label} changed: an app " +
            "that poses as this module gets a new start the same way. " +
            "BASTION forgets the key you let it in with and everything this module was allowed. " +
            "The next time it is opened BASTION treats it as a module it has never seen: it shows " +
            "the warning with the new key, unless that key is PTG's, and asks again what the module " +
            "may do. Its links to items in BASTION and its record are kept."

    /** A key change: the fingerprints that were accepted and the ones the module presents now. */
    data class KeyChange(val accepted: List<String>, val now: List<String>)

    /** One ability's row: the capability, its label, and whether it is on. */
    data class Switch(val capability: String, val label: String, val on: Boolean)
}
