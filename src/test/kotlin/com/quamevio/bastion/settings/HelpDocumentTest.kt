package com.quamevio.bastion.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shipped help documents with the parser as it stands (its line patterns are emptied). */
@RunWith(RobolectricTestRunner::class)
class HelpDocumentTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun blocks(asset: String) = HelpDocument.parse(app.assets.open(asset).reader().use { it.readText() }, null)

    private fun links(blocks: List<HelpDocument.Block>) =
        HelpPage(blocks).items.flatMap { HelpPage.spansOf(it) }.mapNotNull { it.link }

    @Test
    fun theShippedDocumentsParseIntoSectionsSpeechAndLinks() {
        val sop = blocks(HelpDocument.FIELD_SOP_ASSET)
        val setup = blocks(HelpDocument.SERVER_SETUP_ASSET)
        listOf(sop, setup).forEach { doc ->
            val page = HelpPage(doc)
            assertTrue(page.items.count { it is HelpPage.Item.Row && it.header } >= 5)
            assertTrue(page.speech(0).size > 10)
        }
        assertTrue(setup.any { it is HelpDocument.Block.Code && "mkdir" in it.text })
        // The SOP links to the server guide; the guide's link to the SOP is not one it can follow.
        assertEquals(listOf("server-setup.md"), links(sop))
        assertEquals(emptyList<String>(), links(setup))
    }
}
