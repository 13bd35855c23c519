/*
 * Drives the help guides through the whole app under Robolectric, reaching them from the Settings
 * rows. openGuide starts the app past the tour, opens Settings, taps a guide's row and waits for
 * that guide's screen tag; shown tells whether any node carries a tag. The tests cover moving
 * between the two guides and following a link, stepping through find-in-page matches, and
 * read-aloud. The read-aloud test swaps the global Speakers.open hook and the shadow engine's
 * voices. The finally block and the @After reset put that shared state back, so later tests start
 * clean.
 */
package com.quamevio.bastion.settings

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.library.settleUntil
import com.quamevio.bastion.openSettings
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import com.quamevio.bastion.library.readium.Speaker
import com.quamevio.bastion.library.readium.Speakers
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Help from the start: the top bar's gear, then the guides' rows in Settings. */
@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    /**
     * An empty rule launches no activity of its own; startApp in openGuide launches MainActivity,
     * so every test must call openGuide before it touches a node.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * ShadowTextToSpeech keeps static state, such as the last engine instance and the added
     * voices. Resetting it after each test keeps one test's engine from being found by the next
     * one's getLastTextToSpeechInstance.
     */
    @After fun quietEngine() = ShadowTextToSpeech.reset()

    /**
     * Set only by openGuide; the first test needs it to press Back on the running activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Settings' row [tag] opens its guide, whose screen carries [screen]. */
    private fun openGuide(tag: String, screen: String) {
        // The first run's tour would cover the top bar, so it is marked as done before the app
        // starts.
        skipTour()
        scenario = compose.startApp()
        compose.openSettings()
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        // settleUntil is used rather than a plain idle wait, since navigation may take more than
        // one frame before the guide's tag appears.
        compose.settleUntil { shown(screen) }
    }

    /**
     * This uses fetchSemanticsNodes rather than an assertion so that a missing tag yields false
     * instead of failing; that suits the settle conditions, which also test for absence.
     */
    private fun shown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun bothGuidesOpenFromSettingsAndTheSopLinksToTheServerGuide() {
        // The tags differ: the row is "settings_server_setup" and the screen it opens is
        // "server_setup".
        openGuide("settings_server_setup", "server_setup")
        compose.onNodeWithText("| Server & Sync Setup").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Both conditions are needed, because the old screen can linger in the tree while the back
        // transition runs.
        compose.settleUntil { shown("settings_screen") && !shown("server_setup") }

        compose.onNodeWithTag("settings_field_sop").performScrollTo().performClick()
        compose.settleUntil { shown("field_sop") }
        // performFirstLinkClick taps the first link span in the matching text. The guide screen
        // must then replace the SOP, not stack on top of it, which is why field_sop has to be
        // gone.
        compose.onNodeWithText("Server setup is in", substring = true).performFirstLinkClick()
        compose.settleUntil { shown("server_setup") && !shown("field_sop") }
    }

    @Test
    fun findCountsTheMatchesAndStepsThroughThem() {
        openGuide("settings_server_setup", "server_setup")
        compose.onNodeWithTag("help_search").performClick()
        compose.onNodeWithTag("help_search_field").performTextInput("folder")
        // The counter text only appears once a search has at least one match, so this waits for
        // the search to run.
        compose.settleUntil { compose.onAllNodes(hasText("1 of ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The total is read out of the semantics config's string. With a counter of "1 of 7",
        // substringAfter gives "7…", takeWhile keeps the digits, and the result is 7. This keeps
        // the test free of any fixed match count.
        val count = compose.onNodeWithTag("help_search_count").fetchSemanticsNode()
            .config.toString().substringAfter("1 of ").takeWhile(Char::isDigit).toInt()
        // At least three matches are needed so that Next lands on a middle match, not the last
        // one.
        assertTrue(count >= 3)
        compose.onNodeWithTag("help_search_next").performClick()
        compose.onNodeWithTag("help_search_count").assert(hasText("2 of $count"))
        compose.onNodeWithTag("help_search_prev").performClick()
        // The first Prev goes back from 2 to 1, and the second goes from 1 past the start. The
        // assertion below shows that stepping back past the first match wraps round to the last.
        compose.onNodeWithTag("help_search_prev").performClick()
        compose.onNodeWithTag("help_search_count").assert(hasText("$count of $count"))
    }

    @Test
    fun readAloudStartsAndStops() {
        // The engine's reports are held back, as while a voice is still speaking.
        val engineOpen = Speakers.open
        // The real events are replaced with silent no-ops, so the screen never hears that an
        // utterance started or finished. Reading therefore stays on its first sentence, which
        // keeps the highlight check below stable.
        Speakers.open = { c, _ -> engineOpen(c, silent) }
        // The shadow engine has no voices until one is added; here it gets a local, non-network US
        // English voice.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-test-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        try {
            openGuide("settings_field_sop", "field_sop")
            compose.onNodeWithTag("help_read_aloud").performClick()
            compose.settleUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
            // The shadow engine does not report initialisation by itself, so SUCCESS is delivered
            // by hand. Speech is expected only after this call.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            compose.settleUntil { engine.spokenTextList.isNotEmpty() }
            assertTrue(engine.spokenTextList.first().startsWith("How to operate BASTION in the field"))
            // The spoken sentence is marked in its own block alone.
            fun marked(text: String) = compose.onNode(hasText(text, substring = true)).fetchSemanticsNode()
                .config[SemanticsProperties.Text].any { t -> t.spanStyles.any { it.item.background.isSpecified } }
            // Waits until recomposition has applied the highlight for the sentence now being
            // spoken.
            compose.waitForIdle()
            // Only the heading that is being spoken is highlighted; a later block, the one holding
            // "Go dark:", is not.
            assertEquals(listOf(true, false), listOf(marked("How to operate"), marked("Go dark:")))

            compose.onNodeWithTag("reader_read_aloud_stop").performClick()
            // The read-aloud bar going away shows that stop has reached the UI, and the assertion
            // below shows it has also shut the engine down.
            compose.settleUntil { !shown("reader_read_aloud_bar") }
            assertEquals(true, engine.isShutdown)
        } finally {
            // Speakers.open is shared global state, so the real opener is restored even when an
            // assertion fails.
            Speakers.open = engineOpen
        }
    }

    /**
     * It is built when the test class is constructed, so it already exists when the wrapper lambda
     * runs during the test.
     */
    private val silent = object : Speaker.Events {
        override fun onStart(id: String) {}
        override fun onDone(id: String) {}
        override fun onError(id: String) {}
    }
}
