package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    @Query("SELECT * FROM categories WHERE module = :module ORDER BY sortOrder ASC, name ASC")
    suspend fun getByModule(module: String): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE module = :module ORDER BY sortOrder ASC, name ASC")
    fun observeByModule(module: String): Flow<List<CategoryEntity>>

    /**
     * IGNORE: a name already taken in the module (unique index) is not inserted and -1 is
     * returned.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(category: CategoryEntity): Long

    /** An empty module yields 0; otherwise one past the highest sortOrder. */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) + 1 FROM categories WHERE module = :module")
    suspend fun nextSortOrder(module: String): Int

    @Query("UPDATE categories SET name = :name WHERE id = :id")
    suspend fun rename(id: String, name: String)

    @Query("UPDATE categories SET colorToken = :colorToken WHERE id = :id")
    suspend fun setColor(id: String, colorToken: String?)

    /** Memberships go with the category (CASCADE); primaries pointing at it become NULL. */
    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun delete(id: String)

    @Update
    suspend fun update(category: CategoryEntity)
}
