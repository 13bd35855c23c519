/*
 * Stores category choices per md5. remember turns an optional primary id and secondary ids into
 * rows, flagging only the primary, and upserts them.
 */
package com.quamevio.bastion.database

interface ContentCategoryMemoryDao {
    suspend fun upsert(rows: List<ContentCategoryMemoryEntity>)

    suspend fun forMd5(md5: String): List<ContentCategoryMemoryEntity>

    suspend fun remember(md5: String, primaryId: String?, secondaryIds: Collection<String>) {
        val rows = buildList {
            primaryId?.let { add(ContentCategoryMemoryEntity(md5, it, true)) }
            // Filtering out the primary stops one id being added twice, flagged both true and
            // false.
            secondaryIds
                .filter { it != primaryId }
                .forEach { add(ContentCategoryMemoryEntity(md5, it, false)) }
        }
        if (rows.isNotEmpty()) upsert(rows)
    }
}
