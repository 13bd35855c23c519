package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An offline map package the user imported. [boundsJson], [minZoom], [maxZoom], [aorTag] and
 * [lastUsedAt] are optional.
 */
@Entity(tableName = "map_packages")
data class MapPackageEntity(@PrimaryKey val id: String, val name: String, val filePath: String, val format: String, val aorTag: String?, val sizeBytes: Long, val boundsJson: String?, val minZoom: Int?, val maxZoom: Int?, val importedAt: Long, val lastUsedAt: Long?, val md5: String)
