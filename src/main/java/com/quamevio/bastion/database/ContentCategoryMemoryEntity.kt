/*
 * Room row linking an md5 to a category; each md5 and categoryId pair is one row.
 */
package com.quamevio.bastion.database

import androidx.room.Entity

@Entity(
  tableName = "content_category_memory",
  primaryKeys = ["md5", "categoryId"],
)
data class ContentCategoryMemoryEntity(
  val md5: String,
  val categoryId: String,
  val isPrimary: Boolean,
)
