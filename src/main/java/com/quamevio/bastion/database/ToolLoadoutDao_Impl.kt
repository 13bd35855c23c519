/*
 * Implements ToolLoadoutDao against the tool_loadouts table by preparing SQLite statements on a
 * connection borrowed from the RoomDatabase for each call. One-shot reads run through
 * performSuspending as read-only without a transaction. Writes run in a transaction, either
 * through the insert adapter or through __execute. The two Flow methods use createFlow on
 * tool_loadouts, so they run their query again after any write to that table. Every read that
 * returns whole rows goes through __queryLoadouts, which maps columns by name into
 * ToolLoadoutEntity.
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
public class ToolLoadoutDao_Impl(
  __db: RoomDatabase,
) : ToolLoadoutDao {
  /**
   * Set once in init; every method borrows its connection from this database and never holds one
   * between calls.
   */
  private val __db: RoomDatabase

  /**
   * Writes upserts as INSERT OR REPLACE keyed on the id primary key. SQLite carries out REPLACE as
   * a delete followed by an insert, so the replacing row can get a new rowid. That can move the
   * loadout in the rowid order that observeAll and getAllOnce use.
   */
  private val __insertAdapterOfToolLoadoutEntity: EntityInsertAdapter<ToolLoadoutEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfToolLoadoutEntity = object : EntityInsertAdapter<ToolLoadoutEntity>() {
      // The column order here fixes the bind indexes used below: 1 id, 2 name, 3 profileId, 4
      // isActive.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tool_loadouts` (`id`,`name`,`profileId`,`isActive`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ToolLoadoutEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmpProfileId: String? = entity.profileId
        // A null profileId is bound as SQL NULL, and __queryLoadouts reads NULL back as null,
        // which means the loadout is unbound.
        if (_tmpProfileId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpProfileId)
        }
        // The Boolean is stored as 1 or 0. __queryLoadouts turns any non-zero value back into
        // true, and the override queries test isActive = 1.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so an empty table returns 0 through getLong. The else
   * branch only covers a step that produced no row.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM tool_loadouts"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt -> if (_stmt.step()) _stmt.getLong(0).toInt() else 0 }
    }
  }

  /**
   * Runs as a write inside a transaction. A loadout with an existing id takes over that id's row.
   */
  public override suspend fun upsert(loadout: ToolLoadoutEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfToolLoadoutEntity.insert(_connection, loadout)
  }

  /**
   * Emits the full list again each time tool_loadouts changes, in the same rowid order as
   * getAllOnce.
   */
  public override fun observeAll(): Flow<List<ToolLoadoutEntity>> {
    val _sql: String = "SELECT * FROM tool_loadouts ORDER BY rowid ASC"
    return createFlow(__db, false, arrayOf("tool_loadouts")) { _connection ->
      __queryLoadouts(_connection, _sql, null)
    }
  }

  public override suspend fun getAllOnce(): List<ToolLoadoutEntity> {
    val _sql: String = "SELECT * FROM tool_loadouts ORDER BY rowid ASC"
    return performSuspending(__db, true, false) { _connection ->
      __queryLoadouts(_connection, _sql, null)
    }
  }

  /**
   * The id is the primary key, so at most one row matches; firstOrNull gives null for an unknown
   * id.
   */
  public override suspend fun getById(id: String): ToolLoadoutEntity? {
    val _sql: String = "SELECT * FROM tool_loadouts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryLoadouts(_connection, _sql, id).firstOrNull()
    }
  }

  /**
   * Changes only name and profileId and leaves isActive as it is. An id that matches no row
   * updates nothing and raises no error.
   */
  public override suspend fun updateDetails(
    id: String,
    name: String,
    profileId: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE tool_loadouts SET name = ?, profileId = ? WHERE id = ?"
    // use closes the statement even if a bind or step throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, name)
      if (profileId == null) {
        _stmt.bindNull(2)
      } else {
        _stmt.bindText(2, profileId)
      }
      _stmt.bindText(3, id)
      _stmt.step()
    }
  }

  public override suspend fun delete(id: String): Unit = __execute("DELETE FROM tool_loadouts WHERE id = ?", id)

  /**
   * Re-runs after each change to tool_loadouts. LIMIT 1 keeps the result to a single id, and it
   * emits null when no row has isActive = 1.
   */
  public override fun observeManualOverrideId(): Flow<String?> {
    val _sql: String = "SELECT id FROM tool_loadouts WHERE isActive = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("tool_loadouts")) { _connection ->
      _connection.prepare(_sql).use { _stmt -> if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null }
    }
  }

  /**
   * One UPDATE rewrites every row. Example: rows A=1 and B=0, then setManualOverride("B") gives
   * A=0 and B=1. An id that matches no row sets all rows to 0, the same as clearManualOverride.
   */
  public override suspend fun setManualOverride(id: String): Unit =
      __execute("UPDATE tool_loadouts SET isActive = CASE WHEN id = ? THEN 1 ELSE 0 END", id)

  public override suspend fun clearManualOverride(): Unit = __execute("UPDATE tool_loadouts SET isActive = 0")

  /**
   * Binds every argument as text, starting at index 1, runs the statement once in a write
   * transaction, and closes it.
   */
  private suspend fun __execute(_sql: String, vararg _args: String): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      _stmt.step()
    }
  }

  /**
   * Binds id to the first placeholder only when it is non-null, so callers pass null only with SQL
   * that has no placeholder. Columns are found by name, so the column order of SELECT * does not
   * matter, and a missing column throws. The finally block closes the statement even if mapping a
   * row fails.
   */
  private fun __queryLoadouts(_connection: SQLiteConnection, _sql: String, id: String?): List<ToolLoadoutEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (id != null) {
        _stmt.bindText(1, id)
      }
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
      val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
      val _result: MutableList<ToolLoadoutEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(ToolLoadoutEntity(
          _stmt.getText(_columnIndexOfId),
          _stmt.getText(_columnIndexOfName),
          if (_stmt.isNull(_columnIndexOfProfileId)) null else _stmt.getText(_columnIndexOfProfileId),
          _stmt.getLong(_columnIndexOfIsActive).toInt() != 0,
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are needed: every column maps to text, integer or Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
