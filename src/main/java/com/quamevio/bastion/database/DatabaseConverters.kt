/*
 * Room type converters that store the DocumentFormat and FtsSource enums as their constant names
 * in text columns and turn those names back into values on read.
 */
package com.quamevio.bastion.database

import androidx.room.TypeConverter
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.library.model.FtsSource

class DatabaseConverters {
    @TypeConverter
    fun fromDocumentFormat(value: DocumentFormat): String = value.name

    /**
     * valueOf throws IllegalArgumentException when a stored string matches no current constant,
     * for example after one is renamed.
     */
    @TypeConverter
    fun toDocumentFormat(value: String): DocumentFormat = DocumentFormat.valueOf(value)

    @TypeConverter
    fun fromFtsSource(value: FtsSource): String = value.name

    @TypeConverter
    fun toFtsSource(value: String): FtsSource = FtsSource.valueOf(value)
}
