package com.quamevio.bastion.modules

import com.quamevio.bastion.database.ModuleActivityEntity
import com.quamevio.bastion.database.ModuleLinkDao
import com.quamevio.bastion.database.ModuleLinkEntity

/**
 * The contract answers, below the binder.
 *
 * Every call looks up the caller by its UID and runs [ModuleGate] on it before
 * any state is touched. This file only wires the gate to stores and to answers.
 *
 * Every method returns a value; none starts an activity and none fires an
 * intent. Where a person has to decide, the call returns a [Screen] for the
 * host to put up.
 */
class ModuleHostCore(
    private val modules: ModuleHostCore.Lookup,
    private val access: ModuleAccessStore,
    private val sessions: ModuleSessions,
    private val env: ModuleHostCore.Env,
    private val items: ModuleHostCore.Items,
    private val links: ModuleLinkDao,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val record: suspend (ModuleActivityEntity) -> Unit = {},
    /** Every installed module, for the link-removed recipients. */
    private val installed: () -> List<ModuleScanner.InstalledModule> = { emptyList() },
    /** Sends one event to a module package. */
    private val tell: (packageName: String, event: Map<String, String>) -> Unit = { _, _ -> },
    /** The contract level a module reports in describe(), or null when it does not answer. */
    private val levelOf: suspend (packageName: String) -> Int? = { null },
    /** Adds a package to the active Tools loadout. */
    private val addToTools: suspend (packageName: String) -> Unit = {},
    /** Whether a package is in the active Tools loadout. */
    private val inTools: suspend (packageName: String) -> Boolean = { false },
) {
    // Status 0 means success; the other codes come from ModuleGate or from the checks in this
    // class.
    data class Answer(val status: Int, val values: Map<String, Any> = emptyMap()) {
        val ok get() = status == 0
    }

    /** A UID after authorisation. */
    private class Caller(
        val module: ModuleScanner.InstalledModule,
        val standing: ModuleStanding.Allowed,
        val locked: Boolean,
    ) {
        val packageName get() = module.packageName
    }

    /** Resolves a uid to an installed declaring module, if any. */
    fun interface Lookup {
        fun forUid(uid: Int): ModuleScanner.InstalledModule?
    }

    /** Reads local items; the title is null when the item does not exist. */
    interface Items {
        suspend fun title(kind: String, id: String): String?
    }

    /** Things the host knows about itself. */
    interface Env {
        val versionName: String
        val versionCode: Long
        val dark: Boolean

        fun identity(): ModuleIdentity.Identity
        fun themeTokens(): Map<String, Int>
    }

    /** Reference to a host item. */
    data class Ref(val kind: String, val id: String)

    /**
     * Run the gate, and on success hand the block the caller.
     *
     * [needsUnlocked] makes a locked session fail the gate.
     */
    private inline fun gated(
        uid: Int,
        capability: String?,
        needsUnlocked: Boolean = true,
        block: (Caller) -> Answer,
    ): Answer {
        val module = modules.forUid(uid)
        val allowed = module?.let { it.standing as? ModuleStanding.Allowed }
        /**
         * The lock is only asked for an allowed module; an unknown or refused uid counts as
         * unlocked and is judged on its standing alone.
         */
        val locked = module != null && allowed != null && sessions.isLocked(module.packageName)
        /**
         * Acceptance for the gate is only whether the user has decided; the pending-warning check
         * lives in accepted() and is applied separately.
         */
        val accepted = module != null && access.decided(module)
        val granted = module?.let(access::granted) ?: emptySet()
        val status = ModuleGate.status(allowed, accepted, locked, capability, granted, needsUnlocked)
        /**
         * Returns whenever the gate fails; the null checks also let the compiler narrow module and
         * allowed for the Caller below.
         */
        if (status != 0 || module == null || allowed == null) return Answer(status)

        return block(Caller(module, allowed, locked))
    }

    // ──────── probe ────────

    fun hostInfo(uid: Int): Answer {
        val module = modules.forUid(uid)
        val allowed = module?.let { it.standing as? ModuleStanding.Allowed }
        val locked = module != null && allowed != null && sessions.isLocked(module.packageName)
        val accepted = module != null && access.decided(module)
        val granted = module?.let(access::granted) ?: emptySet()
        // No capability and no unlocked session are needed, so a locked module can still probe.
        val status = ModuleGate.status(allowed, accepted, locked, null, granted, needsUnlocked = false)
        if (status != 0 || module == null || allowed == null) return Answer(status)
        val caller = Caller(module, allowed, locked)

        val base = mapOf(
            "contractVersion" to caller.standing.contractVersion,
            "contractLevel" to 2,
            "hostVersionName" to env.versionName,
            "hostVersionCode" to env.versionCode,
            "locked" to caller.locked,
            "dark" to env.dark,
        )
        // While locked, only the base values go out; acceptance and grants are withheld.
        if (caller.locked) return Answer(0, base)
        return Answer(0, base + accessValues(caller.standing, caller.module))
    }

    // ──────── access consent ────────

    /** Accepted: no warning pending and the user has decided on this module. */
    private fun accepted(standing: ModuleStanding.Allowed, module: ModuleScanner.InstalledModule) =
        !standing.needsWarning && access.decided(module)

    private fun accessValues(standing: ModuleStanding.Allowed, module: ModuleScanner.InstalledModule) =
        mapOf(
            "accepted" to accepted(standing, module),
            "granted" to access.granted(module).sorted(),
        )

    /** What requestAccess produced. */
    sealed interface AccessRequest {
        data class Answered(val answer: Answer) : AccessRequest
        data class NeedsScreen(val packageName: String) : AccessRequest
    }

    /**
     * Has the user accepted this module yet?
     *
     * Already accepted and unlocked: the answer comes back now, and nothing is
     * shown. Otherwise the consent screen is asked for, if the caller can take
     * a callback.
     */
    fun requestAccess(uid: Int, hasCallback: Boolean = true): AccessRequest {
        val module = modules.forUid(uid)
        val allowed = module?.let { it.standing as? ModuleStanding.Allowed }
        val locked = module != null && allowed != null && sessions.isLocked(module.packageName)
        val accepted = module != null && access.decided(module)
        val granted = module?.let(access::granted) ?: emptySet()
        // Does not require an unlocked session, so a locked caller reaches the screen branch below
        // rather than failing here.
        val status = ModuleGate.status(allowed, accepted, locked, null, granted, needsUnlocked = false)

        val caller: Caller
        if (status != 0 || module == null || allowed == null) {
            return AccessRequest.Answered(Answer(status))
        } else {
            caller = Caller(module, allowed, locked)
        }

        // A locked session or a module not yet accepted both need the screen; a caller without a
        // callback could never get its result, so it gets 6 instead.
        if (caller.locked || !accepted(caller.standing, caller.module)) {
            if (!hasCallback) return AccessRequest.Answered(Answer(6))
            return AccessRequest.NeedsScreen(caller.packageName)
        }
        return AccessRequest.Answered(
            Answer(0, mapOf("locked" to false) + accessValues(caller.standing, caller.module)),
        )
    }

    /** Turn the screen's result back into an answer the binding call can make. */
    fun accessOutcome(module: ModuleScanner.InstalledModule?, cancelled: Boolean): Answer {
        val allowed = module?.standing as? ModuleStanding.Allowed
        if (module == null || allowed == null) return Answer(4)
        // Bastion may have been locked while the screen was up.
        if (sessions.isLocked(module.packageName)) return Answer(7)
        // Even a cancelled screen returns the current grants, with status 7.
        return Answer(
            if (cancelled) 7 else 0,
            accessValues(allowed, module),
        )
    }

    // ──────── session ────────

    /**
     * The host reports screen state.
     *
     * Checked without a capability and without requiring an unlocked session.
     */
    fun reportOnScreen(uid: Int, onScreen: Boolean, hasToken: Boolean = true): Answer {
        val module = modules.forUid(uid)
        val allowed = module?.let { it.standing as? ModuleStanding.Allowed }
        val locked = module != null && allowed != null && sessions.isLocked(module.packageName)
        val accepted = module != null && access.decided(module)
        val granted = module?.let(access::granted) ?: emptySet()
        val status = ModuleGate.status(allowed, accepted, locked, null, granted, needsUnlocked = false)
        if (status != 0 || module == null || allowed == null) return Answer(status)
        val caller = Caller(module, allowed, locked)
        // The token is checked after the gate, so a refused caller gets the gate's status, not 6.
        if (!hasToken) return Answer(6)
        sessions.onScreen(caller.packageName, onScreen, caller.standing.signer)
        // The lock state is read again after onScreen, which may have changed it.
        return Answer(0, mapOf("locked" to sessions.isLocked(caller.packageName)))
    }

    // ──────── item-acting calls ──────────────────────────────────────────────
    //
    // Each of these returns a [ScreenCall]: either an answer there and now
    // (refused, bad request), or a screen to put up so that a person decides.
    // None of them broadcasts and none of them starts an activity — this
    // class holds no context, so it cannot.

    private inline fun screenCall(uid: Int, capability: String, block: (Caller) -> ScreenCall?): ScreenCall {
        val module = modules.forUid(uid)
        val allowed = module?.let { it.standing as? ModuleStanding.Allowed }
        val locked = module != null && allowed != null && sessions.isLocked(module.packageName)
        val accepted = module != null && access.decided(module)
        val granted = module?.let(access::granted) ?: emptySet()
        // Every item-acting call needs an unlocked session.
        val status = ModuleGate.status(allowed, accepted, locked, capability, granted, true)
        if (status != 0 || module == null || allowed == null) return ScreenCall.Answered(Answer(status))
        // A block that returns null means the call passed and there is nothing to show, answered
        // as 0.
        return block(Caller(module, allowed, locked)) ?: ScreenCall.Answered(Answer(0))
    }

    private fun badRequest(): ScreenCall = ScreenCall.Answered(Answer(6))

    /** pickItem: ask for the picker for one of the host's item kinds. */
    fun pickHostItem(uid: Int, kind: String?, hasCallback: Boolean = true): ScreenCall =
        screenCall(uid, "links") { caller ->
            if (kind !in KINDS || !hasCallback) badRequest()
            else ScreenCall.Show(Screen.Pick(caller.packageName, kind!!))
        }

    /** openInHost: put the item up on Bastion. */
    suspend fun open(uid: Int, readRef: () -> Ref?): ScreenCall {
        // readRef is only called once the gate has passed.
        return screenCall(uid, "links") { caller ->
            val ref = readRef()
            // A single ref goes through the same list checks as resolve and setLinks.
            val refs = ref?.let { validRefs(listOf(it)) }
            if (ref == null || refs == null) {
                badRequest()
            } else {
                val r = refs.single()
                // Re-verified here, not by the caller that holds the ref.
                val title = items.title(r.kind, r.id)
                // An item that no longer exists is answered with 8 before any screen is asked for.
                if (title == null) ScreenCall.Answered(Answer(8))
                else ScreenCall.Show(Screen.Open(caller.packageName, r))
            }
        }
    }

    /** shareOut: ask for the share screen for the given text and optional summary. */
    fun share(uid: Int, text: String?, summary: String?, hasCallback: Boolean = true): ScreenCall =
        screenCall(uid, "share") { caller ->
            when {
                // Once text is known to be non-null and not blank, its length can be checked; a
                // null summary becomes an empty string on the screen.
                text.isNullOrBlank() -> badRequest()
                text.length > MAX_SHARE_TEXT -> badRequest()
                summary != null && summary.length > MAX_SHARE_SUMMARY -> badRequest()
                !hasCallback -> badRequest()
                else -> ScreenCall.Show(Screen.Share(caller.packageName, text, summary.orEmpty()))
            }
        }

    fun missingItemScreen(uid: Int, readRef: () -> Ref?, title: String?, editable: Boolean, hasCallback: Boolean = true): ScreenCall =
        screenCall(uid, "links") { caller ->
            val ref = readRef()
            val refs = ref?.let { validRefs(listOf(it)) }
            when {
                ref == null || refs == null -> badRequest()
                // The title must be a single line of at most 200 characters; one that trims to
                // empty is passed on as null.
                title != null && (title.length > MAX_TITLE || title.any { it == '\n' || it == '\r' }) -> badRequest()
                !hasCallback -> badRequest()
                else -> ScreenCall.Show(
                    Screen.Missing(
                        caller.packageName,
                        refs.single(),
                        title?.trim()?.takeIf { it.isNotEmpty() },
                        editable,
                    ),
                )
            }
        }

    /** The missing-item screen's result; no result means it was cancelled. */
    fun missingOutcome(result: String?): Answer =
        if (result == null) Answer(7, mapOf("result" to "cancelled"))
        else Answer(0, mapOf("result" to result))

    // A module without a moduleId gets 4. Activity is only recorded when something was deleted, as
    // "1 link" or "3 links".
    suspend fun forgetLinks(uid: Int): Answer = gated(uid, "links") { caller ->
        val id = caller.module.moduleId ?: return@gated Answer(4)
        val count = links.deleteAllFor(id)
        if (count > 0) {
            record(
                ModuleActivityEntity(
                    moduleId = id,
                    at = now(),
                    action = ACTION_LINKS_FORGOTTEN,
                    summary = if (count == 1) "1 link" else "$count links",
                    targetApp = null,
                ),
            )
        }
        Answer(0, mapOf("count" to count))
    }

    // ──────── screens ────────

    /** A screen the host is asked to show. */
    interface Screen {
        val packageName: String
        val requestKind: String

        class Share(override val packageName: String, val text: String, val summary: String) : Screen {
            override val requestKind: String get() = "share"

            /**
             * Only the package name is printed; the text and summary stay out of the string.
             */
            override fun toString() = "Share($packageName)"
        }
        data class Pick(override val packageName: String, val itemKind: String) : Screen {
            override val requestKind: String get() = "pick"
        }
        data class Open(override val packageName: String, val ref: Ref) : Screen {
            override val requestKind: String get() = "open"
        }
        class Missing(
            override val packageName: String,
            val ref: Ref,
            val title: String?,
            val editable: Boolean,
        ) : Screen {
            override val requestKind: String get() = "missing"

            /**
             * Only the package name is printed, not the ref or the title.
             */
            override fun toString() = "Missing($packageName)"

            /**
             * Equality compares all four fields, although toString shows only one.
             */
            override fun equals(other: Any?): Boolean =
                other is Missing &&
                    other.packageName == packageName &&
                    other.ref == ref &&
                    other.title == title &&
                    other.editable == editable

            /**
             * Hashes the same four fields equals compares, so the two stay consistent.
             */
            override fun hashCode(): Int = listOf(packageName, ref, title, editable).hashCode()
        }
    }

    /** What an item-acting call resolved to. */
    sealed interface ScreenCall {
        data class Answered(val answer: Answer) : ScreenCall
        data class Show(val screen: Screen) : ScreenCall
    }

    /** The share screen's result; a known target app is passed on. */
    fun shareOutcome(handedOff: Boolean, targetApp: String? = null): Answer =
        if (handedOff) {
            // targetApp is only present when it is known.
            Answer(0, mapOf("result" to "handed_off") + (targetApp?.let { mapOf("targetApp" to it) } ?: emptyMap()))
        } else {
            Answer(7, mapOf("result" to "cancelled"))
        }

    /** Gate status for screens: same rule, without the session lock. */
    fun screenStatus(module: ModuleScanner.InstalledModule?, capability: String): Int {
        val standing = module?.standing
        val accepted = module != null && access.decided(module)
        val granted = module?.let(access::granted) ?: emptySet()
        // The standing is passed as it is, not narrowed to Allowed, and the lock is never
        // considered.
        return ModuleGate.status(standing, accepted, locked = false, capability, granted)
    }

    /** Resolve a picked ref to something the module can store. Re-verified, not trusted. */
    suspend fun pickOutcome(ref: Ref): Answer {
        // The title is read again, so an item deleted after it was picked gives 8.
        val title = items.title(ref.kind, ref.id) ?: return Answer(8)
        return Answer(0, mapOf("kind" to ref.kind, "id" to ref.id, "title" to title))
    }

    // ──────── panel ────────

    /** Gate for the panel calls: ordinary gate, then signer, SDK level and the showing package. */
    private inline fun panelCall(uid: Int, sdkInt: Int, showing: () -> String?, block: (Caller) -> Answer): Answer {
        return gated(uid, "panel", needsUnlocked = true) { caller ->
            if (caller.standing.signer != ModuleSigner.PTG) return@gated Answer(3)
            if (sdkInt < 34) return@gated Answer(5)
            // showing is a lambda, so it is only called after the signer and SDK checks pass.
            if (showing() != caller.packageName) return@gated Answer(6)
            block(caller)
        }
    }

    /** endPanelSession. The checks in [panelCall] are the whole answer; the effect is the host's. */
    fun panelBack(uid: Int, sdkInt: Int, showing: () -> String?): Answer =
        panelCall(uid, sdkInt, showing) { Answer(0) }

    /** startContributeFromPanel. */
    fun startFromPanel(uid: Int, sdkInt: Int, hostUid: Int, showing: () -> String?, readHandle: () -> ModulePanel.Handle?): Answer =
        panelCall(uid, sdkInt, showing) { caller ->
            if (ModulePanel.mayStart(readHandle(), uid, hostUid)) {
                // mayStart gets both the calling uid and the host uid alongside the handle.
                Answer(0)
            } else {
                Answer(6)
            }
        }

    // ──────── identity ecosystem ────────

    /** The host's identity values, for a module with the identity grant. */
    fun identity(uid: Int): Answer = gated(uid, "identity") { _ ->
        val id = env.identity()
        Answer(0, mapOf(
            "mode" to id.mode,
            "role" to id.role,
            "callsign" to id.callsign,
            "team" to id.team,
        ))
    }

    /** Theme tokens plus the dark flag. */
    fun themeTokens(uid: Int): Answer = gated(uid, null, needsUnlocked = false) { _ ->
        Answer(0, env.themeTokens() + ("dark" to env.dark))
    }

    // ──────── links ────────

    /** Non-existent items come back as `exists:false`, not an error. */
    suspend fun resolve(uid: Int, refs: List<Ref>): Answer = resolve(uid) { refs }

    // One bad ref, or more than 32, fails the whole list with 6; items that are missing still come
    // back, with exists false.
    suspend fun resolve(uid: Int, readRefs: () -> List<Ref>?): Answer = gated(uid, "links") { caller ->
        val refs = validRefs(readRefs()) ?: return@gated Answer(6)
        val results = refs.map { ref ->
            val title = items.title(ref.kind, ref.id)
            mapOf(
                "kind" to ref.kind,
                "id" to ref.id,
                "exists" to (title != null),
                "title" to (title ?: ""),
            )
        }
        Answer(0, mapOf("items" to results))
    }

    /**
     * The write replaces the module's links **for that record**.
     */
    suspend fun setLinks(uid: Int, recordId: String?, refs: List<Ref>): Answer =
        setLinks(uid, recordId) { refs }

    suspend fun setLinks(uid: Int, recordId: String?, readRefs: () -> List<Ref>?): Answer = gated(uid, "links") { caller ->
        val moduleId = caller.module.moduleId ?: return@gated Answer(4)
        // recordId is opaque to the host and only used as a key.
        if (recordId.isNullOrBlank() || recordId.length > MAX_ID_LENGTH) {
            return@gated Answer(6)
        }
        val refs = validRefs(readRefs()) ?: return@gated Answer(6)
        // One timestamp for every link written by this call.
        val now = now()
        // Ref is a data class, so distinct() drops exact duplicates: refs [a, a, b] store two
        // links, all with the same createdAt.
        val links = refs.distinct().map { ref ->
            ModuleLinkEntity(
                moduleId = moduleId,
                recordId = recordId,
                kind = ref.kind,
                hostId = ref.id,
                createdAt = now,
            )
        }
        // An empty ref list passes validRefs, so it reaches replace as an empty list for this
        // record.
        this.links.replace(moduleId, recordId, links)
        Answer(0)
    }

    /**
     * The person deleted linked items and chose to remove the links: the host's links to them go,
     * and every module that linked them and speaks level [ModuleEvents.LEVEL_LINK_REASONS] or
     * higher is told, with the reason "removed".
     */
    suspend fun linksRemovedByUser(refs: Set<Ref>) {
        val rows = refs.flatMap { links.linksTo(it.kind, it.id) }
        if (rows.isEmpty()) return
        // Worked out from the rows read before the deletes, so the removed links still count.
        val recipients = ModuleEvents.linkRemovedRecipients(rows, refs, installed(), access)
        val levels = recipients.keys.associateWith { levelOf(it) ?: 0 }
        refs.forEach { links.deleteTo(it.kind, it.id) }
        ModuleEvents.removedByUserRecipients(recipients, levels).forEach { (packageName, removed) ->
            removed.forEach { tell(packageName, ModuleEvents.linkRemoved(it, "removed")) }
        }
    }

    /** Records a share hand-off in the module's activity: the chosen app and the summary, never the text. */
    suspend fun rememberShare(moduleId: String, action: String, targetApp: String?, summary: String) {
        record(ModuleActivityEntity(moduleId = moduleId, at = now(), action = action, summary = summary, targetApp = targetApp))
    }

    /** The access screen ended: an answered module that is not in Tools yet is added there. */
    suspend fun accessAnswered(packageName: String, ending: ModuleAccessFlow.Ending) {
        if (ModuleAccessFlow.putsInTools(ending, inTools(packageName))) addToTools(packageName)
    }

    /** Whether the caller passes the gate as a listener. */
    fun mayListen(uid: Int): Boolean = listenerPackage(uid) != null

    /** The caller's package if it passes the gate, else null. */
    fun listenerPackage(uid: Int): String? {
        val module = modules.forUid(uid)
        val allowed = module?.let { it.standing as? ModuleStanding.Allowed }
        val locked = module != null && allowed != null && sessions.isLocked(module.packageName)
        val accepted = module != null && access.decided(module)
        val granted = module?.let(access::granted) ?: emptySet()
        // No capability and no unlocked session are needed to listen.
        if (ModuleGate.status(allowed, accepted, locked, null, granted, false) != 0 ||
            module == null ||
            allowed == null
        ) return null
        return Caller(module, allowed, locked).packageName
    }

    private fun validRefs(refs: List<Ref>?): List<Ref>? {
        // A null list or more than 32 refs rejects the whole call; an empty list passes.
        if (refs == null || refs.size > MAX_REFS) return null
        // Malformed refs do not reach the real store.
        if (refs.any { it.kind !in KINDS || it.id.isBlank() || it.id.length > MAX_ID_LENGTH }) return null
        // Returned unchanged, duplicates included; callers that store them dedupe themselves.
        return refs
    }

    companion object {
        /**
         * Applies to item ids and to recordId alike.
         */
        const val MAX_ID_LENGTH = 256
        const val MAX_REFS = 32

        const val ACTION_LINKS_FORGOTTEN = "links_forgotten"

        const val MAX_SHARE_TEXT = 100_000
        const val MAX_SHARE_SUMMARY = 200
        const val MAX_TITLE = 200

        /**
         * Only these kinds pass validRefs and pickHostItem.
         */
        val KINDS = setOf("waypoint", "document", "tool")
    }
}
