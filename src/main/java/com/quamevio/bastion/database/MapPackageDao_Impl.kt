package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MapPackageDao_Impl(
  __db: RoomDatabase,
) : MapPackageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMapPackageEntity: EntityInsertAdapter<MapPackageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMapPackageEntity = object : EntityInsertAdapter<MapPackageEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `map_packages` (`id`,`name`,`filePath`,`format`,`aorTag`,`sizeBytes`,`boundsJson`,`minZoom`,`maxZoom`,`importedAt`,`lastUsedAt`,`md5`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MapPackageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.filePath)
        statement.bindText(4, entity.format)
        val _tmpAorTag: String? = entity.aorTag
        if (_tmpAorTag == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAorTag)
        }
        statement.bindLong(6, entity.sizeBytes)
        val _tmpBoundsJson: String? = entity.boundsJson
        if (_tmpBoundsJson == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpBoundsJson)
        }
        val _tmpMinZoom: Int? = entity.minZoom
        if (_tmpMinZoom == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpMinZoom.toLong())
        }
        val _tmpMaxZoom: Int? = entity.maxZoom
        if (_tmpMaxZoom == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpMaxZoom.toLong())
        }
        statement.bindLong(10, entity.importedAt)
        val _tmpLastUsedAt: Long? = entity.lastUsedAt
        if (_tmpLastUsedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastUsedAt)
        }
        statement.bindText(12, entity.md5)
      }
    }
  }

  public override suspend fun upsert(pkg: MapPackageEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMapPackageEntity.insert(_connection, pkg)
  }

  public override fun observeAll(): Flow<List<MapPackageEntity>> {
    val _sql: String = "SELECT * FROM map_packages ORDER BY importedAt"
    return createFlow(__db, false, arrayOf("map_packages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfBoundsJson: Int = getColumnIndexOrThrow(_stmt, "boundsJson")
        val _columnIndexOfMinZoom: Int = getColumnIndexOrThrow(_stmt, "minZoom")
        val _columnIndexOfMaxZoom: Int = getColumnIndexOrThrow(_stmt, "maxZoom")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _result: MutableList<MapPackageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MapPackageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpBoundsJson: String?
          if (_stmt.isNull(_columnIndexOfBoundsJson)) {
            _tmpBoundsJson = null
          } else {
            _tmpBoundsJson = _stmt.getText(_columnIndexOfBoundsJson)
          }
          val _tmpMinZoom: Int?
          if (_stmt.isNull(_columnIndexOfMinZoom)) {
            _tmpMinZoom = null
          } else {
            _tmpMinZoom = _stmt.getLong(_columnIndexOfMinZoom).toInt()
          }
          val _tmpMaxZoom: Int?
          if (_stmt.isNull(_columnIndexOfMaxZoom)) {
            _tmpMaxZoom = null
          } else {
            _tmpMaxZoom = _stmt.getLong(_columnIndexOfMaxZoom).toInt()
          }
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpMd5: String
          _tmpMd5 = _stmt.getText(_columnIndexOfMd5)
          _item =
              MapPackageEntity(_tmpId,_tmpName,_tmpFilePath,_tmpFormat,_tmpAorTag,_tmpSizeBytes,_tmpBoundsJson,_tmpMinZoom,_tmpMaxZoom,_tmpImportedAt,_tmpLastUsedAt,_tmpMd5)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): MapPackageEntity? {
    val _sql: String = "SELECT * FROM map_packages WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfBoundsJson: Int = getColumnIndexOrThrow(_stmt, "boundsJson")
        val _columnIndexOfMinZoom: Int = getColumnIndexOrThrow(_stmt, "minZoom")
        val _columnIndexOfMaxZoom: Int = getColumnIndexOrThrow(_stmt, "maxZoom")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _result: MapPackageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpBoundsJson: String?
          if (_stmt.isNull(_columnIndexOfBoundsJson)) {
            _tmpBoundsJson = null
          } else {
            _tmpBoundsJson = _stmt.getText(_columnIndexOfBoundsJson)
          }
          val _tmpMinZoom: Int?
          if (_stmt.isNull(_columnIndexOfMinZoom)) {
            _tmpMinZoom = null
          } else {
            _tmpMinZoom = _stmt.getLong(_columnIndexOfMinZoom).toInt()
          }
          val _tmpMaxZoom: Int?
          if (_stmt.isNull(_columnIndexOfMaxZoom)) {
            _tmpMaxZoom = null
          } else {
            _tmpMaxZoom = _stmt.getLong(_columnIndexOfMaxZoom).toInt()
          }
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpMd5: String
          _tmpMd5 = _stmt.getText(_columnIndexOfMd5)
          _result =
              MapPackageEntity(_tmpId,_tmpName,_tmpFilePath,_tmpFormat,_tmpAorTag,_tmpSizeBytes,_tmpBoundsJson,_tmpMinZoom,_tmpMaxZoom,_tmpImportedAt,_tmpLastUsedAt,_tmpMd5)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllOnce(): List<MapPackageEntity> {
    val _sql: String = "SELECT * FROM map_packages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfBoundsJson: Int = getColumnIndexOrThrow(_stmt, "boundsJson")
        val _columnIndexOfMinZoom: Int = getColumnIndexOrThrow(_stmt, "minZoom")
        val _columnIndexOfMaxZoom: Int = getColumnIndexOrThrow(_stmt, "maxZoom")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _result: MutableList<MapPackageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MapPackageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpBoundsJson: String?
          if (_stmt.isNull(_columnIndexOfBoundsJson)) {
            _tmpBoundsJson = null
          } else {
            _tmpBoundsJson = _stmt.getText(_columnIndexOfBoundsJson)
          }
          val _tmpMinZoom: Int?
          if (_stmt.isNull(_columnIndexOfMinZoom)) {
            _tmpMinZoom = null
          } else {
            _tmpMinZoom = _stmt.getLong(_columnIndexOfMinZoom).toInt()
          }
          val _tmpMaxZoom: Int?
          if (_stmt.isNull(_columnIndexOfMaxZoom)) {
            _tmpMaxZoom = null
          } else {
            _tmpMaxZoom = _stmt.getLong(_columnIndexOfMaxZoom).toInt()
          }
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpMd5: String
          _tmpMd5 = _stmt.getText(_columnIndexOfMd5)
          _item =
              MapPackageEntity(_tmpId,_tmpName,_tmpFilePath,_tmpFormat,_tmpAorTag,_tmpSizeBytes,_tmpBoundsJson,_tmpMinZoom,_tmpMaxZoom,_tmpImportedAt,_tmpLastUsedAt,_tmpMd5)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByMd5(md5: String): MapPackageEntity? {
    val _sql: String = "SELECT * FROM map_packages WHERE md5 = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, md5)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfBoundsJson: Int = getColumnIndexOrThrow(_stmt, "boundsJson")
        val _columnIndexOfMinZoom: Int = getColumnIndexOrThrow(_stmt, "minZoom")
        val _columnIndexOfMaxZoom: Int = getColumnIndexOrThrow(_stmt, "maxZoom")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _result: MapPackageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpBoundsJson: String?
          if (_stmt.isNull(_columnIndexOfBoundsJson)) {
            _tmpBoundsJson = null
          } else {
            _tmpBoundsJson = _stmt.getText(_columnIndexOfBoundsJson)
          }
          val _tmpMinZoom: Int?
          if (_stmt.isNull(_columnIndexOfMinZoom)) {
            _tmpMinZoom = null
          } else {
            _tmpMinZoom = _stmt.getLong(_columnIndexOfMinZoom).toInt()
          }
          val _tmpMaxZoom: Int?
          if (_stmt.isNull(_columnIndexOfMaxZoom)) {
            _tmpMaxZoom = null
          } else {
            _tmpMaxZoom = _stmt.getLong(_columnIndexOfMaxZoom).toInt()
          }
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpMd5: String
          _tmpMd5 = _stmt.getText(_columnIndexOfMd5)
          _result =
              MapPackageEntity(_tmpId,_tmpName,_tmpFilePath,_tmpFormat,_tmpAorTag,_tmpSizeBytes,_tmpBoundsJson,_tmpMinZoom,_tmpMaxZoom,_tmpImportedAt,_tmpLastUsedAt,_tmpMd5)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun touch(id: String, ts: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE map_packages SET lastUsedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ts)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM map_packages WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
