/*
 * The map viewer: the composed base style (light/dark, label language) with the MBTiles layers and
 * overlays, waypoints and the annotation overlay on a MapLibre map; crosshair cursor, zoom bar and
 * coordinate bar; long press for a waypoint, taps for the detail sheets, the drawing tools while a
 * drawing layer is being edited, and the moves (fine, replace, coordinates). Focus hand-offs from
 * other screens and inbound imports are taken up once the map is ready. The position button shows
 * the own GPS position (tap) and centres on it (hold).
 */
package com.quamevio.bastion.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import android.graphics.PointF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LocationSearching
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamevio.bastion.InboundIntentHolder
import com.quamevio.bastion.core.location.GpsController
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.tutorial.tutorialTarget
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationType
import com.quamevio.bastion.library.readium.findActivity
import com.quamevio.bastion.modules.LinkedDelete
import com.quamevio.bastion.modules.LinkedDeleteDialog
import com.quamevio.bastion.ui.TypingDialogProperties
import com.quamevio.bastion.ui.theme.CategorySwatch
import com.quamevio.bastion.ui.theme.GoldLight
import com.quamevio.bastion.ui.theme.PhoenixGold
import kotlin.math.hypot
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/** Zoom used when the viewer is sent to one point. */
private const val FOCUS_ZOOM = 15.0

/** Touch radius for picking a marker or shape, in dp. */
private val HIT_RADIUS = 24.dp

