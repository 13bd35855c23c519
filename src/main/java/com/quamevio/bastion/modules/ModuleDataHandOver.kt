package com.quamevio.bastion.modules

import android.content.Context
import com.quamevio.bastion.sync.ModuleDataInbox
import com.quamevio.bastion.sync.ModuleDataLayout
import com.quamevio.bastion.sync.ModuleDataSync
import com.quamevio.bastion.sync.model.SyncLogItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hands held module data payloads to the modules that own them, and delivers withdrawals.
 *
 * A payload whose module is not installed or not allowed stays held for a later pass, and so
 * does a withdrawal that could not be delivered.
 */
class ModuleDataHandOver(
    private val scanner: ModuleScanner,
    private val calls: ModuleDataCalls,
    private val inbox: ModuleDataInbox,
    private val notifier: ToolUpdateNotifier?,
) {

    /** What one pass did. */
    data class Outcome(
        val log: List<SyncLogItem>,
        /** Lines for payloads that were dropped, with the reason. */
        val errors: List<String>,
        /** Payloads the modules accepted. */
        val handed: List<Handed> = emptyList(),
    )

    /** One payload a module accepted. */
    data class Handed(
        val moduleId: String,
        val source: String,
        val dataId: String,
        val team: String?,
        val result: String,
        /** The payload's own title, not the one the module reported back. */
        val indexTitle: String?,
        /** The module's label at the time. */
        val moduleName: String,
        /** The line this payload wrote to the sync log. */
        val log: SyncLogItem,
    )

    /**
     * Runs one pass, optionally limited to one module. The inbox is updated as payloads are
     * handed over or dropped.
     */
    suspend fun run(onlyModuleId: String? = null): Outcome {
        val held = inbox.held().filter { onlyModuleId == null || it.moduleId == onlyModuleId }
        val withdrawals = inbox.pendingWithdrawals()
        /**
         * Withdrawals stay unfiltered for the loop below; the filter here only decides whether a
         * pass has any work.
         */
        if (held.isEmpty() && withdrawals.none { onlyModuleId == null || it.moduleId == onlyModuleId }) {
            return Outcome(emptyList(), emptyList())
        }
        /**
         * A failed scan counts as no modules installed, so held payloads are only logged as
         * waiting and every withdrawal stays pending; nothing is dropped.
         */
        val modules = withContext(Dispatchers.IO) { runCatching { scanner.scan() }.getOrDefault(emptyList()) }
        val log = mutableListOf<SyncLogItem>()
        val errors = mutableListOf<String>()
        val handed = mutableListOf<Handed>()

        for (h in held) {
            // A module that is installed but not allowed is treated like a missing one.
            val module = modules.firstOrNull { it.moduleId == h.moduleId && it.standing is ModuleStanding.Allowed }
            if (module == null) {
                log += SyncLogItem(SyncLogItem.Action.WAITING, "tool data", h.title ?: h.moduleId, h.place)
                continue
            }
            val carrier = ModuleData.Source(h.lane, h.callsign, h.role, h.team, h.at)
            when (val result = calls.import(module.packageName, h.file, "replace", carrier, h.dataId, h.schemaVersion)) {
                is ModuleData.Result.Ok -> {
                    val title = result.value.title ?: h.title ?: h.moduleId
                    // The payload leaves the inbox only after the module accepted it.
                    inbox.handedOver(h.moduleId, h.source, h.dataId, title)
                    inbox.drop(h.moduleId, h.source)
                    // Results other than "applied" and "held" are logged as handed over, marked as
                    // no change.
                    val why = when (result.value.result) {
                        "applied" -> SyncLogItem(SyncLogItem.Action.HANDED_OVER, "tool data", title, h.place)
                        "held" -> SyncLogItem(SyncLogItem.Action.HELD_FOR_REVIEW, "tool data", title, h.place)
                        else -> SyncLogItem(SyncLogItem.Action.HANDED_OVER, "tool data", "$title (no change)", h.place)
                    }
                    log += why
                    // No notice is posted when the layout returns null or there is no notifier.
                    ModuleDataLayout.notice(result.value.result, result.value.active, title, h.place, module.label)
                        ?.let { notifier?.post(module.packageName, it) }
                    handed += Handed(h.moduleId, h.source, h.dataId, h.team, result.value.result, h.title, module.label, why)
                }
                is ModuleData.Result.Failed -> when {
                    // These payloads are dropped instead of being kept for a later pass.
                    result.failure == ModuleData.Failure.TOO_LARGE ||
                        (result.failure == ModuleData.Failure.MODULE_STATUS && result.status == 6) -> {
                        // Only these two failures drop the payload; any other failure leaves it
                        // held for a later pass.
                        inbox.drop(h.moduleId, h.source)
                        errors += "${h.title ?: h.moduleId} from ${h.place}: ${ModuleDataSync.why(result)}; it was not kept"
                    }
                    else -> {
                        log += SyncLogItem(SyncLogItem.Action.WAITING, "tool data", "${h.title ?: h.moduleId} (${ModuleDataSync.why(result)})", h.place)
                    }
                }
            }
        }

        // Withdrawals that could not be delivered stay pending for the next pass.
        val still = mutableListOf<ModuleDataInbox.PendingWithdrawal>()
        for (w in withdrawals) {
            // Withdrawals for other modules are kept untouched when the pass is limited to one
            // module, since the list is overwritten below.
            if (onlyModuleId != null && w.moduleId != onlyModuleId) { still += w; continue }
            val module = modules.firstOrNull { it.moduleId == w.moduleId && it.standing is ModuleStanding.Allowed }
            if (module == null) { still += w; continue }
            // The sending team is passed as the team.
            val carrier = ModuleData.Source(w.lane, w.callsign, team = w.team, at = w.at)
            when (val result = calls.withdrawn(module.packageName, carrier, w.dataId, w.at)) {
                is ModuleData.Result.Ok -> {
                    inbox.withdrawalDelivered(w.moduleId, w.source, w.dataId)
                    log += SyncLogItem(SyncLogItem.Action.WITHDRAWN, "tool data", w.title ?: w.moduleId, w.place)
                }
                is ModuleData.Result.Failed -> still += w
            }
        }
        /**
         * This replaces the whole pending list, so every withdrawal not delivered in this pass
         * must already be in still, or it would be lost.
         */
        inbox.setPendingWithdrawals(still)
        return Outcome(log, errors, handed)
    }

    companion object {
        fun of(context: Context): ModuleDataHandOver {
            val host = ModuleHost.get(context)
            return ModuleDataHandOver(
                host.scanner,
                host.data,
                ModuleDataInbox.of(context),
                ToolUpdateNotifier(context.applicationContext),
            )
        }
    }
}
