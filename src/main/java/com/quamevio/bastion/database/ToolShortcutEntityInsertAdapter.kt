/*
 * Writes a whole ToolShortcutEntity into tool_shortcuts with INSERT OR REPLACE. Each property is
 * bound to the placeholder at the same position as its column in the list, so the column order and
 * the bind indices must change together.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ToolShortcutEntityInsertAdapter : EntityInsertAdapter<ToolShortcutEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `tool_shortcuts` (`id`,`packageName`,`customLabel`,`primaryCategoryId`,`aorTag`,`sortOrder`,`pinnedToEmergency`,`loadoutId`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ToolShortcutEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.packageName)
    statement.bindText(3, entity.customLabel)
    // Nullable text columns get an explicit NULL binding when the property is null. The same
    // pattern repeats for aorTag and loadoutId.
    val _tmpPrimaryCategoryId: String? = entity.primaryCategoryId
    if (_tmpPrimaryCategoryId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpPrimaryCategoryId)
    }
    val _tmpAorTag: String? = entity.aorTag
    if (_tmpAorTag == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpAorTag)
    }
    statement.bindLong(6, entity.sortOrder.toLong())
    // The Boolean is stored as 1 or 0, which is what the DAO's pinnedToEmergency = 1 filters
    // match.
    val _tmp: Int = if (entity.pinnedToEmergency) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    val _tmpLoadoutId: String? = entity.loadoutId
    if (_tmpLoadoutId == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpLoadoutId)
    }
  }
}
