package com.quamevio.bastion.database

import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.library.model.FtsSource

/**
 * Fields after md5 have defaults, so a caller that omits them gets FTS source NONE, COPIED
 * storage, no source Uri or relative path, and available set to true.
 */
data class DocumentEntity(
    val id: String,

    val title: String,
    val filePath: String,
    val format: DocumentFormat,

    val primaryCategoryId: String?,
    val aorTag: String?,

    val importedAt: Long,
    val lastOpenedAt: Long?,
    val readingPositionJson: String?,
    val md5: String,
    val ftsSource: FtsSource = FtsSource.NONE,

    /** Storage mode of the document; COPIED unless set otherwise. */
    val storageMode: String = "COPIED",

    /** Source Uri of the document; null by default. */
    val sourceUri: String? = null,

    /** Whether the document is currently available; true by default. */
    val available: Boolean = true,

    /** Relative display path of the document; null by default. */
    val relativePath: String? = null,
)
