package com.quamevio.bastion.library

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking

/** From the start, taps document [docId] in the Library, as a user opens a book; the reader's activity. */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.openFromLibrary(docId: String): MainActivity {
    skipTour()
    lateinit var activity: MainActivity
    startApp().onActivity { activity = it }
    openBook(docId)
    return activity
}

/** In the Library, taps document [docId]. */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.openBook(docId: String) {
    waitUntil(10_000) { onAllNodesWithTag("doc_$docId").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("doc_$docId").performClick()
}

/** The reader's back arrow, to the Library. */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.backToLibrary() {
    onNodeWithTag("reader_back").performClick()
    waitForIdle()
}

/** A small EPUB: one XHTML file per chapter (title, body HTML), a navigation document listing them. */
internal fun writeEpub(file: File, title: String, chapters: List<Pair<String, String>>): File {
    ZipOutputStream(file.outputStream()).use { zip ->
        fun put(name: String, text: String) {
            zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
        }
        put("mimetype", "application/epub+zip")
        put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
        val items = chapters.indices.joinToString("") { """<item id="c$it" href="ch$it.xhtml" media-type="application/xhtml+xml"/>""" }
        val spine = chapters.indices.joinToString("") { """<itemref idref="c$it"/>""" }
        put("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:language>en</dc:language></metadata><manifest><item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>$items</manifest><spine>$spine</spine></package>""")
        val toc = chapters.withIndex().joinToString("") { (i, c) -> """<li><a href="ch$i.xhtml">${c.first}</a></li>""" }
        put("OEBPS/nav.xhtml", """<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><body><nav epub:type="toc"><ol>$toc</ol></nav></body></html>""")
        chapters.forEachIndexed { i, (t, body) ->
            put("OEBPS/ch$i.xhtml", """<html xmlns="http://www.w3.org/1999/xhtml"><head><title>$t</title></head><body><h1>$t</h1>$body</body></html>""")
        }
    }
    return file
}

/** Adds [file] to the Library as document [id], the way an import leaves it. */
internal fun addToLibrary(context: Context, id: String, title: String, file: File, format: DocumentFormat) = runBlocking {
    BastionDatabase.getInstance(context).documentDao().insert(
        DocumentEntity(id, title, file.absolutePath, format, null, null, System.currentTimeMillis(), null, null, "md5-$id"),
    )
}

/** The text view Readium's navigator shows the page in. */
internal fun navigatorPage(activity: FragmentActivity): android.widget.TextView {
    val fragment = activity.supportFragmentManager.fragments
        .filterIsInstance<org.readium.r2.navigator.epub.EpubNavigatorFragment>().single()
    return (fragment.requireView() as android.view.ViewGroup).getChildAt(0) as android.widget.TextView
}

/** The text-selection menu as the system shows it: [item] picked over the selection [from] until [to]. */
internal fun pickFromSelectionMenu(page: android.widget.TextView, from: Int, to: Int, item: Int) {
    android.text.Selection.setSelection(page.text as android.text.Spannable, from, to)
    val mode = object : android.view.ActionMode() {
        override fun setTitle(title: CharSequence?) {}
        override fun setTitle(resId: Int) {}
        override fun setSubtitle(subtitle: CharSequence?) {}
        override fun setSubtitle(resId: Int) {}
        override fun setCustomView(view: android.view.View?) {}
        override fun invalidate() {}
        override fun finish() {}
        override fun getMenu(): android.view.Menu? = null
        override fun getTitle(): CharSequence? = null
        override fun getSubtitle(): CharSequence? = null
        override fun getCustomView(): android.view.View? = null
        override fun getMenuInflater(): android.view.MenuInflater? = null
    }
    page.customSelectionActionModeCallback.onActionItemClicked(mode, org.robolectric.fakes.RoboMenuItem(item))
}

/** Lets the main thread and the background work run until [condition] holds (10 s at most). */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.settleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition still not met after 10 s" }
        waitForIdle()
        Thread.sleep(20)
    }
}

/** A PDF written with PDFBox: one page per entry of [texts] (null: a page without text), and on the
 *  first page a link (its top-left fifth) to page [linkTo] when given. */
internal fun writePdf(file: File, vararg texts: String?, linkTo: Int? = null): File {
    org.apache.pdfbox.pdmodel.PDDocument().use { doc ->
        for (t in texts) {
            val page = org.apache.pdfbox.pdmodel.PDPage().also(doc::addPage)
            if (t != null) org.apache.pdfbox.pdmodel.PDPageContentStream(doc, page).use { s ->
                s.beginText()
                s.setFont(org.apache.pdfbox.pdmodel.font.PDType1Font(org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA), 14f)
                s.newLineAtOffset(72f, 700f); s.showText(t); s.endText()
            }
        }
        if (linkTo != null) {
            val link = org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink()
            link.rectangle = org.apache.pdfbox.pdmodel.common.PDRectangle(0f, 632f, 306f, 160f)
            link.action = org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo().apply {
                destination = org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination()
                    .apply { page = doc.getPage(linkTo) }
            }
            doc.getPage(0).annotations.add(link)
        }
        doc.save(file)
    }
    return file
}
