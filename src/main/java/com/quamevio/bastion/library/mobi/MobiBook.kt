package com.quamevio.bastion.library.mobi

import com.quamevio.bastion.library.epub.EpubBlock
import com.quamevio.bastion.library.epub.EpubBook
import com.quamevio.bastion.library.epub.EpubChapter
import java.io.File

/**
 * Opens a MOBI file as an [EpubBook] together with its plain text, as plain text only for
 * KF8-only books, or reports why it can't be opened.
 */
object MobiBook {

    sealed interface Result {
        /** A converted book together with its plain text. */
        data class Formatted(val book: EpubBook, val text: String) : Result
        /** Plain text only, for KF8-only books. */
        data class TextOnly(val text: String) : Result
        data class Unsupported(val reason: String) : Result
    }

    fun open(filePath: String): Result {
        val file = File(filePath)
        return try {
            // use closes the file on every path, including the early Unsupported returns.
            PdbFile.open(file).use { read(it, file, filePath) }
        } catch (e: MobiFormatException) {
            Result.Unsupported(e.message ?: "Could not parse MOBI structure")
        } catch (e: Exception) {
            Result.Unsupported("Could not parse MOBI structure")
        }
    }

    private fun read(pdb: PdbFile, file: File, filePath: String): Result {
        if (pdb.type != "BOOKMOBI") return Result.Unsupported("Not a MOBI file")
        if (pdb.recordCount < 2) return Result.Unsupported("MOBI has no content records")
        // Record 0 is read with a 1 MiB cap.
        val header = MobiHeader.parse(pdb.record(0, 1024 * 1024))

        if (header.encryption != 0) {
            return Result.Unsupported("This book is copy-protected (DRM). BASTION can't open protected books; use a DRM-free copy.")
        }
        // Only these three compression codes are accepted; others are reported by their code.
        if (header.compression !in listOf(1, 2, 17480)) {
            return Result.Unsupported(MobiMessages.unknownCompression(header.compression))
        }
        if (header.textRecordCount < 1) return Result.Unsupported("No readable text found in this MOBI")

        val raw = MobiTextDecoder.decode(pdb, header)
        val charset = MobiHeader.charsetFor(header.encoding)
        val title = header.title.ifBlank { file.nameWithoutExtension }

        // KF8-only books go through plain-text extraction instead of the HTML converter.
        if (header.isKf8Only) {
            val text = MobiTextExtractor.htmlToPlainText(String(raw, charset!!))
            return if (text.isBlank()) Result.Unsupported("No readable text found in this MOBI") else Result.TextOnly(text)
        }
        // Image references resolve to record entry names, cached per record index.
        val cache = HashMap<Int, String?>()
        val chapters = MobiHtmlConverter(raw, charset!!, { index: Int ->
            val record = header.firstImageIndex + index - 1
            cache.getOrPut(record) {
                // Record 0 and records past the end never resolve. getOrPut recomputes null
                // entries, so only found names are reused.
                if (header.firstImageIndex >= 1 && record >= 1 && record < pdb.recordCount &&
                    MobiImages.detect(pdb.recordHead(record, 16)) != null
                ) {
                    MobiImages.entryName(record)
                } else {
                    null
                }
            }
        }).convert()
        if (chapters.isEmpty()) return Result.Unsupported("No readable text found in this MOBI")

        val book = EpubBook(
            title = title,
            filePath = filePath,
            chapters = chapters,
        )
        return Result.Formatted(book, plainText(chapters))
    }

    /** Joins the non-blank text of headings, paragraphs and list items with blank lines. */
    fun plainText(chapters: List<EpubChapter>): String {
        return buildString {
            for (chapter in chapters) {
                for (block in chapter.blocks) {
                    val text = when (block) {
                        is EpubBlock.Heading -> block.text.text
                        is EpubBlock.Paragraph -> block.text.text
                        is EpubBlock.ListItem -> block.text.text
                        is EpubBlock.Image, EpubBlock.SectionBreak -> null
                    } ?: continue
                    if (text.isBlank()) continue
                    // Separators go only between texts, never leading or trailing.
                    if (isNotEmpty()) append("\n\n")
                    append(text)
                }
            }
        }
    }
}
