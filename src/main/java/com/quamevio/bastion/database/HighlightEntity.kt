package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A user-marked region in a document. The marked text is kept in [snippet].
 *
 * For [KIND_TEXT], [startChar]/[endChar] hold character offsets in the
 * document text. For [KIND_REGION], the four rect floats describe a
 * rectangle on the page.
 */
@Entity(
    tableName = "highlights",
    foreignKeys = [ForeignKey(
        entity = DocumentEntity::class,
        parentColumns = ["id"],
        childColumns = ["docId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("docId")]
)
/**
 * Rows are removed by the database when their parent document is deleted, via CASCADE on docId.
 * Columns unused by a row's kind stay null.
 */
data class HighlightEntity(
    @PrimaryKey val id: String,
    val docId: String,
    val kind: String,        // one of the KIND_* constants
    val itemIndex: Int,      // page or section index
    val startChar: Int?,     // TEXT only
    val endChar: Int?,       // TEXT only
    val rectLeft: Float?,    // REGION only
    val rectTop: Float?,
    val rectWidth: Float?,
    val rectHeight: Float?,
    val snippet: String,
    val note: String,
    val createdAt: Long,
    /**
     * Per-format locator serialised as JSON; null when the row has none.
     */
    val locatorJson: String? = null
) {
    /**
     * These strings are stored verbatim in the kind column, so changing a value stops existing
     * rows from matching it.
     */
    companion object {
        const val KIND_TEXT = "TEXT"
        const val KIND_REGION = "REGION"
        const val KIND_PDF_TEXT = "PDF_TEXT"
        const val KIND_LOCATOR = "LOCATOR"
    }
}
