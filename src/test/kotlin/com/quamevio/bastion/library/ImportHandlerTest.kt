/*
 * Tests the import handler directly against the database opened for the test, without any UI.
 * Files are written to a cache folder outside the library and imported through file URIs. The
 * results are checked in the returned ImportResult, the document table, its full-text search and
 * the library folder. Each test runs endProcess afterwards.
 */
package com.quamevio.bastion.library

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.beforeOneOffPasses
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.library.mobi.MobiFormatTest
import com.quamevio.bastion.library.mobi.MobiReindex
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.sync.provisioning.RevocationStore
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportHandlerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One database instance serves both the handler's DAO and the direct checks, so what the
     * handler writes is visible to them.
     */
    private val db = openAtStart(context)
    private val dao = db.documentDao()
    private val importer = ImportHandler(context, dao)
    private val profile = OperationalProfile.general()
    /**
     * Source files live here, apart from the library folder, so a copied import can be told from
     * its source.
     */
    private val outside = File(context.cacheDir, "picked").apply { mkdirs() }

    @After
    fun tearDown() = endProcess()

    private fun file(name: String, text: String) = File(outside, name).apply { writeText(text) }

    /**
     * Hex digest of the whole file, two lowercase digits per byte, in the form passed to
     * RevocationStore.block below.
     */
    private fun md5(f: File) = MessageDigest.getInstance("MD5").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun copiedImportIsIndexedAndRefusesDuplicatesUnsupportedAndRecalledFiles() = runBlocking {
        val txt = file("notes.txt", "The river bends north of the camp.")
        val doc = (importer.import(Uri.fromFile(txt), profile) as ImportResult.Success).document
        assertEquals(DocumentFormat.TXT, doc.format)
        assertEquals("notes", doc.title)
        assertEquals("COPIED", doc.storageMode)
        assertEquals(StorageLocation.libraryDir(context), File(doc.filePath).parentFile)
        assertTrue(txt.isFile)
        // The prefix query "river*" must find the new document through its indexed text.
        assertEquals(listOf(doc.id), dao.searchFts("river*"))

        // The same content under another name still counts as a duplicate, and the result points
        // at the first document.
        val again = file("copy.txt", txt.readText())
        assertEquals(doc.id, (importer.import(Uri.fromFile(again), profile) as ImportResult.Duplicate).existing.id)
        assertTrue(importer.import(Uri.fromFile(file("plan.docx", "x")), profile) is ImportResult.Rejected)
        val recalled = file("recalled.txt", "Withdrawn orders")
        RevocationStore(context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)).block(md5(recalled))
        assertTrue(importer.import(Uri.fromFile(recalled), profile) is ImportResult.Rejected)
        // Of the four imports only the first was stored: the duplicate, the .docx and the recalled
        // file add no rows.
        assertEquals(1, dao.count())

        importer.deleteDocument(doc)
        assertFalse(File(doc.filePath).exists())
        assertEquals(0, dao.count())
    }

    @Test
    fun linkedImportKeepsTheSourceInPlace() = runBlocking {
        val txt = file("field.txt", "Linked text")
        val uri = Uri.fromFile(txt)
        val doc = (importer.import(uri, profile, referenced = true) as ImportResult.Success).document
        assertEquals("REFERENCED", doc.storageMode)
        assertEquals(uri.toString(), doc.sourceUri)
        // A linked document has no stored copy: no file path, and nothing in the library folder.
        assertEquals("", doc.filePath)
        assertTrue(StorageLocation.libraryDir(context).listFiles().orEmpty().isEmpty())
        importer.deleteDocument(doc)
        assertTrue(txt.isFile)
    }

    @Test
    fun syncedFoldersBecomeCategories() = runBlocking {
        val dirs = listOf("Field", "medical")
        // The batch lists both folder paths. The assertion expects a category named "Medical" with
        // the capital, even though the book's own folder is "medical", while "Field" becomes a
        // secondary category.
        importer.beginFolderBatch(listOf(dirs, listOf("Medical")))
        val result = importer.importFromSync(Uri.fromFile(file("kit.txt", "Bandage")), profile, dirs, "kit.txt", true)
        val doc = (result as ImportResult.Success).document
        val byId = db.categoryDao().getByModule("LIBRARY").associateBy { it.id }
        assertEquals("Medical", byId.getValue(doc.primaryCategoryId!!).name)
        assertEquals(listOf("Field"), dao.secondaryIdsFor(doc.id).map { byId.getValue(it).name })
        assertEquals("Field/medical/kit.txt", doc.relativePath)
    }

    @Test
    fun mobiGetsItsTitleSidecarAndIndexAndTheReindexRefreshesThem() = runBlocking {
        beforeOneOffPasses(context)
        val mobi = MobiFormatTest.writeMobi(File(outside, "b.mobi"), "River Book", "<p>Across the wide river</p>")
        val doc = (importer.import(Uri.fromFile(mobi), profile) as ImportResult.Success).document
        assertEquals("River Book", doc.title)
        // The sidecar holds the book's HTML body without its tags.
        val sidecar = ImportHandler.mobiSidecar(doc.filePath)
        assertEquals("Across the wide river", sidecar.readText())
        assertEquals(listOf(doc.id), dao.searchFts("wide*"))

        sidecar.delete()
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        // With the sidecar gone, the first pass reports one book and rewrites it. A second pass on
        // a new instance returns null, so its done state outlives the instance.
        assertEquals(1, MobiReindex(context, db, prefs).runOnce())
        assertTrue(sidecar.isFile)
        assertEquals(null, MobiReindex(context, db, prefs).runOnce())
    }
}
