/*
 * Room row for content_sources, one per md5 and sourceUri pair, also holding its tree URI, label
 * and last-seen time.
 */
package com.quamevio.bastion.database

import androidx.room.Entity

@Entity(
  tableName = "content_sources",
  primaryKeys = ["md5", "sourceUri"],
)
data class ContentSourceEntity(
  val md5: String,
  val sourceUri: String,
  val treeUri: String,
  val label: String,
  val lastSeenAt: Long,
)
