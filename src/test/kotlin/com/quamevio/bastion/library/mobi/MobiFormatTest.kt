package com.quamevio.bastion.library.mobi

import com.quamevio.bastion.library.convert.TxtToEpub
import com.quamevio.bastion.library.epub.EpubParser
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MobiFormatTest {
    private val dir: File = Files.createTempDirectory("mobi").toFile()

    @Test
    fun palmDocLiteralsBackReferencesAndSpacePairsDecode() {
        val packed = "abcde".toByteArray() + byteArrayOf(0x80.toByte(), 0x29, 0xC1.toByte())
        assertEquals("abcdeabcd A", String(MobiTextDecoder.palmDocDecompress(packed, 1024)))
    }

    @Test
    fun mobiOpensAndConvertsToEpub() {
        val mobi = writeMobi(File(dir, "river.mobi"), "River Book",
            "<html><body><h1>Chapter One</h1><p>Hello <b>river</b> world</p><mbp:pagebreak/>" +
                "<h2>Two</h2><p>Second &amp; <a filepos=0000000000>back</a></p></body></html>")
        val opened = MobiBook.open(mobi.path) as MobiBook.Result.Formatted
        assertEquals("River Book", opened.book.title)
        assertTrue(opened.text.contains("Hello river world"))

        val epub = MobiToEpub.convert(mobi, File(dir, "cache"))!!
        val book = EpubParser.parse(epub.path, true)
        assertEquals("River Book", book.title)
        assertEquals(2, book.chapters.size)
        assertEquals("Chapter One", book.chapters[0].title)
        assertTrue(EpubParser.extractPlainText(epub.path).contains("Second & back"))
    }

    @Test
    fun copyProtectedMobiIsRefused() {
        val mobi = writeMobi(File(dir, "drm.mobi"), "Locked", "<p>secret</p>", encryption = 2)
        assertTrue(MobiBook.open(mobi.path) is MobiBook.Result.Unsupported)
        assertEquals(null, MobiToEpub.convert(mobi, File(dir, "cache")))
    }

    @Test
    fun txtConvertsToEpub() {
        val txt = File(dir, "notes.txt").apply { writeText("First line of the notes.\nSecond line about rivers.\n") }
        val written = TxtToEpub.convert(txt, File(dir, "cache"), "Field Notes")!!
        val book = EpubParser.parse(written.epub.path, true)
        assertEquals("Field Notes", book.title)
        assertTrue(EpubParser.extractPlainText(written.epub.path).contains("rivers"))
    }

    companion object {
        /** A one-text-record MOBI 6 book (PalmDOC compression, literal bytes only). */
        fun writeMobi(file: File, title: String, html: String, encryption: Int = 0): File {
            val text = html.toByteArray()
            val name = title.toByteArray()
            val headerLength = 0xE8
            val r0 = ByteArray(16 + headerLength + name.size)
            fun u16(o: Int, v: Int) { r0[o] = (v shr 8).toByte(); r0[o + 1] = v.toByte() }
            fun u32(o: Int, v: Int) { u16(o, v ushr 16); u16(o + 2, v and 0xFFFF) }
            u16(0, 2); u32(4, text.size); u16(8, 1); u16(10, 4096); u16(12, encryption)
            "MOBI".toByteArray().copyInto(r0, 16)
            u32(20, headerLength); u32(24, 2); u32(28, 65001); u32(36, 6)
            u32(84, 16 + headerLength); u32(88, name.size); u32(108, -1)
            name.copyInto(r0, 16 + headerLength)
            val records = listOf(r0, text)
            val out = ByteArrayOutputStream()
            DataOutputStream(out).use { d ->
                d.write(title.toByteArray().copyOf(32)); d.write(ByteArray(28))
                d.write("BOOKMOBI".toByteArray()); d.write(ByteArray(8)); d.writeShort(records.size)
                var offset = 78 + records.size * 8
                records.forEachIndexed { i, r -> d.writeInt(offset); d.writeInt(i); offset += r.size }
                records.forEach { d.write(it) }
            }
            return file.apply { writeBytes(out.toByteArray()) }
        }
    }
}
