package com.quamevio.bastion.library.pdftext

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.host.pdf.ShadowPdfRenderer
import com.quamevio.bastion.host.pdf.ShadowPdfRendererPage
import com.quamevio.bastion.library.addToLibrary
import com.quamevio.bastion.library.closeDatabase
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.library.model.FtsSource
import com.quamevio.bastion.library.writePdf
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class PdfTextIndexerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = closeDatabase()

    @Test
    fun makingPdfsSearchableIndexesTheirTextRemembersScansAndRemovingTakesTheTextOut() = runBlocking {
        val docs = BastionDatabase.getInstance(context).documentDao()
        addToLibrary(context, "p", "Rivers", writePdf(File(context.filesDir, "p.pdf"), "Contents", "The estuary widens"), DocumentFormat.PDF)
        addToLibrary(context, "s", "Scan", writePdf(File(context.filesDir, "s.pdf"), null), DocumentFormat.PDF)

        // As the Library's "Make PDFs searchable" starts it.
        val summary = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { PdfTextIndexer.finished.first() } }
        PdfTextIndexer.startForUser(context)
        assertEquals(PdfTextRules.Summary(1, 1, 0, cancelled = false), summary.await())
        assertEquals(listOf("p"), docs.searchFts("estuary"))
        assertEquals(FtsSource.DEVICE_EXTRACTED, docs.getById("p")!!.ftsSource)
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        assertEquals(setOf("md5-s"), prefs.getStringSet(PdfTextIndexer.KEY_NO_TEXT, null))

        assertEquals(1, PdfTextIndexer.removeExtracted(context))
        assertEquals(emptyList<String>(), docs.searchFts("estuary"))
    }
}
