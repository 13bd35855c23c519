package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AnnotationDao_Impl(
  __db: RoomDatabase,
) : AnnotationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAnnotationEntity: EntityInsertAdapter<AnnotationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAnnotationEntity = object : EntityInsertAdapter<AnnotationEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `annotations` (`id`,`layerId`,`type`,`geometryJson`,`notes`,`colorToken`,`icon`,`aorTag`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AnnotationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.layerId)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.geometryJson)
        statement.bindText(5, entity.notes)
        val _tmpColorToken: String? = entity.colorToken
        if (_tmpColorToken == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpColorToken)
        }
        val _tmpIcon: String? = entity.icon
        if (_tmpIcon == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpIcon)
        }
        val _tmpAorTag: String? = entity.aorTag
        if (_tmpAorTag == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAorTag)
        }
        statement.bindLong(9, entity.createdAt)
      }
    }
  }

  public override suspend fun upsert(annotation: AnnotationEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAnnotationEntity.insert(_connection, annotation)
  }

  public override suspend fun upsertAll(annotations: List<AnnotationEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnnotationEntity.insert(_connection, annotations)
  }

  public override fun observeAll(): Flow<List<AnnotationEntity>> {
    val _sql: String = "SELECT * FROM annotations ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("annotations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLayerId: Int = getColumnIndexOrThrow(_stmt, "layerId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGeometryJson: Int = getColumnIndexOrThrow(_stmt, "geometryJson")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfColorToken: Int = getColumnIndexOrThrow(_stmt, "colorToken")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<AnnotationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnnotationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLayerId: String
          _tmpLayerId = _stmt.getText(_columnIndexOfLayerId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpGeometryJson: String
          _tmpGeometryJson = _stmt.getText(_columnIndexOfGeometryJson)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpColorToken: String?
          if (_stmt.isNull(_columnIndexOfColorToken)) {
            _tmpColorToken = null
          } else {
            _tmpColorToken = _stmt.getText(_columnIndexOfColorToken)
          }
          val _tmpIcon: String?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          }
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = AnnotationEntity(_tmpId,_tmpLayerId,_tmpType,_tmpGeometryJson,_tmpNotes,_tmpColorToken,_tmpIcon,_tmpAorTag,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeForLayer(layerId: String): Flow<List<AnnotationEntity>> {
    val _sql: String = "SELECT * FROM annotations WHERE layerId = ? ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("annotations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, layerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLayerId: Int = getColumnIndexOrThrow(_stmt, "layerId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGeometryJson: Int = getColumnIndexOrThrow(_stmt, "geometryJson")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfColorToken: Int = getColumnIndexOrThrow(_stmt, "colorToken")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<AnnotationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnnotationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLayerId: String
          _tmpLayerId = _stmt.getText(_columnIndexOfLayerId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpGeometryJson: String
          _tmpGeometryJson = _stmt.getText(_columnIndexOfGeometryJson)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpColorToken: String?
          if (_stmt.isNull(_columnIndexOfColorToken)) {
            _tmpColorToken = null
          } else {
            _tmpColorToken = _stmt.getText(_columnIndexOfColorToken)
          }
          val _tmpIcon: String?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          }
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = AnnotationEntity(_tmpId,_tmpLayerId,_tmpType,_tmpGeometryJson,_tmpNotes,_tmpColorToken,_tmpIcon,_tmpAorTag,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getForLayer(layerId: String): List<AnnotationEntity> {
    val _sql: String = "SELECT * FROM annotations WHERE layerId = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, layerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLayerId: Int = getColumnIndexOrThrow(_stmt, "layerId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGeometryJson: Int = getColumnIndexOrThrow(_stmt, "geometryJson")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfColorToken: Int = getColumnIndexOrThrow(_stmt, "colorToken")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<AnnotationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnnotationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLayerId: String
          _tmpLayerId = _stmt.getText(_columnIndexOfLayerId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpGeometryJson: String
          _tmpGeometryJson = _stmt.getText(_columnIndexOfGeometryJson)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpColorToken: String?
          if (_stmt.isNull(_columnIndexOfColorToken)) {
            _tmpColorToken = null
          } else {
            _tmpColorToken = _stmt.getText(_columnIndexOfColorToken)
          }
          val _tmpIcon: String?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          }
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = AnnotationEntity(_tmpId,_tmpLayerId,_tmpType,_tmpGeometryJson,_tmpNotes,_tmpColorToken,_tmpIcon,_tmpAorTag,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): AnnotationEntity? {
    val _sql: String = "SELECT * FROM annotations WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLayerId: Int = getColumnIndexOrThrow(_stmt, "layerId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGeometryJson: Int = getColumnIndexOrThrow(_stmt, "geometryJson")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfColorToken: Int = getColumnIndexOrThrow(_stmt, "colorToken")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: AnnotationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLayerId: String
          _tmpLayerId = _stmt.getText(_columnIndexOfLayerId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpGeometryJson: String
          _tmpGeometryJson = _stmt.getText(_columnIndexOfGeometryJson)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpColorToken: String?
          if (_stmt.isNull(_columnIndexOfColorToken)) {
            _tmpColorToken = null
          } else {
            _tmpColorToken = _stmt.getText(_columnIndexOfColorToken)
          }
          val _tmpIcon: String?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          }
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = AnnotationEntity(_tmpId,_tmpLayerId,_tmpType,_tmpGeometryJson,_tmpNotes,_tmpColorToken,_tmpIcon,_tmpAorTag,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllOnce(): List<AnnotationEntity> {
    val _sql: String = "SELECT * FROM annotations"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLayerId: Int = getColumnIndexOrThrow(_stmt, "layerId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGeometryJson: Int = getColumnIndexOrThrow(_stmt, "geometryJson")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfColorToken: Int = getColumnIndexOrThrow(_stmt, "colorToken")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<AnnotationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnnotationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLayerId: String
          _tmpLayerId = _stmt.getText(_columnIndexOfLayerId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpGeometryJson: String
          _tmpGeometryJson = _stmt.getText(_columnIndexOfGeometryJson)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpColorToken: String?
          if (_stmt.isNull(_columnIndexOfColorToken)) {
            _tmpColorToken = null
          } else {
            _tmpColorToken = _stmt.getText(_columnIndexOfColorToken)
          }
          val _tmpIcon: String?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          }
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = AnnotationEntity(_tmpId,_tmpLayerId,_tmpType,_tmpGeometryJson,_tmpNotes,_tmpColorToken,_tmpIcon,_tmpAorTag,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun createdTimes(): List<AnnotationCreatedAt> {
    val _sql: String = "SELECT id, createdAt FROM annotations"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<AnnotationCreatedAt> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnnotationCreatedAt
          val _tmpId: String
          _tmpId = _stmt.getText(0)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(1)
          _item = AnnotationCreatedAt(_tmpId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateMeta(
    id: String,
    notes: String,
    colorToken: String?,
    icon: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE annotations SET notes = ?, colorToken = ?, icon = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, notes)
      _argIndex = 2
      if (colorToken == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, colorToken)
      }
      _argIndex = 3
      if (icon == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, icon)
      }
      _argIndex = 4
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun updateGeometry(id: String, geometryJson: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE annotations SET geometryJson = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, geometryJson)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM annotations WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun deleteForLayer(layerId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM annotations WHERE layerId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, layerId)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
