/*
 * Implements AssistanceReportDao on a RoomDatabase by preparing SQLite statements directly. Writes
 * go through one insert adapter built in init, whose bind step maps sixteen entity fields onto the
 * positional parameters of an INSERT OR REPLACE. Reads prepare a statement, resolve column indexes
 * by name, step through the rows and close the statement when done. upsert and delete run as
 * suspending write transactions and count runs read-only. observeAll returns a Flow that Room
 * re-runs whenever assistance_reports is invalidated.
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

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class AssistanceReportDao_Impl(
  __db: RoomDatabase,
) : AssistanceReportDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAssistanceReportEntity:
      EntityInsertAdapter<AssistanceReportEntity>
  /**
   * The adapter is built once and reused by every upsert, so its SQL text is fixed for the life of
   * the DAO.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfAssistanceReportEntity = object :
        EntityInsertAdapter<AssistanceReportEntity>() {
      // The Nth column listed takes parameter N. On a primary-key clash SQLite deletes the old row
      // and inserts the new one, so upsert replaces rather than throws.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `assistance_reports` (`id`,`timestampMs`,`fullName`,`aliases`,`tribeOrClan`,`addressOrVillage`,`phone`,`nextOfKin`,`eventDate`,`location`,`serviceMemberNameRank`,`natureOfAid`,`witnesses`,`paymentMethod`,`currency`,`syncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and must follow the column list in createQuery; shifting one
      // would store a field under the wrong column.
      protected override fun bind(statement: SQLiteStatement, entity: AssistanceReportEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.timestampMs)
        statement.bindText(3, entity.fullName)
        statement.bindText(4, entity.aliases)
        statement.bindText(5, entity.tribeOrClan)
        statement.bindText(6, entity.addressOrVillage)
        statement.bindText(7, entity.phone)
        statement.bindText(8, entity.nextOfKin)
        statement.bindText(9, entity.eventDate)
        statement.bindText(10, entity.location)
        statement.bindText(11, entity.serviceMemberNameRank)
        statement.bindText(12, entity.natureOfAid)
        statement.bindText(13, entity.witnesses)
        statement.bindText(14, entity.paymentMethod)
        statement.bindText(15, entity.currency)
        // syncedAt is the one field bound as possibly null, so a report with no sync time stores
        // NULL in column 16.
        val _tmpSyncedAt: Long? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpSyncedAt)
        }
      }
    }
  }

  /**
   * The arguments false, true request a writable connection and wrap the insert in a transaction.
   */
  public override suspend fun upsert(report: AssistanceReportEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAssistanceReportEntity.insert(_connection, report)
  }

  public override fun observeAll(): Flow<List<AssistanceReportEntity>> {
    val _sql: String = "SELECT * FROM assistance_reports ORDER BY timestampMs DESC"
    // The table list tells Room which invalidations re-run this block; each change to
    // assistance_reports emits a freshly built list. The false runs the read outside a
    // transaction.
    return createFlow(__db, false, arrayOf("assistance_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name once per query, not per row; a missing column throws
        // instead of silently reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestampMs")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfAliases: Int = getColumnIndexOrThrow(_stmt, "aliases")
        val _columnIndexOfTribeOrClan: Int = getColumnIndexOrThrow(_stmt, "tribeOrClan")
        val _columnIndexOfAddressOrVillage: Int = getColumnIndexOrThrow(_stmt,
            "addressOrVillage")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfNextOfKin: Int = getColumnIndexOrThrow(_stmt, "nextOfKin")
        val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "eventDate")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfServiceMemberNameRank: Int = getColumnIndexOrThrow(_stmt,
            "serviceMemberNameRank")
        val _columnIndexOfNatureOfAid: Int = getColumnIndexOrThrow(_stmt, "natureOfAid")
        val _columnIndexOfWitnesses: Int = getColumnIndexOrThrow(_stmt, "witnesses")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<AssistanceReportEntity> = mutableListOf()
        // Each step advances one row; an empty table yields an empty list, never null.
        while (_stmt.step()) {
          val _item: AssistanceReportEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpAliases: String
          _tmpAliases = _stmt.getText(_columnIndexOfAliases)
          val _tmpTribeOrClan: String
          _tmpTribeOrClan = _stmt.getText(_columnIndexOfTribeOrClan)
          val _tmpAddressOrVillage: String
          _tmpAddressOrVillage = _stmt.getText(_columnIndexOfAddressOrVillage)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpNextOfKin: String
          _tmpNextOfKin = _stmt.getText(_columnIndexOfNextOfKin)
          val _tmpEventDate: String
          _tmpEventDate = _stmt.getText(_columnIndexOfEventDate)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpServiceMemberNameRank: String
          _tmpServiceMemberNameRank = _stmt.getText(_columnIndexOfServiceMemberNameRank)
          val _tmpNatureOfAid: String
          _tmpNatureOfAid = _stmt.getText(_columnIndexOfNatureOfAid)
          val _tmpWitnesses: String
          _tmpWitnesses = _stmt.getText(_columnIndexOfWitnesses)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          // Arguments are positional, so their order must match the entity constructor's parameter
          // order exactly.
          _item = AssistanceReportEntity(_tmpId,_tmpTimestampMs,_tmpFullName,_tmpAliases,_tmpTribeOrClan,_tmpAddressOrVillage,_tmpPhone,_tmpNextOfKin,_tmpEventDate,_tmpLocation,_tmpServiceMemberNameRank,_tmpNatureOfAid,_tmpWitnesses,_tmpPaymentMethod,_tmpCurrency,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM assistance_reports"
    // The arguments true, false ask for a read-only connection with no transaction, since nothing
    // is written.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns a single row; if step finds none, the result falls back to 0.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write transaction like upsert; an id that is not stored deletes nothing and raises
   * no error.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM assistance_reports WHERE id = ?"
    // use closes the statement after the single step that executes the DELETE.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The id is bound as a parameter rather than spliced into the SQL text.
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * The list is empty because every column here is bound and read as plain text or long values.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
