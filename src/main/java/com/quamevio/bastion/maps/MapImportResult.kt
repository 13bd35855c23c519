package com.quamevio.bastion.maps

import com.quamevio.bastion.database.MapPackageEntity

/**
 * The outcome of pulling a map file into the package library, so the UI can
 * phrase success, "already have it", "blocked" and "unreadable" differently.
 */
sealed interface MapImportResult {
    /** The package was registered. */
    data class Success(val pkg: MapPackageEntity) : MapImportResult

    /** This exact file is already in the library (by md5 or by path). */
    data class Duplicate(val existing: MapPackageEntity) : MapImportResult

    /**
     * Recognised but refused by policy, e.g. a map that was recalled or the
     * bundled base layer. Distinct from [Failed] (can't read the file).
     */
    data class Rejected(val reason: String) : MapImportResult

    /** Could not read/register. */
    data class Failed(val reason: String) : MapImportResult

    /** A CoT position rather than a tile file, carried alongside its [base] result. */
    data class CotPoint(
        val base: Success,
        val lat: Double,
        val lng: Double,
        val label: String,
    ) : MapImportResult
}
