package com.quamevio.bastion.library.epub

import com.quamevio.bastion.library.convert.EpubWriter
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EpubParserTest {
    private val dir: File = Files.createTempDirectory("epub").toFile()

    @Test
    fun writtenEpubParsesToTitleChaptersBlocksAndText() {
        val epub = File(dir, "book.epub")
        val ch = { body: String -> EpubWriter.chapterXhtml("Map & Compass", body, "") }
        EpubWriter.write(
            epub, "txt", "Map & Compass",
            listOf(
                ch("<h1 id=\"a\">North</h1><p>Find <b>north</b> first.</p><img src=\"images/r1.png\" alt=\"rose\"/><p><a href=\"#a\">top</a></p>"),
                ch("<h1 id=\"b\">South</h1><ol><li>Walk</li><li>Rest</li></ol><p><a href=\"ch0.xhtml#a\">back</a></p>"),
            ),
            listOf(EpubWriter.Heading(1, "North", 0, "a"), EpubWriter.Heading(1, "South", 1, "b")),
            mapOf("images/r1.png" to { byteArrayOf(1, 2, 3) }),
        )
        val book = EpubParser.parse(epub.path, true)
        assertEquals("Map & Compass", book.title)
        assertEquals(listOf("North", "South"), book.chapters.map { it.title })
        val first = book.chapters[0].blocks
        assertEquals(EpubBlock.Heading(1, EpubText("North", emptyList())), first[0])
        assertEquals(listOf(EpubSpan(5, 10, EpubSpan.SpanType.BOLD)), (first[1] as EpubBlock.Paragraph).text.spans)
        assertEquals(EpubBlock.Image("OEBPS/images/r1.png", "rose"), first[2])
        // A link that is only a fragment points into its own chapter, also in a subfolder.
        assertEquals("OEBPS/ch0.xhtml", (first[3] as EpubBlock.Paragraph).text.spans.single().href)
        val second = book.chapters[1].blocks
        assertEquals(EpubBlock.ListItem(EpubText("Rest", emptyList()), true, 2), second[2])
        assertEquals("OEBPS/ch0.xhtml", (second[3] as EpubBlock.Paragraph).text.spans.single().href)
        assertTrue(EpubParser.extractPlainText(epub.path).contains("Find north first."))
        assertTrue(EpubParser.parse(epub.path, false).chapters.isEmpty())
    }

    @Test(expected = EpubUnsupportedException::class)
    fun nonEpubIsRefused() {
        EpubParser.parse(File(dir, "x.epub").apply { writeText("not a zip") }.path, true)
    }
}
