/*
 * Robolectric UI tests of map settings: the label-language picker, the credits line taken from an
 * imported pack's attribution, and the top bar's dark-map toggle that restyles the viewer. The
 * init block builds a vector MBTiles file and imports it before each test, so settings have one
 * pack to report on. Each test then starts the app and checks both the screen and the stored
 * preference.
 */
package com.quamevio.bastion.maps

import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.openSettings
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MapSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs for every test, since JUnit makes a new instance per test method. The place layer lists
     * name:de beside name, the only other label language this pack offers.
     */
    init {
        val tiles = makeMbtiles(
            File(app.cacheDir, "streets.mbtiles"),
            extra = mapOf(
                "format" to "pbf",
                "attribution" to "<a href=\"x\">© Test Survey</a>",
                "json" to """{"vector_layers":[{"id":"water","fields":{}},{"id":"place","fields":{"name":"String","name:de":"String"}},{"id":"transportation","fields":{}}]}""",
            ),
        )
        // runBlocking waits for the import, so the pack is already in the database when the app
        // starts.
        runBlocking { MapPackageRepository.create(app, startedDb().mapPackageDao()).importFrom(Uri.fromFile(tiles), OperationalProfile()) }
    }

    @Test
    fun labelLanguageAndCreditsAreInSettings() {
        skipTour()
        compose.startApp()
        compose.openSettings()
        // The credit shows without the attribution's anchor markup. The wait is needed because the
        // settings screen fills in from the database in the background.
        compose.waitForText("© Test Survey")
        compose.onNodeWithText("© Test Survey").performScrollTo()
        compose.onNodeWithText("Map label language").performScrollTo().performClick()
        // The single imported pack carries name:de, hence 1 of 1.
        compose.waitForText("In 1 of 1 packs — others fall back", substring = true)
        compose.onNodeWithText("Deutsch").performClick()
        // The choice is checked twice: in memory, and in the shared preferences under
        // MapLabelLanguage.KEY.
        assertEquals("de", MapLabelLanguage.choice.value)
        assertEquals("de", prefs.getString(MapLabelLanguage.KEY, null))
        compose.onNodeWithText("Deutsch — places without a name in it fall back to English, then the local name").assertExists()
    }

    @Test
    fun theTopBarsDarkMapToggleRestylesTheViewer() {
        val scenario = compose.startOnMaps()
        compose.openViewer()
        // The style JSON holds the first colour before the toggle and the second after it, so the
        // assertions follow the style swap.
        assertTrue(compose.map(scenario).style!!.json.contains("#A0C8F0"))
        compose.onNode(hasContentDescription("Dark map")).performClick()
        compose.waitForIdle()
        assertTrue(compose.map(scenario).style!!.json.contains("#0E1A26"))
        assertTrue(prefs.getBoolean(MapThemeController.KEY_DARK, false))
    }
}
