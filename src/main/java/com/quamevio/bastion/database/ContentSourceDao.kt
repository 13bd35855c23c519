/*
 * Declares the Room queries for content_sources, which records each place an md5 was seen: a
 * source URI under a tree URI, with a label and last-seen time.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContentSourceDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsert(source: ContentSourceEntity)

  @Query("SELECT * FROM content_sources WHERE md5 = :md5")
  suspend fun forMd5(md5: String): List<ContentSourceEntity>

  @Query("SELECT * FROM content_sources")
  suspend fun all(): List<ContentSourceEntity>

  /**
   * With GROUP BY treeUri and no aggregate, each tree gives one row whose other columns SQLite
   * takes from some row of that group.
   */
  @Query("SELECT * FROM content_sources GROUP BY treeUri ORDER BY label")
  suspend fun distinctTrees(): List<ContentSourceEntity>

  /**
   * Changes only lastSeenAt on an existing row; no row matching md5 and sourceUri means nothing
   * happens.
   */
  @Query("UPDATE content_sources SET lastSeenAt = :ts WHERE md5 = :md5 AND sourceUri = :sourceUri")
  suspend fun touch(md5: String, sourceUri: String, ts: Long)

  @Query("DELETE FROM content_sources WHERE treeUri = :treeUri")
  suspend fun deleteTree(treeUri: String)
}
