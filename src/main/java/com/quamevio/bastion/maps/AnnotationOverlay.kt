package com.quamevio.bastion.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationLayerEntity
import com.quamevio.bastion.ui.theme.CategorySwatch
import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Renders the user's annotations onto a MapLibre [Style]. Three GeoJSON sources keep point /
 * line / polygon rendering uniform: polygons fill+outline, routes/lines stroke, points paint a
 * circle plus a tinted white SDF icon (the glyph recolored through `iconColor`), all tinted by the
 * annotation's category colour.
 *
 * Pure GeoJSON transform + a tiny styler; install is idempotent (safe every style load).
 */
object AnnotationOverlay {

    // Feature properties consumed by the layer paints (distinct from MapLibre's own styling names).
    const val PROP_ID = "annot-id"
    const val PROP_LAYER = "annot-layer"
    const val PROP_COLOR = "annot-color"
    const val PROP_ICON = "annot-icon"

    const val FILL_SOURCE = "bastion-annot-fills"
    const val LINE_SOURCE = "bastion-annot-lines"
    const val POINT_SOURCE = "bastion-annot-points"
    const val FILL_LAYER = "bastion-annot-fill-layer"
    const val LINE_LAYER = "bastion-annot-line-layer"
    const val POINT_LAYER = "bastion-annot-point-layer"
    const val ICON_LAYER = "bastion-annot-icon-layer"

    /** Which source/layer family an annotation type renders into. */
    enum class Kind { FILL, LINE, POINT }

    /**
     * Any type other than POLYGON, ROUTE or FREEHAND, including an unknown one, renders as a
     * point.
     */
    fun kindOf(type: String): Kind = when (type) {
        "POLYGON" -> Kind.FILL
        "ROUTE", "FREEHAND" -> Kind.LINE
        else -> Kind.POINT
    }

    /** Visible annotations ordered by their layer's [AnnotationLayerEntity.sortOrder]. */
    fun visibleShapes(
        layers: List<AnnotationLayerEntity>,
        shapes: List<AnnotationEntity>,
    ): List<AnnotationEntity> {
        val visible = layers.filter { it.visible }.map { it.id }.toSet()
        val order = layers.associate { it.id to it.sortOrder }
        // Shapes whose layer is hidden or not in the list are dropped. A layer with no known
        // sortOrder sorts as 0. sortedBy is stable, so shapes in the same layer keep their input
        // order.
        return shapes.filter { it.layerId in visible }.sortedBy { order[it.layerId] ?: 0 }
    }

    /**
     * Idempotently register the three sources + styled layers. The annotation pin icons are
     * registered first — the icon layer references the icon token via a per-feature expression,
     * so the bitmaps must exist on the style.
     */
    fun install(style: Style, context: Context) {
        // Register the pin icons first so the icon layer's expression resolves immediately.
        // Idempotent: skip tokens already registered (safe on every re-run, even if the shapes below
        // were already installed).
        registerIcons(style, context)
        // The fill source is the only one checked; all three sources and four layers are added
        // together below, so its presence means the whole set is already on the style. Icons are
        // registered above this return so they are still checked on every run.
        if (style.getSource(FILL_SOURCE) != null) return

        style.addSource(GeoJsonSource(FILL_SOURCE))
        style.addSource(GeoJsonSource(LINE_SOURCE))
        style.addSource(GeoJsonSource(POINT_SOURCE))

        // Every feature carries PROP_COLOR as a "#RRGGBB" string from colorHex, which to-color
        // turns into a paint colour.
        val color = Expression.toColor(Expression.get(PROP_COLOR))

        // Layers stack in the order they are added: fills at the bottom, then lines, dots and
        // icons on top.
        style.addLayer(
            FillLayer(FILL_LAYER, FILL_SOURCE).withProperties(
                PropertyFactory.fillColor(color),
                PropertyFactory.fillOpacity(0.25f),
                PropertyFactory.fillOutlineColor(color),
            )
        )
        style.addLayer(
            LineLayer(LINE_LAYER, LINE_SOURCE).withProperties(
                PropertyFactory.lineColor(color),
                PropertyFactory.lineWidth(3f),
            )
        )
        // Small dot under each point, in the annotation's colour with a black outline.
        val discRadius = 3.0f
        style.addLayer(
            CircleLayer(POINT_LAYER, POINT_SOURCE).withProperties(
                PropertyFactory.circleRadius(discRadius),
                PropertyFactory.circleColor(color),
                PropertyFactory.circleStrokeWidth(1f),
                PropertyFactory.circleStrokeColor(Color.BLACK),
            )
        )
        // Annotation glyph pin: the annotation's chosen SDF icon, tinted with the annotation's own
        // category colour via `iconColor`. iconIgnorePlacement/Allow-overlap keep each pin
        // independent so neighbours never knock one another out; iconAnchor=center sits the glyph
        // on the point. `iconImage` reads the per-feature PROP_ICON token (resolves to a registered bitmap).
        style.addLayer(
            SymbolLayer(ICON_LAYER, POINT_SOURCE).withProperties(
                PropertyFactory.iconImage(Expression.get(PROP_ICON)),
                PropertyFactory.iconColor(color),
                PropertyFactory.iconSize(0.5f),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.symbolZOrder(Property.SYMBOL_Z_ORDER_SOURCE),
            )
        )
    }

