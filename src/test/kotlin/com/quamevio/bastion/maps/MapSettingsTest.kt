package com.quamevio.bastion.maps

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.ui.theme.BastionTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapSettingsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val prefs by lazy { compose.activity.application.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE) }

    @Before fun open() {
        forgetSharedViewModelFactory()
        val db = openAtStart(compose.activity)
        // The start's own init of the two map settings (BastionApplication).
        MapLabelLanguage.init(compose.activity.application)
        MapThemeController.init(compose.activity.application)
        val tiles = makeMbtiles(
            File(compose.activity.cacheDir, "streets.mbtiles"),
            extra = mapOf(
                "format" to "pbf",
                "attribution" to "<a href=\"x\">© Test Survey</a>",
                "json" to """{"vector_layers":[{"id":"water","fields":{}},{"id":"place","fields":{"name":"String","name:de":"String"}},{"id":"transportation","fields":{}}]}""",
            ),
        )
        runBlocking { MapPackageRepository.create(compose.activity, db.mapPackageDao()).importFrom(Uri.fromFile(tiles), OperationalProfile()) }
    }
    @After fun close() = endProcess()

    @Test
    fun labelLanguageAndCreditsAreSetAndShownInSettings() {
        // The two items as the Settings screen places them.
        compose.setContent { BastionTheme { Column { MapLabelLanguageSettingsItem(); MapDataCreditsSection() } } }
        compose.waitForText("© Test Survey")
        compose.onNodeWithText("Map label language").performClick()
        compose.waitForText("In 1 of 1 packs — others fall back", substring = true)
        compose.onNodeWithText("Deutsch").performClick()
        assertEquals("de", MapLabelLanguage.choice.value)
        assertEquals("de", prefs.getString(MapLabelLanguage.KEY, null))
        compose.onNodeWithText("Deutsch — places without a name in it fall back to English, then the local name").assertExists()
    }

    @Test
    fun theDarkMapToggleRestylesTheViewer() {
        compose.setContent { BastionTheme(darkTheme = false) { MapViewerScreen(profile = OperationalProfile()) } }
        compose.waitForIdle()
        assertTrue(map().style!!.json.contains("#A0C8F0"))
        // The top bar's toggle on the map viewer route.
        MapThemeController.toggle(currentlyDark = false)
        compose.waitForIdle()
        assertTrue(map().style!!.json.contains("#0E1A26"))
        assertTrue(prefs.getBoolean(MapThemeController.KEY_DARK, false))
    }

    private fun map(): MapLibreMap {
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var map: MapLibreMap? = null
        find(compose.activity.window.decorView)!!.getMapAsync { map = it }
        compose.waitForIdle()
        return map!!
    }
}
