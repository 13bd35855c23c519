package com.quamevio.bastion.sync

import com.quamevio.bastion.modules.ModuleData
import com.quamevio.bastion.modules.ModuleDataCalls
import com.quamevio.bastion.modules.ModuleHostCore
import com.quamevio.bastion.modules.ModuleScanner
import com.quamevio.bastion.modules.ModuleStanding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class ModuleDataPickers(private val scanner: ModuleScanner, private val calls: ModuleDataCalls) {
    /** What is on this device and may leave it, grouped by module. Anything that
     *  cannot be read is left out. */
    suspend fun local(purpose: String): List<Local> {
        // A failed scan is treated as no modules installed, so the result is empty rather than an
        // error.
        val apps = withContext(Dispatchers.IO) {
            try {
                scanner.scan()
            } catch (e: Throwable) {
                emptyList<ModuleScanner.InstalledModule>()
            }
        }
        val out = ArrayList<Local>()
        // Modules with no id are skipped, since rows and place MD5s are matched by moduleId.
        for (app in apps.filter { it.standing is ModuleStanding.Allowed && it.moduleId != null }) {
            // Without the module's profile there is nothing to publish.
            val profile = (calls.profile(app.packageName) as? ModuleData.Result.Ok)?.value ?: continue
            // PERSONAL_ONLY content does not leave the device and is never offered.
            if (profile.shareability == "PERSONAL_ONLY") continue
            // Read only the items the module has cleared for this use.
            // A failed list leaves the module out.
            val items = (calls.listShareable(app.packageName, purpose) as? ModuleData.Result.Ok)?.value ?: continue
            out += Local(
                app.packageName, profile.moduleId, profile.name ?: app.label,
                items, profile.shareability, profile.editRoles,
            )
        }
        return out
    }

    /** What each module has already published, read once per module from its own
     *  export and set against what [there] lists for the place. The exports run
     *  alongside the listing. */
    suspend fun publishRows(
        local: List<Local>,
        there: suspend () -> List<ShareCurator.RemoteItem>,
        workDir: File,
        linksOf: suspend (String, List<ModuleHostCore.Ref>) -> List<ModuleDataLinks.Linked> =
            { _, _ -> emptyList() },
    ):
        Pair<List<ShareCurator.Candidate>, List<ShareCurator.RemoteItem>> =
        coroutineScope {
            // Every export is started before the place is listed, so the module exports and the
            // listing run at the same time instead of one after the other.
            val exports = local.map { l -> async { l to exportCheck(l, l.items.map { it.id }, workDir) } }
            val remote = there()
            // Each module's MD5 as the place lists it.
            val placeMd5 = remote.mapNotNull { e ->
                ModuleDataLayout.moduleIdOf(e.module)?.let { it to e.entry.md5 }
            }.toMap()
            // A module whose export failed has no dataId, so it reads as UNKNOWN and its rows
            // carry no note and are not marked published.
            val rows = exports.awaitAll().flatMap { (l, e) ->
                rows(l, publishState(e?.dataId, placeMd5[l.moduleId])).map {
                    // The export already names what each release references.
                    it.copy(links = linksOf(it.key, e?.refs ?: emptyList()))
                }
            }
            rows to remote
        }

    /** What each module offers, as transferable content for the Wi-Fi Direct
     *  transports, each item with the links its export references. */
    suspend fun peerRows(
        local: List<Local>,
        workDir: File,
        linksOf: suspend (String, List<ModuleHostCore.Ref>) -> List<ModuleDataLinks.Linked>,
    ): List<ContentPublisher.ShareItem> = coroutineScope {
        val wifi = forWifiDirect(local)
        val refs = local.map { l ->
            async {
                // Each item is exported on its own so its references can be told apart. An item
                // whose export fails gets no references, not an error.
                l.items.associate { itemKey(l.packageName, it.id) to (exportCheck(l, listOf(it.id), workDir)?.refs ?: emptyList()) }
            }
        }.awaitAll().fold(emptyMap<String, List<ModuleHostCore.Ref>>()) { acc, m -> acc + m }
        // The content travels with its attachments.
        wifi.map { it.copy(links = linksOf(it.id, refs[it.id] ?: emptyList())) }
    }

    /** Exports the given items to a scratch file in [workDir] and returns what the
     *  module reports, or null for no items or a failed export. The scratch file
     *  is always deleted. */
    private suspend fun exportCheck(l: Local, itemIds: List<String>, workDir: File): ModuleData.Exported? {
        // With no items there is nothing to export, so no scratch file is created.
        if (itemIds.isEmpty()) return null
        workDir.mkdirs()
        // The nanoTime suffix keeps exports of the same module that run at once from writing to
        // the same scratch file.
        val file = File(workDir, "check-${l.moduleId}-${System.nanoTime()}.data")
        try {
            return (calls.export(l.packageName, itemIds, file) as? ModuleData.Result.Ok)?.value
        } finally {
            // Runs even when the export call throws, so no scratch file is left behind in workDir.
            file.delete()
        }
    }

    companion object {
        /** How a module's local export compares with what the place holds.
         *  CHANGED is not counted as published. */
        enum class PublishState { NEW, SAME, CHANGED, UNKNOWN }

        /**
         * The order of checks matters: a failed local export is UNKNOWN even when the place holds
         * nothing, so it is never reported as NEW.
         */
        fun publishState(localMd5: String?, placeMd5: String?): PublishState = when {
            localMd5 == null -> PublishState.UNKNOWN
            placeMd5 == null -> PublishState.NEW
            localMd5 == placeMd5 -> PublishState.SAME
            else -> PublishState.CHANGED
        }

        /**
         * NEW and UNKNOWN produce the plain candidates with no note.
         */
        fun rows(l: Local, state: PublishState): List<ShareCurator.Candidate> = when (state) {
            PublishState.SAME -> candidates(l).map {
                it.copy(
                    detail = listOfNotNull(it.detail, SAME_NOTE).joinToString(" \u00b7 "),
                )
            }
            // A changed item gets its own note.
            PublishState.CHANGED -> candidates(l).map {
                it.copy(
                    detail = listOfNotNull(it.detail, CHANGED_NOTE).joinToString(" \u00b7 "),
                )
            }
            else -> candidates(l)
        }

        /** What may be sent up to the place: only what the module named
         *  TEAM_SHAREABLE, and only where [role] is among its edit roles. */
        fun forServer(local: List<Local>, role: String): List<Local> =
            local.filter { it.shareability == "TEAM_SHAREABLE" && role in it.editRoles }

        /** What goes out over the open Wi-Fi transports: only what a module declared
         *  shareable over P2P or to the team. */
        fun forWifiDirect(local: List<Local>): List<ContentPublisher.ShareItem> =
            local.asSequence()
                .filter { it.shareability == "P2P_OPT_IN" || it.shareability == "TEAM_SHAREABLE" }
                .flatMap { l ->
                    l.items.asSequence().map {
                        val name = l.name
                        // With a module named "Notes" and an item with no detail, detail reads
                        // "Notes".
                        ContentPublisher.ShareItem(
                            id = itemKey(l.packageName, it.id),
                            title = it.title,
                            kind = ContentPublisher.ShareKind.MODULE,
                            detail = listOfNotNull(name, it.detail).joinToString(" \u00b7 "),
                        )
                    }
                }.toList()

        /** A local item's stable key --- the package and its item id, so two modules
         *  with the same item id do not collide. */
        fun itemKey(packageName: String, itemId: String): String = "$packageName|$itemId"

        /** Groups `package|item` keys by package; keys without a separator are dropped. */
        fun byPackage(keys: Collection<String>): Map<String, List<String>> {
            // Only the first '|' splits, so "a.b|x|y" groups under "a.b" as item "x|y".
            val out = keys.filter { it.contains('|') }
                .groupBy { it.substringBefore('|') }
                .mapValues { (_, v) -> v.map { it.substringAfter('|') } }
            return out
        }

        const val SAME_NOTE = "published, no changes"
        const val CHANGED_NOTE = "changed since it was published"

        /** Module content as offers, keyed so a pick can be traced back to the
         *  module and item that produced it. */
        fun candidates(l: Local): List<ShareCurator.Candidate> = l.items.map {
            // The key carries a "module:" prefix to mark its source, while localId stays the bare
            // package|item key.
            ShareCurator.Candidate(
                key = "module:" + itemKey(l.packageName, it.id),
                kind = ContentPublisher.ShareKind.MODULE,
                title = it.title,
                detail = listOfNotNull(l.name, it.detail, "on this device").joinToString(" \u00b7 "),
                category = null,
                md5 = null,
                localId = itemKey(l.packageName, it.id),
            )
        }

        // A release of a single item reads by that item's title; anything else
        // reads by the module's name.
        fun publishedTitle(
            items: List<String>,
            titles: Map<String, String>,
            moduleName: String?,
        ): String? {
            val single = items.singleOrNull()
            // An empty list, several items or a single item with no known title all fall back to
            // the module name, which may be null.
            return single?.let { titles[it] } ?: moduleName
        }
    }

    /** One module's offer, read from the module itself. */
    data class Local(
        val packageName: String,
        val moduleId: String,
        val name: String,
        val items: List<ModuleData.Item>,
        val shareability: String,
        val editRoles: Set<String>,
    )
}