    /** Pixel edge of a rasterized annotation pin glyph. */
    private const val ICON_PX = 96

    /**
     * Register every [AnnotationIcon] as a white SDF bitmap on [style] (idempotent — tokens already
     * present are skipped). The shape lives in the alpha channel, `iconColor` recolors it.
     * The icon token is the style-image name the icon layer's `iconImage` resolves.
     */
    private fun registerIcons(style: Style, context: Context) {
        // Every icon is registered whether any annotation uses it or not, so any token the push
        // step writes resolves to an image.
        AnnotationIcon.entries.forEach { icon ->
            if (style.getImage(icon.token) == null) {
                // The final true registers the bitmap as SDF, which is what lets the icon layer's
                // iconColor recolour it.
                style.addImage(icon.token, iconBitmap(context, icon.res), true)
            }
        }
    }

    /** A white SDF bitmap from a vector drawable, for [Style.addImage] to tint per pin. */
    private fun iconBitmap(context: Context, resId: Int): Bitmap {
        // mutate() keeps the tint from changing other users of the same drawable. The !! throws if
        // the resource cannot be loaded.
        val drawable = ContextCompat.getDrawable(context, resId)!!.mutate()
        drawable.setTint(Color.WHITE)
        drawable.setBounds(0, 0, ICON_PX, ICON_PX)
        // ARGB_8888 keeps the alpha channel, which carries the glyph shape.
        val bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    /** Push [annotations] into the sources by kind, each tinted from its colour token. */
    fun update(style: Style, annotations: List<AnnotationEntity>, defaultColorArgb: Int) {
        // A kind with no annotations gives null here. push treats that as empty and clears that
        // source, so stale features do not linger.
        val byKind = annotations.groupBy { kindOf(it.type) }
        push(style, FILL_SOURCE, byKind[Kind.FILL], defaultColorArgb)
        push(style, LINE_SOURCE, byKind[Kind.LINE], defaultColorArgb)
        push(style, POINT_SOURCE, byKind[Kind.POINT], defaultColorArgb)
    }

    // --- In-progress draft geometry — a dashed preview over the live tap chain. ---

    const val DRAFT_SOURCE = "bastion-annot-draft"
    const val DRAFT_FILL_LAYER = "bastion-annot-draft-fill"
    const val DRAFT_LINE_LAYER = "bastion-annot-draft-line"
    const val DRAFT_POINT_LAYER = "bastion-annot-draft-point"

    /** Idempotently register the draft source + fill, dashed line and per-vertex dots. */
    fun installDraft(style: Style, draftColorArgb: Int) {
        // Only the source is checked, because the three draft layers are always added right after
        // it.
        if (style.getSource(DRAFT_SOURCE) != null) return
        style.addSource(GeoJsonSource(DRAFT_SOURCE))
        style.addLayer(
            FillLayer(DRAFT_FILL_LAYER, DRAFT_SOURCE).withProperties(
                PropertyFactory.fillColor(draftColorArgb),
                PropertyFactory.fillOpacity(0.15f),
            )
        )
        style.addLayer(
            LineLayer(DRAFT_LINE_LAYER, DRAFT_SOURCE).withProperties(
                PropertyFactory.lineColor(draftColorArgb),
                PropertyFactory.lineWidth(2.5f),
                PropertyFactory.lineDasharray(arrayOf(2f, 2f)),
            )
        )
        style.addLayer(
            CircleLayer(DRAFT_POINT_LAYER, DRAFT_SOURCE).withProperties(
                PropertyFactory.circleRadius(5f),
                PropertyFactory.circleColor(Color.WHITE),
                PropertyFactory.circleStrokeWidth(2f),
                PropertyFactory.circleStrokeColor(draftColorArgb),
            )
        )
    }

    /** Replace the draft overlay with [latLngs] (the live, unsaved tap chain). */
    fun updateDraft(style: Style, latLngs: List<Pair<Double, Double>>, polygon: Boolean) {
        val src = style.getSourceAs<GeoJsonSource>(DRAFT_SOURCE) ?: return
        // Pairs are (lat, lng), while GeoJSON points take longitude first.
        val points = latLngs.map { Point.fromLngLat(it.second, it.first) }
        val features = mutableListOf<Feature>()
        // A polygon preview fills the outer boundary computed by `AreaOutline`.
        if (polygon && points.size >= 3) {
            val ring = AreaOutline.outer(latLngs).map { Point.fromLngLat(it.second, it.first) }
                .toMutableList()
            // A GeoJSON polygon ring must end on its first position.
            if (ring.first() != ring.last()) ring.add(ring.first()) // close the preview ring
            features += Feature.fromGeometry(Polygon.fromLngLats(listOf(ring)))
        }
        // A LineString needs at least two positions, so a single tap shows only its dot.
        if (points.size >= 2) features += Feature.fromGeometry(LineString.fromLngLats(points))
        points.forEach { features += Feature.fromGeometry(it) }
        src.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** Wraps an open polyline as a GeoJSON `LineString` string. Pure; no Android deps. */
    fun lineStringJson(latLngs: List<Pair<Double, Double>>): String =
        LineString.fromLngLats(latLngs.map { Point.fromLngLat(it.second, it.first) }).toJson()

    /** Wraps multiple polyline strokes as a GeoJSON `MultiLineString` string. Pure. */
    fun multiLineStringJson(strokes: List<List<Pair<Double, Double>>>): String =
        MultiLineString.fromLngLats(
            strokes.map { stroke -> stroke.map { Point.fromLngLat(it.second, it.first) } },
        ).toJson()

    /**
     * Replace the draft overlay with a ready-made geometry [geometryJson] (a GeoJSON Point,
     * LineString, Polygon, MultiLineString or MultiPolygon). Unparseable JSON or null clears the draft.
     */
    fun updateDraftRaw(style: Style, geometryJson: String?) {
        val src = style.getSourceAs<GeoJsonSource>(DRAFT_SOURCE) ?: return
        val geometry = geometryJson?.let { parseGeometry(it) }
        val feature = geometry?.let { Feature.fromGeometry(it) }
        // listOfNotNull turns a missing or unparseable geometry into an empty collection, which
        // clears the draft.
        src.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(feature)))
    }

