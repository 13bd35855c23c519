/*
 * Round-trips rows through the DAOs of the database opened as at start. After each test,
 * endProcess closes the database and clears the cached instance. The main test walks through
 * categories, documents with primary and secondary categories, bookmarks, highlights, map data,
 * profile-scoped emergency pins, tool loadouts with cascading deletes, and the module activity
 * log. Further tests cover the full-text rows and their source rank, trimming sync history to its
 * newest 20 rows, and a module record linked to several targets.
 */
package com.quamevio.bastion.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.library.model.FtsSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoRoundTripTest {
    private val db = openAtStart(ApplicationProvider.getApplicationContext<Context>())

    @After
    fun tearDown() {
        endProcess()
    }

    /**
     * md5 defaults to a value unique to the id; passing the same md5 lets several documents share
     * it.
     */
    private fun doc(id: String, md5: String = "m-$id") =
        DocumentEntity(id, "Title $id", "/$id.pdf", DocumentFormat.PDF, null, null, 1L, null, null, md5)

    @Test
    fun everyTableIsWrittenAndReadBack() = runBlocking {
        val docs = db.documentDao()
        val cat = CategoryEntity("c1", "LIBRARY", "Maps", null, false, db.categoryDao().nextSortOrder("LIBRARY"))
        // With no LIBRARY categories yet, nextSortOrder starts at 0.
        assertEquals(0, cat.sortOrder)
        db.categoryDao().insert(cat)
        docs.insert(doc("d1"))
        docs.setPrimaryCategoryExclusive("d1", "c1")
        docs.addSecondaryCategory("d1", "c1") // already primary: not added
        db.categoryDao().insert(cat.copy(id = "c2", name = "Medical"))
        docs.addSecondaryCategory("d1", "c2")
        assertEquals("c1", docs.getById("d1")?.primaryCategoryId)
        // Only c2 is listed, because c1 is the primary and was kept out of the secondaries.
        assertEquals(listOf(DocumentCategoryEntity("d1", "c2")), docs.observeAllSecondaries().first())

        db.bookmarkDao().upsert(BookmarkEntity("b1", "d1", "{}", "Start", "", 2L))
        db.highlightDao().upsert(HighlightEntity("h1", "d1", HighlightEntity.KIND_TEXT, 0, 1, 5, null, null, null, null, "word", "", 3L))
        db.highlightDao().rename("h1", "note")
        assertEquals("Start", db.bookmarkDao().observeForDocument("d1").first().single().label)
        assertEquals("note", db.highlightDao().getForDocument("d1").single().note)

        db.waypointDao().upsert(WaypointEntity("w1", "Well", 1.0, 2.0, "31N", "", null, 4L, false))
        db.annotationLayerDao().upsert(AnnotationLayerEntity(id = "l1", name = "Route", aorTag = null, createdAt = 5L))
        db.annotationDao().upsert(AnnotationEntity(id = "a1", layerId = "l1", type = "LINE", geometryJson = "[]", createdAt = 6L))
        db.mapPackageDao().upsert(MapPackageEntity("p1", "Area", "/a.mbtiles", "MBTILES", null, 10L, null, null, null, 7L, null, "pm"))
        assertEquals("Well", db.waypointDao().getById("w1")?.title)
        assertEquals(listOf("a1"), db.annotationDao().observeForLayer("l1").first().map { it.id })
        assertEquals("Area", db.mapPackageDao().getById("p1")?.name)

        val pins = EmergencyPinRepository(db.emergencyPinDao())
        // For profile p, the document pin is profile-only and the waypoint pin is global, while
        // the app pin belongs to "other", so p sees no packages.
        pins.pin(EmergencyPinKind.DOCUMENT, "d1", global = false, activeProfileId = "p")
        pins.pin(EmergencyPinKind.LOCATION, "w1", global = true, activeProfileId = "p")
        pins.pin(EmergencyPinKind.APP, "org.example", global = false, activeProfileId = "other")
        assertEquals(setOf("d1"), docs.observePinnedIds("p").first())
        assertEquals(setOf("w1"), pins.observePinnedWaypointIds("p").first())
        assertEquals(emptySet<String>(), pins.pinnedPackagesFlow("p").first())

        val loadouts = db.toolLoadoutDao()
        loadouts.upsert(ToolLoadoutEntity("L1", "Default", null, false))
        loadouts.upsert(ToolLoadoutEntity("L2", "Night", "p", false))
        db.toolShortcutDao().upsert(ToolShortcutEntity("s1", "org.example", "Ex", "c1", null, 0, false, "L1"))
        db.toolShortcutDao().addSecondaryCategory("s1", "c2")
        loadouts.setManualOverride("L2")
        assertEquals("L2", loadouts.observeManualOverrideId().first())
        assertEquals(listOf("L1", "L2"), loadouts.getAllOnce().map { it.id })
        assertEquals(listOf(ToolShortcutCategoryEntity("s1", "c2")), db.toolShortcutDao().observeAllSecondaries().first())
        // Foreign keys are on: the loadout takes its shortcuts and their categories with it.
        loadouts.delete("L1")
        assertNull(db.toolShortcutDao().getById("s1"))
        assertEquals(emptyList<ToolShortcutCategoryEntity>(), db.toolShortcutDao().observeAllSecondaries().first())

        val activity = db.moduleActivityDao()
        // insert returns the generated row id, which recent then reports for the module.
        val id = activity.insert(ModuleActivityEntity(moduleId = "mod", at = 8L, action = "export", summary = "2 records", targetApp = null))
        assertEquals(listOf(id), activity.recent("mod").first().map { it.id })
    }

    @Test
    fun fullTextRowsFollowTheSourceRank() = runBlocking {
        val docs = db.documentDao()
        docs.insert(doc("d1"))
        // For the same document, COMPANION text outranks DEVICE_EXTRACTED, so after both backfills
        // only the companion text is searchable.
        docs.backfillFts("d1", "water purification tablets", FtsSource.COMPANION)
        docs.backfillFts("d1", "lower ranked text", FtsSource.DEVICE_EXTRACTED)
        assertEquals(listOf("d1"), docs.searchFts("purification"))
        assertEquals(emptyList<String>(), docs.searchFts("lower"))
        // The extract wraps the match in the start and end marks passed here, [ and ].
        val hit = docs.searchFtsExtracts("purification", "[", "]", "…").single()
        assertEquals("d1", hit.documentId)
        assertEquals("water [purification] tablets", hit.extract)
        // Deleting the document also removes its full-text row.
        docs.deleteDocument("d1")
        assertEquals(emptyList<String>(), docs.searchFts("purification"))
    }

    @Test
    fun syncHistoryKeepsTheNewest20() = runBlocking {
        val history = db.syncHistoryDao()
        // Trimming after each of the 21 inserts drops only r1, the oldest, so timestamps 21 down
        // to 2 remain, listed newest first.
        for (t in 1L..21L) {
            history.upsert(SyncHistoryEntity("r$t", t, "srv", "SFTP", 0, 0, 0L, 0L, "SUCCESS", null, null))
            history.trimTo(20)
        }
        val rows = history.observeAll().first()
        assertEquals(20, rows.size)
        assertEquals(21L, rows.first().timestamp)
        assertEquals(2L, rows.last().timestamp)
    }

    @Test
    fun aModuleRecordKeepsSeveralLinks() = runBlocking {
        val links = db.moduleLinkDao()
        val a = ModuleLinkEntity("mod", "rec", "waypoint", "w1", 1L)
        val b = ModuleLinkEntity("mod", "rec", "document", "d1", 1L)
        // replace stores both links of one module record together, and linksTo then finds only the
        // waypoint link by its target.
        links.replace("mod", "rec", listOf(a, b))
        assertEquals(setOf(a, b), links.linksFor("mod", "rec").toSet())
        assertEquals(listOf(a), links.linksTo("waypoint", "w1"))
        db.documentDao().insert(doc("d1", md5 = "x"))
        db.documentDao().insert(doc("d2", md5 = "x"))
        // documentRows matches by md5, so both documents sharing x come back, while y matches
        // none.
        assertEquals(listOf("d1", "d2"), links.documentRows(listOf("x", "y")).map { it.id })
        // deleteAllFor reports the two rows it removed for the module.
        assertEquals(2, links.deleteAllFor("mod"))
    }
}
