/*
 * Stores and reads emergency pins in the emergency_pins table through Room's SQLite driver API.
 * Writes use either a prepared insert adapter or direct DELETE statements, and each one runs
 * inside a write transaction through performSuspending. Reads prepare a SELECT, bind its
 * arguments, map each row into an EmergencyPinEntity and then close the statement. The two observe
 * methods return Flows that re-run their query whenever the emergency_pins table changes.
 * getGlobalOnce reads only once.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

internal class EmergencyPinDao_Impl(
  __db: RoomDatabase,
) : EmergencyPinDao {
  /**
   * Database that every query and transaction here runs against; it is set once in init.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfEmergencyPinEntity: EntityInsertAdapter<EmergencyPinEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfEmergencyPinEntity = object : EntityInsertAdapter<EmergencyPinEntity>() {
      // OR REPLACE means that inserting a pin whose id already exists deletes the old row first,
      // so createdAt and every other column take the new values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `emergency_pins` (`id`,`kind`,`refId`,`profileId`,`createdAt`) VALUES (?,?,?,?,?)"

      // Positions 1 to 5 follow the column list in createQuery, and a null profileId is bound as
      // SQL NULL, which marks a global pin.
      protected override fun bind(statement: SQLiteStatement, entity: EmergencyPinEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.refId)
        val _tmpProfileId: String? = entity.profileId
        if (_tmpProfileId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpProfileId)
        }
        statement.bindLong(5, entity.createdAt)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction, so the insert completes as one
   * unit.
   */
  public override suspend fun upsert(pin: EmergencyPinEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEmergencyPinEntity.insert(_connection, pin)
  }

  public override fun observeForProfile(profileId: String?): Flow<List<EmergencyPinEntity>> {
    // Global pins (profileId NULL) are always included. When profileId is null, 'profileId = NULL'
    // is never true in SQL, so only global rows match. With "p1", rows for p1 plus the globals
    // come back, newest first.
    val _sql: String = "SELECT * FROM emergency_pins WHERE profileId = ? OR profileId IS NULL ORDER BY createdAt DESC"
    // Room re-runs this block and emits a fresh list each time a write invalidates the
    // emergency_pins table.
    return createFlow(__db, false, arrayOf("emergency_pins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (profileId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, profileId)
        }
        // Column indexes are looked up by name rather than assumed from the SELECT order, and a
        // missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRefId: Int = getColumnIndexOrThrow(_stmt, "refId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<EmergencyPinEntity> = mutableListOf()
        // step returns false once the rows run out, so an empty table yields an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: EmergencyPinEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRefId: String
          _tmpRefId = _stmt.getText(_columnIndexOfRefId)
          val _tmpProfileId: String?
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _tmpProfileId = null
          } else {
            _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = EmergencyPinEntity(_tmpId,_tmpKind,_tmpRefId,_tmpProfileId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeForItem(kind: String, refId: String): Flow<List<EmergencyPinEntity>> {
    // Matches the item in every scope, global and per profile. There is no ORDER BY, so row order
    // is not fixed.
    val _sql: String = "SELECT * FROM emergency_pins WHERE kind = ? AND refId = ?"
    return createFlow(__db, false, arrayOf("emergency_pins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, refId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRefId: Int = getColumnIndexOrThrow(_stmt, "refId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<EmergencyPinEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EmergencyPinEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRefId: String
          _tmpRefId = _stmt.getText(_columnIndexOfRefId)
          val _tmpProfileId: String?
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _tmpProfileId = null
          } else {
            _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = EmergencyPinEntity(_tmpId,_tmpKind,_tmpRefId,_tmpProfileId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getGlobalOnce(): List<EmergencyPinEntity> {
    val _sql: String = "SELECT * FROM emergency_pins WHERE profileId IS NULL"
    // Uses a read-only connection without a transaction, giving one snapshot that is not
    // re-emitted on later changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRefId: Int = getColumnIndexOrThrow(_stmt, "refId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<EmergencyPinEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EmergencyPinEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRefId: String
          _tmpRefId = _stmt.getText(_columnIndexOfRefId)
          val _tmpProfileId: String?
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _tmpProfileId = null
          } else {
            _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = EmergencyPinEntity(_tmpId,_tmpKind,_tmpRefId,_tmpProfileId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM emergency_pins WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step executes the DELETE. An id with no row deletes nothing and raises no error.
      _stmt.step()
    }
  }

  /**
   * Removes the item's pins in every scope at once, both global and profile-specific.
   */
  public override suspend fun deleteForItem(kind: String, refId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM emergency_pins WHERE kind = ? AND refId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, kind)
      _argIndex = 2
      _stmt.bindText(_argIndex, refId)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to String, String? or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
