/*
 * Tests CategoryCleanup's one-off merge of categories whose names differ only by case within one
 * module. The database is opened as at start. beforeOneOffPasses then waits for the start's own
 * passes and clears their flags, so runOnce here behaves as on an older install. The seeded rows
 * point a primary category, a secondary link and a content memory at the duplicate, and each must
 * end up on the kept category.
 */
package com.quamevio.bastion.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.library.model.DocumentFormat
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoryCleanupTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    /**
     * Waiting here keeps the start's background passes from running over the rows the test
     * inserts.
     */
    private val db = openAtStart(context).also { beforeOneOffPasses(context) }

    @After
    fun tearDown() {
        endProcess()
    }

    @Test
    fun duplicatesAreMergedOnceIntoTheKeptCategory() = runBlocking {
        val categories = db.categoryDao()
        categories.insert(CategoryEntity("keep", "LIBRARY", "Maps", "red", false, 0))
        categories.insert(CategoryEntity("dupe", "LIBRARY", "maps", null, false, 1))
        // The same name in another module is not a duplicate, so this row must survive.
        categories.insert(CategoryEntity("tools", "TOOLS", "maps", null, false, 0))
        val docs = db.documentDao()
        docs.insert(DocumentEntity("d1", "A", "/a", DocumentFormat.PDF, "dupe", null, 1L, null, null, "m1"))
        docs.insert(DocumentEntity("d2", "B", "/b", DocumentFormat.PDF, null, null, 1L, null, null, "m2"))
        docs.addSecondaryCategory("d2", "dupe")
        db.contentCategoryMemoryDao().remember("m1", "dupe", emptyList())

        // Exactly one merge is expected: "dupe" folds into "keep", while the TOOLS row stays
        // because merging stays within a module.
        assertEquals(1, CategoryCleanup(db, prefs).runOnce())

        assertTrue(prefs.getBoolean(CategoryCleanup.DONE_FLAG, false))
        assertEquals(listOf("keep"), categories.getByModule("LIBRARY").map { it.id })
        assertEquals(listOf("tools"), categories.getByModule("TOOLS").map { it.id })
        assertEquals("keep", docs.getById("d1")?.primaryCategoryId)
        assertEquals(listOf("keep"), docs.secondaryIdsFor("d2"))
        assertEquals(listOf(ContentCategoryMemoryEntity("m1", "keep", true)), db.contentCategoryMemoryDao().forMd5("m1"))

        // A later start finds the flag and does nothing.
        categories.insert(CategoryEntity("again", "LIBRARY", "MAPS", null, false, 2))
        // With DONE_FLAG already set, runOnce returns null and the new case variant stays, leaving
        // two LIBRARY rows.
        assertNull(CategoryCleanup(db, prefs).runOnce())
        assertEquals(2, categories.getByModule("LIBRARY").size)
    }
}
