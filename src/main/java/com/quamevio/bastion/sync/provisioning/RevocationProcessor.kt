package com.quamevio.bastion.sync.provisioning

import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.database.MapPackageDao
import com.quamevio.bastion.emergency.EmergencyPinRepository
import java.io.File

/**
 * Applies the revocation list — books, maps and app versions commanded off
 * the device.
 *
 *   • APP — block the versionCode in [RevocationStore].
 *   • MAP — delete the file and remove the MapPackageEntity.
 *   • DOCUMENT — delete the file, remove the document and any emergency pins.
 *
 * [process] returns a count, and the purged items are stored in [lastPurged].
 */
class RevocationProcessor(
    private val documentDao: DocumentDao,
    private val mapPackageDao: MapPackageDao,
    private val emergencyPins: EmergencyPinRepository,
    private val store: RevocationStore,
) {

    /** Items purged/blocked in the most recent [process] call. */
    var lastPurged: List<Pair<String, String>> = emptyList()
        private set

    /**
     * Apply [revocations]. Returns the number of items that were actually purged
     * (maps/books removed, or app versionCodes newly blocked).
     */
    suspend fun process(revocations: List<ProvisioningBundle.Revocation>): Int {
        val purged = mutableListOf<Pair<String, String>>()
        var count = 0
        for (r in revocations) {
            val ref = r.ref.trim()
            // Blank references are skipped and never stored as blocked.
            if (ref.isEmpty()) continue
            // Unknown kinds purge nothing, but their reference is still stored as blocked below.
            when (r.kind) {
                "APP" -> {
                    // Only counts when the stored block doesn't already cover this version.
                    val blockedUpTo = store.appBlockedUpTo(ref)
                    // A missing maxVersion means every version, so it counts unless the stored
                    // block already reaches Long.MAX_VALUE. With 120 stored, a revocation up to
                    // 150 counts, but one up to 100 does not.
                    if (blockedUpTo == null || blockedUpTo < (r.maxVersion ?: Long.MAX_VALUE)) {
                        purged += "app" to ref
                        count++
                    }
                }
                "MAP" -> mapPackageDao.getByMd5(ref)?.let { row ->
                    runCatching { File(row.filePath).delete() }
                    // A failed file delete is swallowed, and the row is still removed.
                    mapPackageDao.delete(row.id)
                    purged += "map" to row.name
                    count++
                }
                "DOCUMENT" -> documentDao.getByMd5(ref)?.let { doc ->
                    runCatching { File(doc.filePath).delete() }
                    documentDao.deleteDocument(doc.id)
                    emergencyPins.unpinEverywhere(EmergencyPinKind.DOCUMENT, doc.id)
                    purged += "book" to doc.title
                    count++
                }
            }
            // Remember every revocation: apps by version, everything else by reference.
            if (r.kind == "APP") store.blockApp(ref, r.maxVersion) else store.block(ref)
        }
        // If a DAO call throws, this is never reached and the previous list stays.
        lastPurged = purged
        return count
    }
}
