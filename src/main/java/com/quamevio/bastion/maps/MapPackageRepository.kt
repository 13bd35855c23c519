package com.quamevio.bastion.maps

import android.content.Context
import android.net.Uri
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.MapPackageDao
import com.quamevio.bastion.database.MapPackageEntity
import com.quamevio.bastion.maps.model.MapFormat
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Public surface for the map-package library. Listing reads through the DAO;
 * ingestion and everything else is delegated to [MapImporter].
 */
class MapPackageRepository(
    private val dao: MapPackageDao,
    private val importer: MapImporter
) {
    companion object {
        /**
         * The importer gets the same DAO, so listing and ingestion work on the same table.
         */
        fun create(context: Context, dao: MapPackageDao): MapPackageRepository =
            MapPackageRepository(dao, MapImporter(context, dao))
    }

    /** Installed packages, live. */
    fun observeAll(): Flow<List<MapPackageEntity>> = dao.observeAll()

    /**
     * formatHint defaults to null and is passed to the importer unchanged.
     */
    suspend fun importFrom(
        uri: Uri,
        activeProfile: OperationalProfile,
        formatHint: MapFormat? = null
    ): MapImportResult = importer.importFrom(uri, activeProfile, formatHint)

    /** Adopt a file already in managed storage. See [MapImporter.ingestInPlace]. */
    suspend fun ingestInPlace(file: File, activeProfile: OperationalProfile): MapImportResult {
        return importer.ingestInPlace(file, activeProfile)
    }

    /**
     * Deletion goes through the importer, not the DAO, like every operation except listing.
     */
    suspend fun delete(pkg: MapPackageEntity) = importer.delete(pkg)

    /** Pull-sync guard: whether the download of this MD5 / file name can be skipped.
     * See [MapImporter.skipSyncDownload]. */
    suspend fun skipSyncDownload(md5: String, fileName: String): Boolean {
        // Pure pass-through; the skip rule is defined by the importer.
        return importer.skipSyncDownload(md5, fileName)
    }

    /** Pull-sync guard: whether this MD5 / file name must be refused.
     * See [MapImporter.refusedBySync]. */
    suspend fun refusedBySync(md5: String, fileName: String): Boolean {
        // Pure pass-through; the refusal rule is defined by the importer.
        return importer.refusedBySync(md5, fileName)
    }

    /** See [MapImporter.installBundledBaseIfPresent]. */
    suspend fun installBundledBaseIfPresent(): MapPackageEntity? = importer.installBundledBaseIfPresent()

    /** See [MapImporter.migrateLegacyBase]. */
    suspend fun migrateLegacyBase(): MapPackageEntity? = importer.migrateLegacyBase()

    /** Index files present in managed storage but not yet catalogued; returns the count
     * reported by [MapImporter.reconcileUnmanagedFiles]. */
    suspend fun reconcileUnmanagedFiles(activeProfile: OperationalProfile): Int =
        importer.reconcileUnmanagedFiles(activeProfile)

    /** List the importable files under the picked tree. */
    suspend fun listImportableTree(treeUri: Uri): MapImporter.TreeListing =
        importer.listImportableTree(treeUri)
}
