package com.quamevio.bastion.settings

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quamevio.bastion.core.navigation.BastionDestinations
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.forgetViewModelFactory
import com.quamevio.bastion.library.settleUntil
import com.quamevio.bastion.library.readium.Speaker
import com.quamevio.bastion.library.readium.Speakers
import com.quamevio.bastion.ui.theme.BastionTheme
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Before fun freshFactory() = forgetViewModelFactory()

    @After fun quietEngine() = ShadowTextToSpeech.reset()

    /** Settings and the two help routes, with the nav host's in-app document links. */
    private fun hostHelp(start: String = BastionDestinations.Settings.route) = compose.setContent {
        BastionTheme {
            val nav = rememberNavController()
            val onDocLink: (String) -> Unit = { canonical ->
                when (canonical) {
                    "field-sop.md" -> nav.navigate(BastionDestinations.FieldSop.route) { launchSingleTop = true }
                    "server-setup.md" -> nav.navigate(BastionDestinations.ServerSetupHelp.route) { launchSingleTop = true }
                    else -> Unit
                }
            }
            NavHost(nav, startDestination = start) {
                composable(BastionDestinations.Settings.route) {
                    SettingsScreen(
                        profiles = listOf(OperationalProfile.general()), activeProfileId = "default",
                        fabSuppressed = false, onFabSuppressedChange = {}, onEditProfile = {}, onAddProfile = {},
                        onSelectProfile = {}, onBackupRestore = {}, onEnterpriseOptions = {},
                        onServerSetupHelp = { nav.navigate(BastionDestinations.ServerSetupHelp.route) { launchSingleTop = true } },
                        onFieldSop = { nav.navigate(BastionDestinations.FieldSop.route) { launchSingleTop = true } },
                    )
                }
                composable(BastionDestinations.ServerSetupHelp.route) { ServerSetupHelpScreen(onOpenLink = onDocLink) }
                composable(BastionDestinations.FieldSop.route) { FieldSopScreen(onOpenLink = onDocLink) }
            }
        }
    }

    private fun shown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun bothGuidesOpenFromSettingsAndTheSopLinksToTheServerGuide() {
        hostHelp()
        compose.onNodeWithTag("settings_server_setup").performScrollTo().performClick()
        compose.settleUntil { shown("server_setup") }
        compose.onNodeWithText("| Server & Sync Setup").assertExists()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.settleUntil { shown("settings_screen") && !shown("server_setup") }

        compose.onNodeWithTag("settings_field_sop").performScrollTo().performClick()
        compose.settleUntil { shown("field_sop") }
        compose.onNodeWithText("Server setup is in", substring = true).performFirstLinkClick()
        compose.settleUntil { shown("server_setup") && !shown("field_sop") }
    }

    @Test
    fun findCountsTheMatchesAndStepsThroughThem() {
        hostHelp(BastionDestinations.ServerSetupHelp.route)
        compose.onNodeWithTag("help_search").performClick()
        compose.onNodeWithTag("help_search_field").performTextInput("folder")
        compose.settleUntil { compose.onAllNodes(hasText("1 of ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val count = compose.onNodeWithTag("help_search_count").fetchSemanticsNode()
            .config.toString().substringAfter("1 of ").takeWhile(Char::isDigit).toInt()
        assertTrue(count >= 3)
        compose.onNodeWithTag("help_search_next").performClick()
        compose.onNodeWithTag("help_search_count").assert(hasText("2 of $count"))
        compose.onNodeWithTag("help_search_prev").performClick()
        compose.onNodeWithTag("help_search_prev").performClick()
        compose.onNodeWithTag("help_search_count").assert(hasText("$count of $count"))
    }

    @Test
    fun readAloudStartsAndStops() {
        // The engine's reports are held back, as while a voice is still speaking.
        val engineOpen = Speakers.open
        Speakers.open = { c, _ -> engineOpen(c, silent) }
        ShadowTextToSpeech.addVoice(Voice("en-us-x-test-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        try {
            hostHelp(BastionDestinations.FieldSop.route)
            compose.onNodeWithTag("help_read_aloud").performClick()
            compose.settleUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            compose.settleUntil { engine.spokenTextList.isNotEmpty() }
            assertTrue(engine.spokenTextList.first().startsWith("How to operate BASTION in the field"))

            compose.onNodeWithTag("reader_read_aloud_stop").performClick()
            compose.settleUntil { !shown("reader_read_aloud_bar") }
            assertEquals(true, engine.isShutdown)
        } finally {
            Speakers.open = engineOpen
        }
    }

    private val silent = object : Speaker.Events {
        override fun onStart(id: String) {}
        override fun onDone(id: String) {}
        override fun onError(id: String) {}
    }
}
