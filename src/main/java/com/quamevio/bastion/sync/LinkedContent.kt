package com.quamevio.bastion.sync

import android.content.pm.PackageManager
import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.WaypointDao
import com.quamevio.bastion.maps.WaypointSyncArtifact
import com.quamevio.bastion.modules.ModuleHostCore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The linked-object slice of what to send to a module: per ref, the *held*
 * object's size/name on this device, checked against what the recipient
 * already has (waypoint ids and document MD5s). Loads the held refs in one
 * IO batch, then defers to [ModuleDataLinks.linked].
 */
class LinkedContent(
    private val waypoints: WaypointDao,
    private val documents: DocumentDao,
    private val packageManager: PackageManager?,
) {
    suspend fun linked(
        rowKey: String,
        refs: List<ModuleHostCore.Ref>,
        destWaypointIds: Set<String>?,
        destDocMd5s: Set<String>?,
    ): List<ModuleDataLinks.Linked> {
        if (refs.isEmpty()) return emptyList()
        val held = withContext(Dispatchers.IO) {
            // Duplicate refs collapse to one entry; unknown kinds map to null.
            refs.associate { ref ->
                ref to when (ref.kind) {
                    "waypoint" -> waypoints.getById(ref.id)?.let {
                        // Size is the UTF-8 byte length of the serialized artifact, not its
                        // character count: "é" adds 2 bytes.
                        ModuleDataLinks.Held(
                            it.id, it.title,
                            WaypointSyncArtifact.serialize(it).toByteArray(Charsets.UTF_8).size.toLong(),
                        )
                    }
                    "document" -> documents.getByMd5(ref.id)?.takeIf { sendable(it) }?.let {
                        // Size is null when the path is not a regular file, as for documents sent
                        // from a source URI, so the size is reported as unknown.
                        ModuleDataLinks.Held(it.id, it.title, File(it.filePath).takeIf(File::isFile)?.length())
                    }
                    else -> null
                }
            }
        }
        // Lookups rebuild the key from kind and id, so they find held entries only where Ref
        // compares by value.
        return ModuleDataLinks.linked(
            rowKey, refs,
            { held[ModuleHostCore.Ref("waypoint", it)] },
            { held[ModuleHostCore.Ref("document", it)] },
            ::appName, destWaypointIds, destDocMd5s,
        )
    }

    private fun appName(packageName: String): String? =
        packageManager?.let {
            // getApplicationInfo throws for packages not installed; that yields null.
            runCatching {
                it.getApplicationLabel(it.getApplicationInfo(packageName, 0)).toString()
            }.getOrNull()
        }

    /**
     * COPIED documents need an existing local file; other modes need a source URI.
     */
    private fun sendable(doc: DocumentEntity): Boolean =
        doc.available && when (doc.storageMode) {
            "COPIED" -> doc.filePath.isNotBlank() && File(doc.filePath).isFile
            else -> doc.sourceUri != null
        }

    companion object {
        /** Waypoint ids from a waypoint sync index, with the `.geojson` suffix removed. */
        fun waypointIds(index: Map<String, SyncIndex.Entry>?): Set<String> =
            (index ?: emptyMap()).keys.map { it.removeSuffix(".geojson") }.toSet()

        /** Document md5s from a document sync index. */
        fun documentMd5s(index: Map<String, SyncIndex.Entry>?): Set<String> =
            (index ?: emptyMap()).values.map { it.md5 }.toSet()
    }
}
