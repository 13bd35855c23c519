/*
 * Stores waypoint rows in a Room-managed SQLite table named waypoints and reads them back as
 * WaypointEntity objects. Writes go through upsert, setPinned and delete, each run by
 * performSuspending on a writable connection inside a transaction. Reads come in two forms:
 * getById and getAllOnce are one-shot suspending queries, while observeAll and observePinned
 * return Flows that run their query again whenever Room reports the waypoints table as changed.
 * Every read prepares a statement, finds the column indices by name, maps each row field by field
 * (0/1 integers become booleans, SQL NULL becomes Kotlin null for the three optional columns) and
 * closes the statement in a finally block.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements WaypointDao against the RoomDatabase passed to the constructor. The init block copies
 * that parameter into the same-named property, so every method uses this one database handle.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "NAME_SHADOWING", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "REDUNDANT_NULLABLE", "RemoveRedundantQualifierName", "LocalVariableName", "RedundantVisibilityModifier", "UNNECESSARY_SAFE_CALL", "DEPRECATION", "ReplaceGetOrSet")
public class WaypointDao_Impl(
  __db: RoomDatabase,
) : WaypointDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call. It holds the INSERT statement text and the
   * rule for binding one entity's fields to it.
   */
  private val __insertAdapterOfWaypointEntity: EntityInsertAdapter<WaypointEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWaypointEntity = object : EntityInsertAdapter<WaypointEntity>() {
      // INSERT OR REPLACE means a new row that breaks a uniqueness constraint deletes the existing
      // row first and then inserts. That is why the single insert call in upsert acts as both
      // insert and update.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `waypoints` (`id`,`title`,`lat`,`lng`,`mgrs`,`notes`,`aorTag`,`createdAt`,`pinnedToEmergency`,`alias`,`authorCallsign`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions are 1-based and must follow the column order in the SQL above. For example,
      // position 5 is mgrs. If a column is moved in the SQL, every index after it must shift as
      // well.
      protected override fun bind(statement: SQLiteStatement, entity: WaypointEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindDouble(3, entity.lat)
        statement.bindDouble(4, entity.lng)
        statement.bindText(5, entity.mgrs)
        statement.bindText(6, entity.notes)
        // The three optional fields are bound as SQL NULL when they are null, rather than as text.
        // The readers check isNull before calling getText, so a null written here comes back as
        // null.
        val _tmpAorTag: String? = entity.aorTag
        if (_tmpAorTag == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAorTag)
        }
        statement.bindLong(8, entity.createdAt)
        // SQLite has no boolean type, so the flag is stored as an integer: true becomes 1 and
        // false becomes 0. observePinned filters on exactly 1, and the readers treat any non-zero
        // value as true.
        val _tmp: Int = if (entity.pinnedToEmergency) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmpAlias: String? = entity.alias
        if (_tmpAlias == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpAlias)
        }
        val _tmpAuthorCallsign: String? = entity.authorCallsign
        if (_tmpAuthorCallsign == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAuthorCallsign)
        }
      }
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the insert happens in a write
   * transaction. The change it commits to waypoints is what makes the Flows from observeAll and
   * observePinned emit again.
   */
  public override suspend fun upsert(waypoint: WaypointEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWaypointEntity.insert(_connection, waypoint)
  }

  /**
   * The Flow runs this query on collection and again each time the waypoints table is invalidated.
   * Every run builds a new list, newest createdAt first. An empty table emits an empty list, not
   * null.
   */
  public override fun observeAll(): Flow<List<WaypointEntity>> {
    val _sql: String = "SELECT * FROM waypoints ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("waypoints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query run, not once per row. If a column
        // is missing from the result set, getColumnIndexOrThrow throws instead of returning a bad
        // index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfMgrs: Int = getColumnIndexOrThrow(_stmt, "mgrs")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPinnedToEmergency: Int = getColumnIndexOrThrow(_stmt, "pinnedToEmergency")
        val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
        val _columnIndexOfAuthorCallsign: Int = getColumnIndexOrThrow(_stmt, "authorCallsign")
        val _result: MutableList<WaypointEntity> = mutableListOf()
        // step moves to the next row and returns false once the rows run out. With no rows, the
        // loop body never runs and the empty list is returned.
        while (_stmt.step()) {
          val _item: WaypointEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLng: Double
          _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          val _tmpMgrs: String
          _tmpMgrs = _stmt.getText(_columnIndexOfMgrs)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPinnedToEmergency: Boolean
          val _tmp: Int
          // The stored integer is read as a Long and narrowed to Int before the zero test. A
          // stored 1 gives true and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfPinnedToEmergency).toInt()
          _tmpPinnedToEmergency = _tmp != 0
          val _tmpAlias: String?
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias)
          }
          val _tmpAuthorCallsign: String?
          if (_stmt.isNull(_columnIndexOfAuthorCallsign)) {
            _tmpAuthorCallsign = null
          } else {
            _tmpAuthorCallsign = _stmt.getText(_columnIndexOfAuthorCallsign)
          }
          // The constructor arguments are positional and follow the order id, title, lat, lng,
          // mgrs, notes, aorTag, createdAt, pinnedToEmergency, alias, authorCallsign. If the
          // entity's parameter order changes, this call must change with it.
          _item = WaypointEntity(_tmpId,_tmpTitle,_tmpLat,_tmpLng,_tmpMgrs,_tmpNotes,_tmpAorTag,_tmpCreatedAt,_tmpPinnedToEmergency,_tmpAlias,_tmpAuthorCallsign)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even if a column lookup or a row
        // mapping throws partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a read-only connection with no transaction. The id is bound as text to the single
   * placeholder, and the result is the first matching row or null when nothing matches.
   */
  public override suspend fun getById(id: String): WaypointEntity? {
    val _sql: String = "SELECT * FROM waypoints WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfMgrs: Int = getColumnIndexOrThrow(_stmt, "mgrs")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPinnedToEmergency: Int = getColumnIndexOrThrow(_stmt, "pinnedToEmergency")
        val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
        val _columnIndexOfAuthorCallsign: Int = getColumnIndexOrThrow(_stmt, "authorCallsign")
        val _result: WaypointEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLng: Double
          _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          val _tmpMgrs: String
          _tmpMgrs = _stmt.getText(_columnIndexOfMgrs)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPinnedToEmergency: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinnedToEmergency).toInt()
          _tmpPinnedToEmergency = _tmp != 0
          val _tmpAlias: String?
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias)
          }
          val _tmpAuthorCallsign: String?
          if (_stmt.isNull(_columnIndexOfAuthorCallsign)) {
            _tmpAuthorCallsign = null
          } else {
            _tmpAuthorCallsign = _stmt.getText(_columnIndexOfAuthorCallsign)
          }
          _result = WaypointEntity(_tmpId,_tmpTitle,_tmpLat,_tmpLng,_tmpMgrs,_tmpNotes,_tmpAorTag,_tmpCreatedAt,_tmpPinnedToEmergency,_tmpAlias,_tmpAuthorCallsign)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-time snapshot that does not update later. The SQL has no ORDER BY, so row order
   * is whatever SQLite produces and can differ from the createdAt order used by the Flows.
   */
  public override suspend fun getAllOnce(): List<WaypointEntity> {
    val _sql: String = "SELECT * FROM waypoints"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfMgrs: Int = getColumnIndexOrThrow(_stmt, "mgrs")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPinnedToEmergency: Int = getColumnIndexOrThrow(_stmt, "pinnedToEmergency")
        val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
        val _columnIndexOfAuthorCallsign: Int = getColumnIndexOrThrow(_stmt, "authorCallsign")
        val _result: MutableList<WaypointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaypointEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLng: Double
          _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          val _tmpMgrs: String
          _tmpMgrs = _stmt.getText(_columnIndexOfMgrs)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPinnedToEmergency: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinnedToEmergency).toInt()
          _tmpPinnedToEmergency = _tmp != 0
          val _tmpAlias: String?
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias)
          }
          val _tmpAuthorCallsign: String?
          if (_stmt.isNull(_columnIndexOfAuthorCallsign)) {
            _tmpAuthorCallsign = null
          } else {
            _tmpAuthorCallsign = _stmt.getText(_columnIndexOfAuthorCallsign)
          }
          _item = WaypointEntity(_tmpId,_tmpTitle,_tmpLat,_tmpLng,_tmpMgrs,_tmpNotes,_tmpAorTag,_tmpCreatedAt,_tmpPinnedToEmergency,_tmpAlias,_tmpAuthorCallsign)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches the whole waypoints table, not just pinned rows. Any write, including one to an
   * unpinned waypoint, runs this filtered query again and may emit a list equal to the previous
   * one.
   */
  public override fun observePinned(): Flow<List<WaypointEntity>> {
    val _sql: String = "SELECT * FROM waypoints WHERE pinnedToEmergency = 1 ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("waypoints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfMgrs: Int = getColumnIndexOrThrow(_stmt, "mgrs")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPinnedToEmergency: Int = getColumnIndexOrThrow(_stmt, "pinnedToEmergency")
        val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
        val _columnIndexOfAuthorCallsign: Int = getColumnIndexOrThrow(_stmt, "authorCallsign")
        val _result: MutableList<WaypointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaypointEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLng: Double
          _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          val _tmpMgrs: String
          _tmpMgrs = _stmt.getText(_columnIndexOfMgrs)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPinnedToEmergency: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinnedToEmergency).toInt()
          _tmpPinnedToEmergency = _tmp != 0
          val _tmpAlias: String?
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias)
          }
          val _tmpAuthorCallsign: String?
          if (_stmt.isNull(_columnIndexOfAuthorCallsign)) {
            _tmpAuthorCallsign = null
          } else {
            _tmpAuthorCallsign = _stmt.getText(_columnIndexOfAuthorCallsign)
          }
          _item = WaypointEntity(_tmpId,_tmpTitle,_tmpLat,_tmpLng,_tmpMgrs,_tmpNotes,_tmpAorTag,_tmpCreatedAt,_tmpPinnedToEmergency,_tmpAlias,_tmpAuthorCallsign)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes 1 or 0 into the flag for the row with the given id, inside a write transaction. An
   * unknown id updates zero rows and does not raise an error.
   */
  public override suspend fun setPinned(id: String, pinned: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE waypoints SET pinnedToEmergency = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (pinned) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      // The id fills the second placeholder, after the flag value in the first. The two bind
      // indices must stay in the same order as the placeholders in the SQL.
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // For an UPDATE, a single step runs the whole statement. No rows are returned, so the result
      // of step is not used.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the row with the given id inside a write transaction. Deleting an id that does not
   * exist affects no rows and finishes without error, and any commit still reaches the observers.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM waypoints WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns an empty list. Every column in this file is bound and read with the built-in text,
   * double and long calls, so no type converter classes are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
