/*
 * Implements ToolShortcutDao over a RoomDatabase. Reads that return tool_shortcuts rows go through
 * __queryShortcuts, single-statement writes go through __execute, and inserts go through two
 * adapters, one for shortcuts and one for secondary-category links. Each Flow watches exactly one
 * table: observeAllSecondaries watches tool_shortcut_categories, and the others watch
 * tool_shortcuts. addSecondaryCategory and setPrimaryCategoryExclusive run the interface's own
 * bodies inside one transaction, so the several calls those bodies make commit together or roll
 * back together.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class ToolShortcutDao_Impl(
  __db: RoomDatabase,
) : ToolShortcutDao {
  private val __db: RoomDatabase

  /**
   * One adapter per entity type this DAO inserts; both are created once in init.
   */
  private val __insertAdapterOfToolShortcutEntity: EntityInsertAdapter<ToolShortcutEntity>

  private val __insertAdapterOfToolShortcutCategoryEntity: EntityInsertAdapter<ToolShortcutCategoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfToolShortcutEntity = ToolShortcutEntityInsertAdapter()
    this.__insertAdapterOfToolShortcutCategoryEntity = ToolShortcutCategoryInsertAdapter()
  }

  public override fun observeAll(): Flow<List<ToolShortcutEntity>> {
    // Rows with no primary category come first (CASE gives 0), then rows with one. Each group is
    // sorted by customLabel without regard to case. Example: "beta" and "alpha2" with no category,
    // "Alpha" with one, come out as alpha2, beta, Alpha. SQLite's LOWER folds only ASCII letters.
    val _sql: String = "SELECT * FROM tool_shortcuts ORDER BY CASE WHEN primaryCategoryId IS NULL THEN 0 ELSE 1 END, LOWER(customLabel) ASC"
    return createFlow(__db, false, arrayOf("tool_shortcuts")) { _connection ->
      __queryShortcuts(_connection, _sql)
    }
  }

  public override suspend fun getAllOnce(): List<ToolShortcutEntity> {
    // No ORDER BY, so the row order is whatever SQLite returns.
    val _sql: String = "SELECT * FROM tool_shortcuts"
    return performSuspending(__db, true, false) { _connection ->
      __queryShortcuts(_connection, _sql)
    }
  }

  public override suspend fun getById(id: String): ToolShortcutEntity? {
    val _sql: String = "SELECT * FROM tool_shortcuts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryShortcuts(_connection, _sql, id).firstOrNull()
    }
  }

  public override fun observePinned(): Flow<List<ToolShortcutEntity>> {
    // Pinned shortcuts of every loadout, since there is no loadoutId filter, ordered by sortOrder.
    val _sql: String = "SELECT * FROM tool_shortcuts WHERE pinnedToEmergency = 1 ORDER BY sortOrder ASC"
    return createFlow(__db, false, arrayOf("tool_shortcuts")) { _connection ->
      __queryShortcuts(_connection, _sql)
    }
  }

  public override suspend fun upsert(shortcut: ToolShortcutEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfToolShortcutEntity.insert(_connection, shortcut)
  }

  /**
   * A null categoryId reaches __execute as null and is bound as SQL NULL, which clears the primary
   * category.
   */
  public override suspend fun setPrimaryCategory(id: String, categoryId: String?): Unit =
      __execute("UPDATE tool_shortcuts SET primaryCategoryId = ? WHERE id = ?", categoryId, id)

  public override suspend fun delete(id: String): Unit = __execute("DELETE FROM tool_shortcuts WHERE id = ?", id)

  /**
   * pinned is passed as 1L or 0L so that __execute binds an integer. Every row with this loadout
   * and package changes, not just one.
   */
  public override suspend fun setPinned(
    loadoutId: String,
    packageName: String,
    pinned: Boolean,
  ): Unit = __execute("UPDATE tool_shortcuts SET pinnedToEmergency = ? WHERE loadoutId = ? AND packageName = ?", if (pinned) 1L else 0L, loadoutId, packageName)

  /**
   * sortOrder is widened to Long because __execute binds integers only when they are Long.
   */
  public override suspend fun setSortOrder(
    loadoutId: String,
    packageName: String,
    sortOrder: Int,
  ): Unit = __execute("UPDATE tool_shortcuts SET sortOrder = ? WHERE loadoutId = ? AND packageName = ?", sortOrder.toLong(), loadoutId, packageName)

  public override suspend fun deleteByPackage(loadoutId: String, packageName: String): Unit =
      __execute("DELETE FROM tool_shortcuts WHERE loadoutId = ? AND packageName = ?", loadoutId, packageName)

  /**
   * Returns one more than the loadout's highest sortOrder, or 0 when it has no shortcuts, since
   * COALESCE turns the empty MAX into -1. Example: orders 0, 1 and 4 give 5. The aggregate always
   * returns a row, so the else 0 is only a guard.
   */
  public override suspend fun nextSortOrder(loadoutId: String): Int {
    val _sql: String = "SELECT COALESCE(MAX(sortOrder), -1) + 1 FROM tool_shortcuts WHERE loadoutId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, loadoutId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  /**
   * LIMIT 1 returns a single row even if several share this loadout and package.
   */
  public override suspend fun getByLoadoutAndPackage(loadoutId: String, packageName: String): ToolShortcutEntity? {
    val _sql: String = "SELECT * FROM tool_shortcuts WHERE loadoutId = ? AND packageName = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryShortcuts(_connection, _sql, loadoutId, packageName).firstOrNull()
    }
  }

  /**
   * Rewrites customLabel and aorTag; a null aorTag is stored as SQL NULL. Other columns are
   * untouched.
   */
  public override suspend fun updateEntryDetails(
    loadoutId: String,
    packageName: String,
    customLabel: String,
    aorTag: String?,
  ): Unit = __execute("UPDATE tool_shortcuts SET customLabel = ?, aorTag = ? WHERE loadoutId = ? AND packageName = ?", customLabel, aorTag, loadoutId, packageName)

  /**
   * Runs in a write transaction through the link-row adapter.
   */
  public override suspend fun addSecondary(membership: ToolShortcutCategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfToolShortcutCategoryEntity.insert(_connection, membership)
  }

  /**
   * Deletes only this one pair; a pair that does not exist deletes nothing.
   */
  public override suspend fun removeSecondary(shortcutId: String, categoryId: String): Unit =
      __execute("DELETE FROM tool_shortcut_categories WHERE shortcutId = ? AND categoryId = ?", shortcutId, categoryId)

  /**
   * Watches only the link table, so changes to tool_shortcuts alone do not make it emit again.
   * Both columns are non-null keys and are read as text.
   */
  public override fun observeAllSecondaries(): Flow<List<ToolShortcutCategoryEntity>> {
    val _sql: String = "SELECT * FROM tool_shortcut_categories"
    return createFlow(__db, false, arrayOf("tool_shortcut_categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfShortcutId: Int = getColumnIndexOrThrow(_stmt, "shortcutId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _result: MutableList<ToolShortcutCategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(ToolShortcutCategoryEntity(_stmt.getText(_columnIndexOfShortcutId), _stmt.getText(_columnIndexOfCategoryId)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * performInTransactionSuspending runs the interface's own body. If it throws, the transaction
   * rolls back, so none of its writes stay.
   */
  public override suspend fun addSecondaryCategory(shortcutId: String, categoryId: String): Unit = performInTransactionSuspending(__db) {
    super@ToolShortcutDao_Impl.addSecondaryCategory(shortcutId, categoryId)
  }

  /**
   * Same wrapping: the body's clearing and setting of categories commit as one unit.
   */
  public override suspend fun setPrimaryCategoryExclusive(shortcutId: String, categoryId: String?): Unit = performInTransactionSuspending(__db) {
    super@ToolShortcutDao_Impl.setPrimaryCategoryExclusive(shortcutId, categoryId)
  }

  // Binds each argument by its type: text, integer or SQL NULL.
  private suspend fun __execute(_sql: String, vararg _args: Any?): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _args.forEachIndexed { _index, _arg ->
        when (_arg) {
          // Any argument other than null or Long is cast to String. Callers therefore turn Int and
          // Boolean values into Long first, as setPinned and setSortOrder do.
          null -> _stmt.bindNull(_index + 1)
          is Long -> _stmt.bindLong(_index + 1, _arg)
          else -> _stmt.bindText(_index + 1, _arg as String)
        }
      }
      // A single step runs the UPDATE or DELETE; it changes zero or more rows without reporting
      // how many.
      _stmt.step()
    }
  }

  /**
   * Binds each vararg as text in order, matching the placeholders of _sql. Nullable columns
   * (primaryCategoryId, aorTag, loadoutId) are checked with isNull before reading, and
   * pinnedToEmergency becomes true for any non-zero value. The statement is closed in finally.
   */
  private fun __queryShortcuts(_connection: SQLiteConnection, _sql: String, vararg _args: String): List<ToolShortcutEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
      val _columnIndexOfCustomLabel: Int = getColumnIndexOrThrow(_stmt, "customLabel")
      val _columnIndexOfPrimaryCategoryId: Int = getColumnIndexOrThrow(_stmt, "primaryCategoryId")
      val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfPinnedToEmergency: Int = getColumnIndexOrThrow(_stmt, "pinnedToEmergency")
      val _columnIndexOfLoadoutId: Int = getColumnIndexOrThrow(_stmt, "loadoutId")
      val _result: MutableList<ToolShortcutEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(ToolShortcutEntity(
          _stmt.getText(_columnIndexOfId),
          _stmt.getText(_columnIndexOfPackageName),
          _stmt.getText(_columnIndexOfCustomLabel),
          if (_stmt.isNull(_columnIndexOfPrimaryCategoryId)) null else _stmt.getText(_columnIndexOfPrimaryCategoryId),
          if (_stmt.isNull(_columnIndexOfAorTag)) null else _stmt.getText(_columnIndexOfAorTag),
          _stmt.getLong(_columnIndexOfSortOrder).toInt(),
          _stmt.getLong(_columnIndexOfPinnedToEmergency).toInt() != 0,
          if (_stmt.isNull(_columnIndexOfLoadoutId)) null else _stmt.getText(_columnIndexOfLoadoutId),
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are needed for either entity.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