@Composable
fun MapViewerScreen(profile: OperationalProfile, viewModel: MapsViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val density = LocalDensity.current
    val hitPx = with(density) { HIT_RADIUS.toPx() }

    // Pins and new waypoints made here belong to this profile.
    LaunchedEffect(profile) { viewModel.onActiveProfile(profile) }

    val themeIsDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val darkOverride by MapThemeController.dark.collectAsState()
    val dark = darkOverride ?: themeIsDark
    val labelChoice by MapLabelLanguage.choice.collectAsState()
    val omtPacks by viewModel.omtPacks.collectAsState()
    val tileLayers by viewModel.tileLayers.collectAsState()
    val layerMeta by viewModel.layerMeta.collectAsState()
    val waypoints by viewModel.mapWaypoints.collectAsState()
    val pinnedWaypoints by viewModel.pinnedWaypointIds.collectAsState()
    val pinnedAnnotations by viewModel.pinnedAnnotationIds.collectAsState()
    val annotations by viewModel.visibleAnnotations.collectAsState()
    val annotationLayers by viewModel.annotationLayers.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val editLayerId by viewModel.editLayerId.collectAsState()
    val placeAtCrosshair by viewModel.placeAtCrosshair.collectAsState()
    val droppedPinCount by viewModel.droppedPinCount.collectAsState()
    val credits by viewModel.activeAttributions.collectAsState()
    val format = uiState.coordinateFormat

    // Your position: a tap shows it (GPS only receives, and only while shown), a hold centres on it.
    val gpsOn by GpsController.enabled.collectAsState()
    var showMe by remember { mutableStateOf(false) }
    var myFix by remember { mutableStateOf<Location?>(null) }
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        showMe = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true
    }
    DisposableEffect(showMe) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { myFix = it }
        val allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (showMe && allowed) {
            myFix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: myFix
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper())
        }
        onDispose { lm.removeUpdates(listener) }
    }

    val oceanHex = if (dark) "#0E1A26" else "#A0C8F0"
    val styleJson = remember(dark, omtPacks) { OmtStyle.composed(context, dark, omtPacks, oceanHex) }

    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    var style by remember { mutableStateOf<Style?>(null) }
    val cursor = remember { MapCursor() }
    var viewSize by remember { mutableStateOf(Offset.Zero) }
    var centerLat by remember { mutableStateOf(0.0) }
    var centerLng by remember { mutableStateOf(0.0) }
    var zoom by remember { mutableStateOf(1.0) }

    // Sheets and dialogs.
    var waypointTarget by remember { mutableStateOf<WaypointTarget?>(null) }
    var openAnnotation by remember { mutableStateOf<AnnotationEntity?>(null) }
    var editAnnotation by remember { mutableStateOf<AnnotationEntity?>(null) }
    var pendingShape by remember { mutableStateOf<PendingShape?>(null) }
    var relocation by remember { mutableStateOf<Relocation?>(null) }
    var showLayers by remember { mutableStateOf(false) }
    var showCredits by remember { mutableStateOf(false) }

    // Drawing tools.
    var tool by remember { mutableStateOf(AnnotationTool.PIN) }
    val draft = remember { mutableStateListOf<Pair<Double, Double>>() }
    val strokes = remember { mutableStateListOf<List<Pair<Double, Double>>>() }
    val stroke = remember { mutableStateListOf<Pair<Double, Double>>() }
    val editing = editLayerId != null

    val markerArgb = PhoenixGold.toArgb()
    val ringArgb = MaterialTheme.colorScheme.error.toArgb()
    val draftArgb = GoldLight.toArgb()

    // Full-bleed map in landscape; the system bars come back when the viewer leaves.
    val view = LocalView.current
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    DisposableEffect(landscape) {
        context.findActivity()?.window?.let { window ->
            val bars = WindowCompat.getInsetsController(window, view)
            if (landscape) bars.hide(WindowInsetsCompat.Type.systemBars()) else bars.show(WindowInsetsCompat.Type.systemBars())
        }
        SystemBarsRestorer(context, view)
    }

    LaunchedEffect(Unit) { viewModel.notices.collect { snackbarHostState.showSnackbar(it) } }
    LaunchedEffect(profile) {
        viewModel.importResults.collect(MapImportCollector(snackbarHostState, viewModel, profile))
    }
    // A file shared or opened with BASTION is imported here.
    val pendingInbound by InboundIntentHolder.pending
    LaunchedEffect(pendingInbound) {
        InboundIntentHolder.consume()?.let { viewModel.importMap(it.uri, profile, it.format) }
    }

    // Keep the style in step with the data.
    LaunchedEffect(style, tileLayers, dark) { style?.let { viewModel.applyTileLayers(context, it, dark) } }
    LaunchedEffect(style, labelChoice) { style?.let { OmtStyle.applyLabelFields(it) } }
    LaunchedEffect(style, waypoints, pinnedWaypoints) { style?.let { WaypointLayer.update(it, waypoints, pinnedWaypoints) } }
    LaunchedEffect(style, annotations) { style?.let { AnnotationOverlay.update(it, annotations, markerArgb) } }
    LaunchedEffect(style, myFix, showMe) { style?.let { MyPosition.update(it, myFix.takeIf { showMe }) } }
    LaunchedEffect(style, tool, draft.toList(), strokes.toList(), stroke.toList(), editing) {
        val s = style ?: return@LaunchedEffect
        when {
            !editing -> AnnotationOverlay.updateDraft(s, emptyList(), false)
            tool == AnnotationTool.FREEHAND -> AnnotationOverlay.updateFreehandDraft(s, strokes + listOf(stroke.toList()))
            else -> AnnotationOverlay.updateDraft(s, draft.toList(), tool == AnnotationTool.POLYGON)
        }
    }
    // A new edit session starts with an empty draft.
    LaunchedEffect(editLayerId) { draft.clear(); strokes.clear(); stroke.clear() }

    // Focus hand-offs from the Maps tab, Emergency and modules, taken once the map is there.
    LaunchedEffect(Unit) {
        val map = snapshotFlow { mapRef.value }.filterNotNull().first()
        viewModel.consumeWaypointFocus()?.let { id ->
            val wp = withTimeoutOrNull(3_000) { viewModel.mapWaypoints.first { l -> l.any { it.id == id } } }
                ?.first { it.id == id }
            if (wp != null) {
                cursor.focus(map, LatLng(wp.lat, wp.lng), FOCUS_ZOOM)
                waypointTarget = WaypointTarget.View(wp)
            }
        }
        viewModel.consumeAnnotationFocus()?.let { id ->
            val a = viewModel.annotationById(id) ?: return@let
            AnnotationOverlay.centerPoint(a.geometryJson)?.let { (lat, lng) -> cursor.focus(map, LatLng(lat, lng), FOCUS_ZOOM) }
            openAnnotation = a
        }
        viewModel.consumeAnnotationLayerFocus()?.let { id -> frameAnnotations(map, viewModel.layerAnnotationsOnce(id)) }
        viewModel.consumePackageFocus()?.let { id -> viewModel.packageFocusArea(id)?.let { map.frameArea(it) } }
    }

    /** The waypoint whose marker is within the touch radius of (lat, lng), nearest first. */
    fun waypointAt(map: MapLibreMap, lat: Double, lng: Double) = map.projection.toScreenLocation(LatLng(lat, lng)).let { p ->
        waypoints.map { it to distance(map, p, it.lat, it.lng) }.filter { it.second <= hitPx }.minByOrNull { it.second }?.first
    }

    /** The visible annotation with a vertex (or centre) within the touch radius, nearest first. */
    fun annotationAt(map: MapLibreMap, lat: Double, lng: Double) = map.projection.toScreenLocation(LatLng(lat, lng)).let { p ->
        annotations.mapNotNull { a ->
            val pts = AnnotationOverlay.allLatLng(a.geometryJson) + listOfNotNull(AnnotationOverlay.centerPoint(a.geometryJson))
            pts.minOfOrNull { distance(map, p, it.first, it.second) }?.let { a to it }
        }.filter { it.second <= hitPx }.minByOrNull { it.second }?.first
    }

    /** Where a new point lands: at the crosshair when that mode is on, else where the finger was. */
    fun placePoint(lat: Double, lng: Double): Pair<Double, Double> =
        if (placeAtCrosshair) (cursor.target?.let { it.latitude to it.longitude } ?: (centerLat to centerLng)) else lat to lng

    fun addPoint(lat: Double, lng: Double) {
        val layerId = editLayerId ?: return
        val (pLat, pLng) = placePoint(lat, lng)
        when (tool) {
            AnnotationTool.PIN -> viewModel.addPin(layerId, pLat, pLng, "", null, null)
            AnnotationTool.ROUTE, AnnotationTool.POLYGON -> draft += pLat to pLng
            AnnotationTool.FREEHAND -> Unit
        }
    }

    fun finishShape() {
        pendingShape = when (tool) {
            AnnotationTool.ROUTE -> PendingShape(AnnotationType.ROUTE, AnnotationOverlay.lineStringJson(draft.toList()))
            AnnotationTool.POLYGON -> PendingShape(AnnotationType.POLYGON, AnnotationOverlay.polygonJson(AreaOutline.outer(draft.toList())))
            AnnotationTool.FREEHAND -> PendingShape(
                AnnotationType.FREEHAND,
                AnnotationOverlay.multiLineStringJson(strokes.map { PathSimplifier.simplify(it, FREEHAND_EPSILON) }),
            )
            AnnotationTool.PIN -> null
        }
    }

    fun commitMove(r: Relocation, lat: Double, lng: Double) {
        when (val s = r.subject) {
            is MoveSubject.Waypoint -> viewModel.moveWaypoint(s.waypoint, lat, lng)
            is MoveSubject.Pin -> viewModel.moveAnnotation(s.id, lat, lng)
        }
        relocation = null
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).onSizeChanged {
            viewSize = Offset(it.width.toFloat(), it.height.toFloat())
            cursor.viewWidth = it.width.toFloat()
            cursor.viewHeight = it.height.toFloat()
        }) {
            MapLibreWrapper(
                modifier = Modifier.fillMaxSize().testTag("map_view"),
                baseStyleJson = styleJson,
                onMapReady = { map, s ->
                    mapRef.value = map
                    cursor.attach(map)
                    // The annotation fill layer is the anchor the tile layers go below.
                    AnnotationOverlay.install(s, context)
                    AnnotationOverlay.installDraft(s, draftArgb)
                    WaypointLayer.install(s, markerArgb, ringArgb)
                    MyPosition.install(s, draftArgb)
                    style = s
                },
                onCameraIdle = { lat, lng, z -> centerLat = lat; centerLng = lng; zoom = z },
                onLongClick = { lat, lng ->
                    val map = mapRef.value
                    if (!editing && relocation == null && map != null) {
                        waypointTarget = waypointAt(map, lat, lng)?.let { WaypointTarget.View(it) }
                            ?: WaypointTarget.Create(lat, lng)
                    }
                },
                onMapClick = { lat, lng ->
                    val map = mapRef.value
                    val r = relocation
                    when {
                        r != null && r.mode == MoveMode.REPLACE -> { commitMove(r, lat, lng); true }
                        editing && tool != AnnotationTool.FREEHAND -> { addPoint(lat, lng); true }
                        map == null || editing -> false
                        else -> {
                            val wp = waypointAt(map, lat, lng)
                            val a = if (wp == null) annotationAt(map, lat, lng) else null
                            if (wp != null) waypointTarget = WaypointTarget.View(wp)
                            if (a != null) openAnnotation = a
                            wp != null || a != null
                        }
                    }
                },
            )

            // Freehand: a drag over the map draws a stroke instead of panning.
            if (editing && tool == AnnotationTool.FREEHAND) {
                Box(Modifier.fillMaxSize().pointerInput(mapRef.value) {
                    val map = mapRef.value ?: return@pointerInput
                    fun at(o: Offset) = map.projection.fromScreenLocation(PointF(o.x, o.y)).let { it.latitude to it.longitude }
                    detectDragGestures(
                        onDragStart = { stroke.clear(); stroke += at(it) },
                        onDragEnd = { if (stroke.size >= 2) strokes += stroke.toList(); stroke.clear() },
                        onDragCancel = { stroke.clear() },
                    ) { change, _ -> change.consume(); stroke += at(change.position) }
                })
            }

            // The crosshair marks the cursor: the view centre, or the held target beside it.
            Canvas(Modifier.fillMaxSize()) {
                val c = Offset(size.width / 2f, size.height / 2f) + cursor.offsetPx
                val arm = 14.dp.toPx()
                drawLine(Color.Black.copy(alpha = 0.5f), c - Offset(arm, 0f), c + Offset(arm, 0f), strokeWidth = 4f)
                drawLine(Color.Black.copy(alpha = 0.5f), c - Offset(0f, arm), c + Offset(0f, arm), strokeWidth = 4f)
                drawLine(GoldLight, c - Offset(arm, 0f), c + Offset(arm, 0f), strokeWidth = 2f)
                drawLine(GoldLight, c - Offset(0f, arm), c + Offset(0f, arm), strokeWidth = 2f)
            }

            val map = mapRef.value
            val r = relocation
            if (map != null && r != null && r.mode == MoveMode.FINE) {
                FineAdjustOverlay(map, r.lat, r.lng, viewSize.x, viewSize.y) { lat, lng ->
                    relocation = r.copy(lat = lat, lng = lng)
                }
            }

            val target = cursor.target
            CoordinateBar(
                lat = target?.latitude ?: centerLat,
                lng = target?.longitude ?: centerLng,
                format = format,
                onCycleFormat = viewModel::cycleCoordinateFormat,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
            )

            Column(
                Modifier.align(Alignment.CenterEnd).padding(end = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                FilledTonalIconButton(onClick = { showLayers = true }, modifier = Modifier.tutorialTarget("map_layers")) {
                    Icon(Icons.Filled.Layers, contentDescription = "Layers")
                }
                Surface(
                    shape = CircleShape,
                    color = if (showMe) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
                    modifier = Modifier.size(40.dp).tutorialTarget("map_gps").combinedClickable(
                        onClick = {
                            if (showMe) showMe = false
                            else askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                        },
                        onLongClick = {
                            val fix = myFix
                            val m = mapRef.value
                            if (fix != null && m != null) cursor.focus(m, LatLng(fix.latitude, fix.longitude), FOCUS_ZOOM)
                        },
                    ),
                ) {
                    Icon(
                        if (gpsOn) Icons.Filled.MyLocation else Icons.Filled.LocationSearching,
                        contentDescription = "Your position",
                        modifier = Modifier.padding(8.dp),
                    )
                }
                MapZoomBar(
                    zoom = zoom.toFloat(),
                    valueRange = 0f..22f,
                    onZoom = { z -> mapRef.value?.let { cursor.zoomTo(it, z.toDouble()); zoom = z.toDouble() } },
                    modifier = Modifier.tutorialTarget("map_zoom"),
                )
            }

            if (credits.isNotEmpty()) {
                Text(
                    MapCredits.line(credits.map { it.short }),
                    modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f))
                        .clickable { showCredits = true }.padding(horizontal = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }

            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp)) {
                if (r != null && r.mode == MoveMode.FINE) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { relocation = null }) { Text("Cancel") }
                        Button(onClick = { commitMove(r, r.lat, r.lng) }) { Text("Save") }
                    }
                } else if (r != null && r.mode == MoveMode.REPLACE) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Tap new spot", Modifier.weight(1f))
                        TextButton(onClick = { relocation = null }) { Text("Cancel") }
                    }
                }
                if (editing) {
                    val drafted = when (tool) {
                        AnnotationTool.PIN -> droppedPinCount
                        AnnotationTool.FREEHAND -> strokes.size
                        else -> draft.size
                    }
                    AnnotationEditToolbar(
                        activeTool = tool,
                        draftCount = drafted,
                        showDraftActions = true,
                        canFinish = if (tool == AnnotationTool.FREEHAND) strokes.isNotEmpty() else draft.size >= tool.minVertices,
                        showFinish = tool != AnnotationTool.PIN,
                        placeAtCrosshair = placeAtCrosshair,
                        onPlaceModeChange = viewModel::setPlaceAtCrosshair,
                        onPlaceAtCrosshair = { addPoint(centerLat, centerLng) },
                        onSelectTool = { tool = it; draft.clear(); strokes.clear() },
                        onUndo = {
                            when (tool) {
                                AnnotationTool.PIN -> viewModel.undoLastPin()
                                AnnotationTool.FREEHAND -> if (strokes.isNotEmpty()) strokes.removeAt(strokes.lastIndex)
                                else -> if (draft.isNotEmpty()) draft.removeAt(draft.lastIndex)
                            }
                        },
                        onFinish = ::finishShape,
                        onDone = viewModel::endEdit,
                    )
                }
            }
        }
    }

    if (showLayers) {
        LayerManagerSheet(
            layers = tileLayers,
            layerMeta = layerMeta,
            onUseAsBase = viewModel::promoteToBase,
            onToggleVisible = viewModel::setLayerVisible,
            onOpacity = viewModel::setLayerOpacity,
            onMove = viewModel::moveLayer,
            onDelete = { viewModel.deletePackage(it.pkg) },
            onDismiss = { showLayers = false },
            onReorder = viewModel::setLayerOrder,
            onGoTo = { layer -> showLayers = false; scope.launch { focusLayerArea(viewModel, layer, mapRef) } },
            currentZoom = zoom.toInt(),
            onLock = viewModel::setLayerLock,
            canRecall = viewModel.canRecall(),
            onRecall = { layer, reason -> viewModel.recallPackage(layer.pkg, reason) },
            onConvertOverlay = { viewModel.convertOverlay(it.pkg); showLayers = false },
            annotationLayers = annotationLayers,
            onToggleAnnotationVisible = { id, visible -> viewModel.setAnnotationLayerVisible(id, visible) },
            onDeleteAnnotationLayer = { viewModel.deleteAnnotationLayer(it) },
            onAddAnnotationLayer = { viewModel.createAndEditLayer(it); showLayers = false },
            onEditAnnotationLayer = { viewModel.editLayer(it); showLayers = false },
            onMoveAnnotationLayer = viewModel::moveAnnotationLayer,
            onReorderAnnotationLayers = viewModel::setAnnotationLayerOrder,
            onInspectAnnotationLayer = { id ->
                showLayers = false
                scope.launch { mapRef.value?.let { frameAnnotations(it, viewModel.layerAnnotationsOnce(id)) } }
            },
            canDrawAnnotations = true,
        )
    }
    ConvertingOverlayNotice(viewModel.converting.collectAsState().value)

    waypointTarget?.let { t ->
        val wp = (t as? WaypointTarget.View)?.waypoint
        WaypointDetailSheet(
            target = t,
            onDismiss = { waypointTarget = null },
            onCreate = { title, notes -> (t as? WaypointTarget.Create)?.let { viewModel.createWaypoint(title, it.lat, it.lng, notes, profile) } },
            onUpdate = viewModel::updateWaypoint,
            isPinned = wp != null && wp.id in pinnedWaypoints,
            onPin = { w, global -> viewModel.pinWaypoint(w.id, global) },
            onUnpin = { viewModel.unpinWaypoint(it.id) },
            onDelete = { viewModel.deleteWaypoint(it.id) },
            onLaunchAtak = { lat, lng, title, notes ->
                val result = AtakLauncher.launch(context, lat, lng, title, notes)
                scope.launch { showShareResult(snackbarHostState, result, title) }
            },
            coordinateFormat = format,
            onMove = { w, mode ->
                waypointTarget = null
                relocation = Relocation(MoveSubject.Waypoint(w), mode, w.lat, w.lng)
            },
        )
    }

    openAnnotation?.let { a ->
        AnnotationDetailSheet(
            annotation = a,
            coordinateFormat = format,
            isPinned = a.id in pinnedAnnotations,
            onPin = { viewModel.pinAnnotation(a.id, it) },
            onUnpin = { viewModel.unpinAnnotation(a.id) },
            onSendToAtak = {
                val layerName = annotationLayers.firstOrNull { it.id == a.layerId }?.name
                val result = AtakLauncher.launchAnnotation(context, a, layerName)
                scope.launch { showShareResult(snackbarHostState, result, a.notes.ifBlank { a.type }) }
            },
            onEdit = { openAnnotation = null; editAnnotation = a },
            onMove = { mode ->
                openAnnotation = null
                AnnotationOverlay.centerPoint(a.geometryJson)?.let { (lat, lng) ->
                    relocation = Relocation(MoveSubject.Pin(a.id), mode, lat, lng)
                }
            },
            onDelete = { viewModel.deleteAnnotation(a.id); openAnnotation = null },
            onDismiss = { openAnnotation = null },
        )
    }

    editAnnotation?.let { a ->
        AnnotationMetaDialog(
            initialNotes = a.notes, initialColor = a.colorToken, initialIcon = a.icon, isPin = a.type == "PIN",
            onDismiss = { editAnnotation = null },
            onSave = { notes, color, icon -> viewModel.updateAnnotationMeta(a.id, notes, color, icon); editAnnotation = null },
        )
    }

    pendingShape?.let { shape ->
        AnnotationMetaDialog(
            initialNotes = "", initialColor = null, initialIcon = null, isPin = false,
            onDismiss = { pendingShape = null },
            onSave = { notes, color, _ ->
                editLayerId?.let { viewModel.addShape(it, shape.type, shape.geometryJson, notes, color) }
                pendingShape = null
                draft.clear()
                strokes.clear()
            },
        )
    }

    relocation?.takeIf { it.mode == MoveMode.COORDS }?.let { r ->
        CoordinateEntryDialog(
            initial = CoordinateConverter.format(r.fromLat, r.fromLng, format),
            onDismiss = { relocation = null },
            onSave = { lat, lng -> commitMove(r, lat, lng) },
        )
    }

    if (showCredits) MapCreditsDialog(credits) { showCredits = false }

    val linkedDelete by viewModel.linkedDelete.collectAsState()
    linkedDelete?.let { pending ->
        LinkedDeleteDialog(
            "Delete waypoint?",
            LinkedDelete.sentence(pending.title, pending.ask),
            { viewModel.answerLinkedDelete(it) },
            { viewModel.answerLinkedDelete(null) },
        )
    }
}

