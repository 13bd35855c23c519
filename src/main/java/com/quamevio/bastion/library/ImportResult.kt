package com.quamevio.bastion.library

import com.quamevio.bastion.database.DocumentEntity

/** Outcome of one import attempt. */
sealed interface ImportResult {
    /**
     * The import went through; warning carries a non-fatal note, or null when there is none.
     */
    data class Success(val document: DocumentEntity, val warning: String? = null) : ImportResult

    /** The import was refused, with the reason. */
    data class Rejected(val reason: String) : ImportResult

    /** The document already exists in the library. */
    data class Duplicate(val existing: DocumentEntity) : ImportResult

    data class Failed(val reason: String) : ImportResult
}
