/*
 * Binds one shortcut-to-category pair into an INSERT OR IGNORE statement, so a row that would
 * break a table constraint is skipped instead of raising an error.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ToolShortcutCategoryInsertAdapter :
    EntityInsertAdapter<ToolShortcutCategoryEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `tool_shortcut_categories` (`shortcutId`,`categoryId`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ToolShortcutCategoryEntity) {
    statement.bindText(1, entity.shortcutId)
    statement.bindText(2, entity.categoryId)
  }
}