/** The own position (while shown) as one dot on the map. */
private object MyPosition {
    private const val SOURCE = "bastion-my-position"
    private const val LAYER = "bastion-my-position-dot"

    fun install(style: Style, argb: Int) {
        if (style.getSource(SOURCE) != null) return
        style.addSource(GeoJsonSource(SOURCE))
        style.addLayer(
            CircleLayer(LAYER, SOURCE).withProperties(
                PropertyFactory.circleRadius(7f),
                PropertyFactory.circleColor(argb),
                PropertyFactory.circleStrokeWidth(2f),
                PropertyFactory.circleStrokeColor(0xFFFFFFFF.toInt()),
            ),
        )
    }

    fun update(style: Style, fix: Location?) {
        val source = style.getSourceAs<GeoJsonSource>(SOURCE) ?: return
        source.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(fix?.let { Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude)) })))
    }
}

/** Douglas-Peucker tolerance for freehand strokes, in degrees (about 5 m). */
private const val FREEHAND_EPSILON = 0.00005

private fun distance(map: MapLibreMap, p: PointF, lat: Double, lng: Double): Float =
    map.projection.toScreenLocation(LatLng(lat, lng)).let { hypot(it.x - p.x, it.y - p.y) }

/** Frames every vertex of [items]; a single point is centred at [FOCUS_ZOOM]. */
private fun frameAnnotations(map: MapLibreMap, items: List<AnnotationEntity>) {
    val pts = items.flatMap { AnnotationOverlay.allLatLng(it.geometryJson) }
    if (pts.isEmpty()) return
    val south = pts.minOf { it.first }
    val north = pts.maxOf { it.first }
    val west = pts.minOf { it.second }
    val east = pts.maxOf { it.second }
    if (south == north && west == east) {
        map.animateCamera(org.maplibre.android.camera.CameraUpdateFactory.newLatLngZoom(LatLng(south, west), FOCUS_ZOOM))
    } else {
        map.frameArea(LayerFocus.Area(west, south, east, north))
    }
}