    /**
     * Paint the freehand strokes in progress on the draft overlay: one LineString Feature per
     * stroke with at least two points, so a lift boundary is not drawn as a fake segment.
     */
    fun updateFreehandDraft(style: Style, strokes: List<List<Pair<Double, Double>>>) {
        val src = style.getSourceAs<GeoJsonSource>(DRAFT_SOURCE) ?: return
        // Strokes with fewer than two points are dropped, because a LineString needs two
        // positions.
        val features = strokes.mapNotNull { stroke ->
            if (stroke.size >= 2) {
                Feature.fromGeometry(
                    LineString.fromLngLats(stroke.map { Point.fromLngLat(it.second, it.first) }),
                )
            } else {
                null
            }
        }
        src.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** Wrap a lat/lng ring as a GeoJSON polygon string (used at save time). */
    fun polygonJson(latLngs: List<Pair<Double, Double>>): String {
        val ring = latLngs.map { Point.fromLngLat(it.second, it.first) }.toMutableList()
        // The closing point is added only when the ring is non-empty and not already closed. An
        // empty list yields a polygon with an empty ring.
        if (ring.isNotEmpty() && ring.first() != ring.last()) ring.add(ring.first())
        return Polygon.fromLngLats(listOf(ring)).toJson()
    }

    fun colorHex(colorToken: String?, defaultColorArgb: Int): String {
        val argb = CategorySwatch.fromToken(colorToken)?.color?.toArgb() ?: defaultColorArgb
        // The mask drops the alpha byte, so 0xFF3366CC gives "#3366CC". Opacity comes only from
        // the layer paints.
        return String.format("#%06X", 0xFFFFFF and argb)
    }

    private fun push(style: Style, sourceId: String, items: List<AnnotationEntity>?, defaultColorArgb: Int) {
        val src = style.getSourceAs<GeoJsonSource>(sourceId) ?: return
        val features = mutableListOf<Feature>()
        items.orEmpty().forEach { ann ->
            val geom = parseGeometry(ann.geometryJson) ?: return@forEach
            val feature = Feature.fromGeometry(geom)
            feature.addStringProperty(PROP_ID, ann.id)
            feature.addStringProperty(PROP_LAYER, ann.layerId)
            feature.addStringProperty(PROP_COLOR, colorHex(ann.colorToken, defaultColorArgb))
            // The icon is passed through AnnotationIcon so the token matches an image added in
            // registerIcons.
            feature.addStringProperty(PROP_ICON, AnnotationIcon.fromToken(ann.icon).token)
            features.add(feature)
        }
        // This replaces the whole source. An empty list clears it.
        src.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** A representative point for centring a popup / check-in (the shape's bounding-box centre). */
    fun centerPoint(geometryJson: String): Pair<Double, Double>? {
        val pts = allLatLng(geometryJson)
        if (pts.isEmpty()) return null
        // This is the bounding-box centre, not a centroid. Latitudes 10..20 and longitudes 30..50
        // give (15.0, 40.0).
        val lat = (pts.minOf { it.first } + pts.maxOf { it.first }) / 2.0
        val lng = (pts.minOf { it.second } + pts.maxOf { it.second }) / 2.0
        return lat to lng
    }

    /**
     * Any failure while reading coordinates yields an empty list, which makes centerPoint return
     * null.
     */
    fun allLatLng(geometryJson: String): List<Pair<Double, Double>> = runCatching {
        when (val g = parseGeometry(geometryJson)) {
            is Point -> listOf(g.latitude() to g.longitude())
            is LineString -> g.coordinates().map { it.latitude() to it.longitude() }
            is Polygon -> g.coordinates().flatten().map { it.latitude() to it.longitude() }
            is MultiLineString -> g.coordinates().flatten().map { it.latitude() to it.longitude() }
            is MultiPolygon -> g.coordinates().flatten().flatten().map { it.latitude() to it.longitude() }
            else -> emptyList()
        }
    }.getOrDefault(emptyList())

    /** Parses GeoJSON to a MapLibre Geometry (Point/LineString/Polygon/MultiLineString/MultiPolygon). */
    private fun parseGeometry(json: String): Geometry? = runCatching {
        // A missing "type" gives an empty string here and so null. Malformed JSON throws inside
        // runCatching and also gives null.
        when (JSONObject(json).optString("type")) {
            "Point" -> Point.fromJson(json)
            "LineString" -> LineString.fromJson(json)
            "Polygon" -> Polygon.fromJson(json)
            "MultiLineString" -> MultiLineString.fromJson(json)
            "MultiPolygon" -> MultiPolygon.fromJson(json)
            else -> null
        }
    }.getOrNull()
}
