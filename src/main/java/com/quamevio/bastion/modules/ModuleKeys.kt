package com.quamevio.bastion.modules

import com.quamevio.bastion.database.ModuleActivityEntity
import java.util.concurrent.CancellationException

/**
 * Formatting of signing-key fingerprints for people, and removal of a
 * remembered key once a module's key has changed.
 */
object ModuleKeys {

    /** Activity action recorded when a remembered key is removed. */
    const val ACTION_KEY_REMOVED = "key_removed"
    /** Groups per line in [grouped]. */
    private const val GROUPS_PER_LINE = 8

    /**
     * A 64-character fingerprint gives 16 groups of four, shown on two lines of eight.
     */
    private const val GROUP = 4

    /** The fingerprint in lower case, in groups of four, eight groups per line. */
    fun grouped(fingerprint: String): String =
        fingerprint.trim().lowercase().chunked(GROUP).chunked(GROUPS_PER_LINE)
            .joinToString("\n") { it.joinToString(" ") }

    /** The fingerprints of a module, each in its own block, sorted. */
    fun shown(certs: Set<String>): List<String> =
        certs.map { it.trim().lowercase() }.sorted().map(::grouped)

    /**
     * A short label, not a comparison tool. Each fingerprint shows its first
     * four groups, with an ellipsis when it is longer; several are joined with " + ".
     */
    private const val SHORT_CHARS = 16

    /**
     * Lower-casing before sorting keeps the label the same for the same set. For
     * "ABCD1234EF567890AA" the label is "abcd 1234 ef56 7890…". A fingerprint of exactly 16
     * characters gets no ellipsis.
     */
    fun short(certs: Set<String>): String =
        certs.map { it.trim().lowercase() }.sorted().joinToString(" + ") {
            it.take(SHORT_CHARS).chunked(GROUP).joinToString(" ") +
                if (it.length > SHORT_CHARS) "…" else ""
        }

    /**
     * The activity entry for removing the remembered key, or null when the
     * module is not refused for a changed key, has no module id, or no key was
     * remembered.
     *
     * @param accepted the remembered fingerprints, from
     * [ModuleAccessStore.rememberedCerts].
     */
    fun removalRecord(
        module: ModuleScanner.InstalledModule,
        accepted: Set<String>?,
        at: Long,
    ): ModuleActivityEntity? {
        val standing = module.standing
        // Other refusal reasons keep the remembered key.
        if (standing !is ModuleStanding.Refused || standing.reason != RefusalReason.KEY_CHANGED) return null
        val moduleId = module.moduleId ?: return null
        if (accepted.isNullOrEmpty()) return null
        return ModuleActivityEntity(
            moduleId = moduleId,
            at = at,
            action = ACTION_KEY_REMOVED,
            summary = "Remembered key ${short(accepted)} removed. The module was then signed with " +
                short(module.facts.certs),
            targetApp = null,
        )
    }

    enum class Removal {
        REMOVED,
        /** There is nothing to remove. */
        NOT_CHANGED,
        /** The removal could not be recorded, so the key was kept. */
        NOT_RECORDED,
    }

    /**
     * Forgets the remembered key, but only when there is something to remove
     * and the removal was recorded first. If [record] throws, nothing is
     * forgotten.
     */
    suspend fun removeRememberedKey(
        module: ModuleScanner.InstalledModule,
        access: ModuleAccessStore,
        at: Long,
        record: suspend (ModuleActivityEntity) -> Unit,
        forget: (String) -> Unit = access::forget,
    ): Removal {
        // Every case where removalRecord gives null, including a missing module id, ends here as
        // NOT_CHANGED.
        val entity = removalRecord(module, access.rememberedCerts(module.packageName), at)
            ?: return Removal.NOT_CHANGED
        try {
            record(entity)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Keep the key when the removal could not be recorded.
            return Removal.NOT_RECORDED
        }
        // Forgetting comes only after recording succeeded, so a key is never dropped without its
        // activity entry.
        forget(module.packageName)
        return Removal.REMOVED
    }
}