/**
 * Notes, colour and (for pins) icon of an annotation: used to edit one and to save a finished
 * shape.
 */
@Composable
private fun AnnotationMetaDialog(
    initialNotes: String,
    initialColor: String?,
    initialIcon: String?,
    isPin: Boolean,
    onDismiss: () -> Unit,
    onSave: (notes: String, colorToken: String?, icon: String?) -> Unit,
) {
    var notes by remember { mutableStateOf(initialNotes) }
    var color by remember { mutableStateOf(initialColor) }
    var icon by remember { mutableStateOf(initialIcon) }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = TypingDialogProperties,
        title = { Text("Annotation") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(notes, { notes = it }, label = { WaypointNotesText() }, modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    CategorySwatch.entries.forEach { swatch ->
                        Box(
                            Modifier.size(24.dp).background(swatch.color, CircleShape)
                                .then(if (color == swatch.name) Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                                .clickable { color = swatch.name },
                        )
                    }
                }
                if (isPin) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        AnnotationIcon.entries.forEach { choice ->
                            Surface(
                                shape = CircleShape,
                                color = if (AnnotationIcon.fromToken(icon) == choice) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                modifier = Modifier.clickable { icon = choice.token },
                            ) {
                                Icon(painterResource(choice.res), choice.displayName, Modifier.padding(2.dp).size(18.dp))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(notes, color, icon) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
