/*
 * Room-backed storage for per-module activity entries in the `module_activity` table. New rows go
 * through a single insert adapter whose `nullif(?, 0)` lets SQLite choose the id when the entity
 * carries 0. Both reads share `__queryEntries`: `recent` wraps it in a Flow that re-runs whenever
 * `module_activity` changes, and `allOnce` runs it once. Every write runs through
 * `performSuspending` as a non-read-only transaction.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class ModuleActivityDao_Impl(
  __db: RoomDatabase,
) : ModuleActivityDao {
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused by every `insert` call, so the INSERT text and bind order live
   * only here.
   */
  private val __insertAdapterOfModuleActivityEntity: EntityInsertAdapter<ModuleActivityEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfModuleActivityEntity = object : EntityInsertAdapter<ModuleActivityEntity>() {
      // nullif(?, 0): an id of 0 lets AUTOINCREMENT pick the next id.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `module_activity` (`id`,`moduleId`,`at`,`action`,`summary`,`targetApp`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Parameter positions follow the column list in `createQuery`: id, moduleId, at, action,
      // summary, targetApp.
      protected override fun bind(statement: SQLiteStatement, entity: ModuleActivityEntity) {
        // A nonzero id is inserted as given, and under OR ABORT a clash with a key constraint
        // makes the statement fail and throw instead of overwriting.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.moduleId)
        statement.bindLong(3, entity.at)
        statement.bindText(4, entity.action)
        statement.bindText(5, entity.summary)
        val _tmpTargetApp: String? = entity.targetApp
        // A null targetApp is stored as SQL NULL, which `__queryEntries` maps back to null through
        // `isNull`.
        if (_tmpTargetApp == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTargetApp)
        }
      }
    }
  }

  /**
   * Results are newest first by `at` and capped by `limit`, which is bound as the second
   * parameter. With limit 20 and 30 matching rows, the 20 latest are emitted. In SQLite a negative
   * LIMIT means no cap.
   */
  public override fun recent(moduleId: String, limit: Int): Flow<List<ModuleActivityEntity>> {
    val _sql: String = "SELECT * FROM module_activity WHERE moduleId = ? ORDER BY at DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("module_activity")) { _connection ->
      __queryEntries(_connection, _sql, moduleId, limit)
    }
  }

  /**
   * There is no ORDER BY here, so row order is whatever SQLite returns. Passing a null limit means
   * only parameter 1 is bound, which matches this SQL's single `?`.
   */
  public override suspend fun allOnce(moduleId: String): List<ModuleActivityEntity> {
    val _sql: String = "SELECT * FROM module_activity WHERE moduleId = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryEntries(_connection, _sql, moduleId, null)
    }
  }

  /**
   * Returns the rowid SQLite assigned, which is the generated id when `entry.id` was 0.
   */
  public override suspend fun insert(entry: ModuleActivityEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfModuleActivityEntity.insertAndReturnId(_connection, entry)
    _result
  }

  /**
   * Deletes every row for `moduleId`; when no row matches, it changes nothing and returns
   * normally.
   */
  public override suspend fun clear(moduleId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM module_activity WHERE moduleId = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, moduleId)
      _stmt.step()
    }
  }

  /**
   * The SQL must have moduleId as parameter 1 and, only when `limit` is non-null, the limit as
   * parameter 2. Columns are found by name, so the order of `SELECT *` does not matter, but a
   * missing column throws.
   */
  private fun __queryEntries(_connection: SQLiteConnection, _sql: String, moduleId: String, limit: Int?): List<ModuleActivityEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, moduleId)
      if (limit != null) {
        _stmt.bindLong(2, limit.toLong())
      }
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
      val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
      val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
      val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
      val _columnIndexOfTargetApp: Int = getColumnIndexOrThrow(_stmt, "targetApp")
      val _result: MutableList<ModuleActivityEntity> = mutableListOf()
      // `step` returns false after the last row, so a query with no matches yields an empty list.
      while (_stmt.step()) {
        _result.add(ModuleActivityEntity(
          _stmt.getLong(_columnIndexOfId),
          _stmt.getText(_columnIndexOfModuleId),
          _stmt.getLong(_columnIndexOfAt),
          _stmt.getText(_columnIndexOfAction),
          _stmt.getText(_columnIndexOfSummary),
          if (_stmt.isNull(_columnIndexOfTargetApp)) null else _stmt.getText(_columnIndexOfTargetApp),
        ))
      }
      return _result
    } finally {
      // Runs on success and on any exception, so the statement is never left open.
      _stmt.close()
    }
  }

  /**
   * Every column is a Long or String that SQLite stores directly, so no type converters are
   * needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
