package com.quamevio.bastion.maps

import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.MapPackageEntity
import com.quamevio.bastion.maps.model.MapFormat
import java.io.File
import java.util.UUID

/** Registers a file in place, without copying it. */
suspend fun MapImporter.ingestInPlaceResult(file: File, activeProfile: OperationalProfile): MapImportResult {
        val format = MapFormat.fromFileName(file.name)
            ?: return MapImportResult.Rejected("Unsupported format: ${file.name}")
        // Look up by path first: a hit means this file already is a package,
        // so re-measure it instead of importing it again.
        val byPath = mapPackageDao.getAllOnce().firstOrNull { it.filePath == file.absolutePath }
        val md5 = md5Of(file)
            ?: return MapImportResult.Failed("Could not read ${file.name}")
        if (byPath != null) {
            return updateInPlace(byPath, file, format, md5)
        }
        // The bundled base world always dedups silently.
        if (md5 == bundledBaseMd5() || md5 == "a2ae45588ae6a8adbf3fdc02dbb19281") {
            file.delete()
            val base = mapPackageDao.getById("base-world")
            return if (base != null) MapImportResult.Duplicate(base)
            else MapImportResult.Rejected("Bundled base layer \u2014 every device already has it")
        }
        // A recalled map must not be re-added.
        if (revocationStore.isBlocked(md5)) {
            return MapImportResult.Rejected("\"${file.name}\" was recalled and cannot be re-added")
        }
        mapPackageDao.getByMd5(md5)?.let { dup ->
            // Same bytes under another path: drop this copy only while the
            // known one is still a readable file; otherwise the package
            // takes this copy as its file.
            if (dup.filePath != file.absolutePath) {
                if (java.io.File(dup.filePath).isFile) {
                    file.delete()
                } else {
                    val relinked = dup.copy(filePath = file.absolutePath)
                    mapPackageDao.upsert(relinked)
                    return MapImportResult.Duplicate(relinked)
                }
            }
            return MapImportResult.Duplicate(dup)
        }
        // An MBTiles file that can't be read is rejected before it becomes a package.
        val enrichment = enrich(file, format)
        if (format == MapFormat.MBTILES && enrichment == null) {
            return MapImportResult.Rejected("\"${file.name}\" is not a readable MBTiles package")
        }
        val entity = MapPackageEntity(
            id = UUID.randomUUID().toString(),
            name = file.name.substringBeforeLast('.'),
            filePath = file.absolutePath,
            format = format.name,
            aorTag = activeProfile.aor?.name,
            sizeBytes = file.length(),
            boundsJson = enrichment?.boundsJson,
            minZoom = enrichment?.minZoom,
            maxZoom = enrichment?.maxZoom,
            importedAt = System.currentTimeMillis(),
            lastUsedAt = null,
            md5 = md5,
        )
        mapPackageDao.upsert(entity)
        return MapImportResult.Success(entity)
}
