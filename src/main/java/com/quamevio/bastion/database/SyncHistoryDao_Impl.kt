/*
 * Implements `SyncHistoryDao` over the `sync_history` table. `observeAll` builds a Flow that
 * re-queries whenever `sync_history` is written through Room, so `upsert`, `trimTo` and `clearAll`
 * each make collectors receive a fresh list. Each write runs as a non-read-only transaction via
 * `performSuspending`, and inserts reuse one adapter built at construction.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class SyncHistoryDao_Impl(
  __db: RoomDatabase,
) : SyncHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncHistoryEntity: EntityInsertAdapter<SyncHistoryEntity>
  init {
    this.__db = __db
    // OR REPLACE means a row whose id conflicts is overwritten. The id is bound as text taken from
    // the entity, not generated by SQLite.
    this.__insertAdapterOfSyncHistoryEntity = object : EntityInsertAdapter<SyncHistoryEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_history` (`id`,`timestamp`,`serverProfileId`,`transport`,`filesDownloaded`,`filesUploaded`,`bytesTransferred`,`durationMs`,`outcome`,`errorMessage`,`details`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncHistoryEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindText(3, entity.serverProfileId)
        statement.bindText(4, entity.transport)
        // The Int file counts are widened to Long for binding and narrowed back with `toInt` when
        // read.
        statement.bindLong(5, entity.filesDownloaded.toLong())
        statement.bindLong(6, entity.filesUploaded.toLong())
        statement.bindLong(7, entity.bytesTransferred)
        statement.bindLong(8, entity.durationMs)
        statement.bindText(9, entity.outcome)
        // `errorMessage` and `details` are the only nullable columns, each stored as NULL when
        // absent.
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpErrorMessage)
        }
        val _tmpDetails: String? = entity.details
        if (_tmpDetails == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDetails)
        }
      }
    }
  }

  public override fun observeAll(): Flow<List<SyncHistoryEntity>> {
    val _sql: String = "SELECT * FROM sync_history ORDER BY timestamp DESC"
    // Not wrapped in a transaction; the block re-runs on each invalidation of `sync_history`.
    return createFlow(__db, false, arrayOf("sync_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name on each run, so a missing column throws before any
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfServerProfileId: Int = getColumnIndexOrThrow(_stmt, "serverProfileId")
        val _columnIndexOfTransport: Int = getColumnIndexOrThrow(_stmt, "transport")
        val _columnIndexOfFilesDownloaded: Int = getColumnIndexOrThrow(_stmt, "filesDownloaded")
        val _columnIndexOfFilesUploaded: Int = getColumnIndexOrThrow(_stmt, "filesUploaded")
        val _columnIndexOfBytesTransferred: Int = getColumnIndexOrThrow(_stmt, "bytesTransferred")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _result: MutableList<SyncHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          // Arguments are passed positionally, so their order must match `SyncHistoryEntity`'s
          // constructor.
          _result.add(SyncHistoryEntity(
            _stmt.getText(_columnIndexOfId),
            _stmt.getLong(_columnIndexOfTimestamp),
            _stmt.getText(_columnIndexOfServerProfileId),
            _stmt.getText(_columnIndexOfTransport),
            _stmt.getLong(_columnIndexOfFilesDownloaded).toInt(),
            _stmt.getLong(_columnIndexOfFilesUploaded).toInt(),
            _stmt.getLong(_columnIndexOfBytesTransferred),
            _stmt.getLong(_columnIndexOfDurationMs),
            _stmt.getText(_columnIndexOfOutcome),
            if (_stmt.isNull(_columnIndexOfErrorMessage)) null else _stmt.getText(_columnIndexOfErrorMessage),
            if (_stmt.isNull(_columnIndexOfDetails)) null else _stmt.getText(_columnIndexOfDetails),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsert(entry: SyncHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncHistoryEntity.insert(_connection, entry)
  }

  /**
   * Keeps the `max` latest rows by timestamp. With max 50 and 60 rows, the 10 oldest are deleted.
   * Max 0 deletes all rows, and a negative max means no LIMIT in SQLite, so nothing is deleted.
   * Rows tied on timestamp at the cutoff may be kept or dropped in any order.
   */
  public override suspend fun trimTo(max: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sync_history WHERE id NOT IN (SELECT id FROM sync_history ORDER BY timestamp DESC LIMIT ?)"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, max.toLong())
      _stmt.step()
    }
  }

  /**
   * Deletes every row, and open `observeAll` flows then emit an empty list.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM sync_history").use { _stmt -> _stmt.step() }
  }

  /**
   * Every column maps to Long or String, so no type converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
