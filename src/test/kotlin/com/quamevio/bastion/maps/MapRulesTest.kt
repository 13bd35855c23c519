package com.quamevio.bastion.maps

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.RasterSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A style loaded from [json] the way the map view loads one. */
    private fun style(json: String): Style {
        var style: Style? = null
        MapView(context).getMapAsync { map -> map.setStyle(Style.Builder().fromJson(json)) { style = it } }
        shadowOf(Looper.getMainLooper()).idle()
        return style!!
    }

    @Test
    fun mbtilesMetadataAndTheLayersItPutsOnTheStyle() {
        val file = makeMbtiles(
            File(context.cacheDir, "relief.mbtiles"),
            extra = mapOf(
                "requested_bounds" to "6,46,9,49", "surface" to "dtm", "vertical_accuracy_m" to "0.5",
                "contour_bands" to """[{"minzoom":12,"interval":10},{"minzoom":9,"interval":50}]""",
            ),
        )
        val provider = MBTilesProvider()
        val meta = provider.readMetadata(file.absolutePath)!!
        assertEquals(Triple(3, 9, 256), Triple(meta.minZoom, meta.maxZoom, meta.tileSize))
        assertEquals("[6,46,9,49]", meta.requestedBoundsJson)
        assertEquals(listOf(9, 12), meta.contourBands.map { it.minZoom })
        assertEquals("Bare ground · ±0.5 m vertical · finest 10 m", LayerDetails.describe(meta))
        assertNull(provider.readMetadata(File(context.cacheDir, "missing.mbtiles").absolutePath))

        val style = style("""{"version":8,"sources":{},"layers":[{"id":"bastion-annot-fill-layer","type":"fill","source":"x"}]}""")
        provider.addToStyle(style, "p", file.absolutePath, meta, 0.5f, "bastion-annot-fill-layer", false, maxZoomClamp = 4)
        val source = style.getSourceAs<RasterSource>(MBTilesProvider.sourceId("p"))!!
        assertEquals(4f, source.tileSet!!.maxZoom)
        assertEquals(listOf(MBTilesProvider.layerId("p"), "bastion-annot-fill-layer"), style.layers.map { it.id })
        assertTrue(style.layers.first() is RasterLayer)
        provider.removeFromStyle(style, "p")
        assertEquals(listOf("bastion-annot-fill-layer"), style.layers.map { it.id })
        assertNull(style.getSource(MBTilesProvider.sourceId("p")))
    }

    @Test
    fun theBaseStyleIsComposedPerPackAndLabelsFollowTheLanguage() {
        val theme = context.assets.open(OmtStyle.assetPath(dark = false)).bufferedReader().use { it.readText() }
        val packs = listOf(OmtStyle.Pack("a", "/m/a.mbtiles", "[5,45,10,50]", 4), OmtStyle.Pack("b", "/m/b.mbtiles", null, null, lockZoom = 8))
        val composed = JSONObject(OmtStyle.compose(theme, packs, "#112233"))
        val layers = composed.getJSONArray("layers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals("#112233", layers.first().getJSONObject("paint").getString("background-color"))
        assertEquals(4, layers.first { it.getString("id") == OmtStyle.coverageLayerId("a") }.getInt("minzoom"))
        val water = layers.first { it.getString("id") == MBTilesProvider.layerId("b") + "-water" }
        assertEquals(MBTilesProvider.sourceId("b"), water.getString("source"))
        assertEquals("""["!=","intermittent",1]""", water.getJSONArray("filter").toString())
        // Labels of every pack come after every pack's other layers.
        assertTrue(layers.takeLastWhile { it.getString("type") == "symbol" }.size == layers.count { it.getString("type") == "symbol" })
        val sourceB = composed.getJSONObject("sources").getJSONObject(MBTilesProvider.sourceId("b"))
        assertEquals(8, sourceB.getInt("maxzoom"))
        assertEquals(MBTilesProvider.mbtilesUrl("/m/a.mbtiles"), composed.getJSONObject("sources").getJSONObject(MBTilesProvider.sourceId("a")).getString("url"))

        val style = style(composed.toString())
        OmtStyle.applyLabelFields(style)
        val place = style.layers.filterIsInstance<SymbolLayer>().first { it.sourceLayer == "place" }
        assertEquals(MapLabelLanguage.expression().toString(), place.getProperty("text-field")!!.value.toString())
        assertEquals(listOf("name:de", "name:en", "name:latin", "name"), MapLabelLanguage.fieldChain("de"))
        assertEquals(listOf("name:latin", "name"), MapLabelLanguage.fieldChain(MapLabelLanguage.LOCAL))
    }
}
