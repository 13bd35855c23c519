package com.quamevio.bastion.library

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.library.readium.ReadingLook
import com.quamevio.bastion.library.readium.Speaker
import com.quamevio.bastion.library.readium.Speakers
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.preferences.FontFamily
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReadingLookAndAloudTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    private lateinit var activity: MainActivity

    private fun shows(tag: String, text: String = "") = compose.settleUntil {
        compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().any { it.config.toString().contains(text) }
    }

    private fun open() {
        val file = writeEpub(File(context.filesDir, "s.epub"), "Sea", listOf(
            "Shore" to "<p>The tide turns. Gulls call.</p>",
            "Deep" to "<p>The water is cold.</p>",
        ))
        addToLibrary(context, "s", "Sea", file, DocumentFormat.EPUB)
        activity = compose.openFromLibrary("s")
        shows("reader_chapter_title", "1 of 2")
    }

    private val page get() = navigatorPage(activity)
    private val navigator get() = activity.supportFragmentManager.fragments.filterIsInstance<EpubNavigatorFragment>().single()

    @After fun tearDown() = ShadowTextToSpeech.reset()

    @Test
    fun fontSizeMarginsDyslexicFontAndLineSpacingAreAppliedAndKept() {
        open()
        compose.onNodeWithTag("reader_text_larger").performClick()
        compose.onNodeWithTag("reader_look").performClick()
        compose.onNodeWithTag("reader_look_margins_wide").performClick()
        compose.onNodeWithTag("reader_look_dyslexic", useUnmergedTree = true).performClick()
        compose.onNodeWithTag("reader_look_plain", useUnmergedTree = true).performClick()
        shows("reader_look_spacing_wide")
        compose.onNodeWithTag("reader_look_spacing_wide").performClick()
        val density = context.resources.displayMetrics.density
        compose.settleUntil { page.lineSpacingMultiplier == 2.0f }
        assertEquals(20f * density, page.textSize, 0.5f)
        assertEquals((16 * density * 1.9).toInt(), page.paddingLeft)
        assertEquals(FontFamily.OPEN_DYSLEXIC, navigator.preferences.fontFamily)

        assertEquals(ReadingLook(ReadingLook.Margins.WIDE, dyslexicFont = true, plain = true, spacing = ReadingLook.Spacing.WIDE), ReadingLook.load(prefs))
        assertEquals(20f, prefs.getFloat("lib_reader_font_size", 0f))
    }

    @Test
    fun readAloudStartsPausesGoesToTheNextSentenceAndStops() {
        // Robolectric's engine reports each sentence spoken at once; here the reports are held back,
        // as while a voice is still speaking.
        val engineOpen = Speakers.open
        Speakers.open = { c, _ -> engineOpen(c, silent) }
        ShadowTextToSpeech.addVoice(Voice("en-us-x-test-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        open()
        compose.onNodeWithTag("reader_read_aloud").performClick()
        // The engine reports that it is ready, as the platform's does once bound.
        compose.settleUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        shows("reader_read_aloud_status", "Reading aloud")
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("Shore", engine.spokenTextList.first())

        compose.onNodeWithTag("reader_read_aloud_pause").performClick()
        shows("reader_read_aloud_status", "Paused")
        compose.onNodeWithTag("reader_read_aloud_next").performClick()
        shows("reader_read_aloud_status", "Reading aloud")
        compose.settleUntil { engine.spokenTextList.takeLast(2) == listOf("The tide turns.", "Gulls call.") }

        compose.onNodeWithTag("reader_read_aloud_stop").performClick()
        compose.settleUntil { compose.onAllNodesWithTag("reader_read_aloud_bar").fetchSemanticsNodes().isEmpty() }
        assertEquals(true, engine.isShutdown)
        Speakers.open = engineOpen
    }

    private val silent = object : Speaker.Events {
        override fun onStart(id: String) {}
        override fun onDone(id: String) {}
        override fun onError(id: String) {}
    }
}
