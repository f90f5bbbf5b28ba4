/*
 * Shows the recorded route on a canvas and lets points be dragged. phoneGpsTrackVisualization
 * converts the route into local metres and then into view pixels, and the result is remembered
 * until the route, view size or padding change. Zoom and pan are applied only as a graphics layer,
 * so gestures must undo them. phoneGpsTrackViewHitTest maps a press back into canvas coordinates
 * to find an anchor or track point, and applyScreenDelta turns dragged pixels back through zoom,
 * fit and metres into latitude and longitude for the view model. The pointer handler reads
 * everything through State holders, so it keeps running across recompositions.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsLocationFact
import cn.elrozo.coach.data.road.localRoadMeters
import cn.elrozo.coach.road.PhoneGpsDisplayPoint
import cn.elrozo.coach.road.PhoneGpsTrackOverviewPlanner

/** Radius localRoadMeters projects with, used here to turn a moved display point back into degrees. */
private const val PHONE_GPS_TRACK_EARTH_RADIUS_METERS = 6_371_008.8

/**
 * The recorded track and the step anchors drawn to fit the view. A press on an anchor or a track
 * point drags it; anywhere else pans and pinches the view. Anchors of the selected project are
 * drawn larger.
 */
@Composable
internal fun PhoneGpsTrackView(
    route: PhoneGpsEditableRoute,
    selectedProjectId: Int?,
    compactScale: Float,
    viewModel: PhoneGpsCollectionViewModel,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Set from onSizeChanged. It stays zero until the first layout, and until then the
    // visualization is Empty.
    val canvasSize = remember { mutableStateOf(Size.Zero) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val paddingPx = with(density) { (24f * compactScale).dp.toPx() }
    // Zoom and pan are not keys, so changing them never reprojects; they only transform the layer.
    val visualization = remember(route, canvasSize.value, paddingPx) {
        phoneGpsTrackVisualization(route, canvasSize.value, paddingPx)
    }
    // The pointer block is keyed only on viewModel. It reads the visualization, route, zoom and
    // pan through these holders, so it sees current values without restarting mid-gesture.
    val latestVisualization = rememberUpdatedState<PhoneGpsTrackVisualization?>(visualization)
    val latestRoute = rememberUpdatedState<PhoneGpsEditableRoute?>(route)
    val latestZoom = rememberUpdatedState(zoom.floatValue)
    val latestPan = rememberUpdatedState(pan.value)
    // The press tolerance is 18dp at scale 1. The hit test divides it by zoom, so its on-screen
    // size stays the same at any zoom.
    val hitTolerancePx = with(density) { (18f * compactScale).dp.toPx() }
    Box(
        modifier
            .background(Color(0xFF10161C))
            .onSizeChanged { size: IntSize -> canvasSize.value = size.toSize() }
            .pointerInput(viewModel) {
                awaitEachGesture {
                    // Zoom and pan are passed twice: as read-only latest values and as the mutable
                    // states themselves.
                    handlePhoneGpsTrackGestures(
                        latestVisualization = latestVisualization,
                        hitTolerancePx = hitTolerancePx,
                        canvasSize = canvasSize,
                        latestZoom = latestZoom,
                        latestPan = latestPan,
                        latestRoute = latestRoute,
                        viewModel = viewModel,
                        currentZoom = latestZoom,
                        currentPan = latestPan,
                        zoom = zoom,
                        pan = pan,
                    )
                }
            },
    ) {
        val strokePx = with(density) { (3f * compactScale).dp.toPx() }
        // graphicsLayer scales about the view's centre by default, and the hit test undoes exactly
        // that transform.
        Canvas(
            Modifier
                .matchParentSize()
                .graphicsLayer {
                    scaleX = zoom.floatValue
                    scaleY = zoom.floatValue
                    translationX = pan.value.x
                    translationY = pan.value.y
                },
        ) {
            // Segment i joins projected points i and i+1, which is the indexing that
            // bendSegmentIndexes is matched against.
            val track = visualization.projectedTrack
            // Segments at a bend are drawn in the accent colour, the rest in white.
            track.zipWithNext().forEachIndexed { index, (from, to) ->
                val color = if (index in visualization.bendSegmentIndexes) PhoneGpsYellow else Color.White
                drawLine(color, from, to, strokeWidth = strokePx)
            }
            // Anchors are drawn after the track, so they sit on top of it.
            visualization.anchorProjected.forEach { (step, offset) ->
                val selected = selectedProjectId != null && step.itemId == selectedProjectId
                val color = when (step.type) {
                    "project_anchor" -> PhoneGpsYellow
                    "standalone_voice" -> Color(0xFF4FC3F7)
                    else -> PhoneGpsMuted
                }
                // The radius scales with the stroke: with a 6px stroke, an anchor of the selected
                // project is 19.2px and other anchors 13.2px. With no selected project, every
                // anchor uses the smaller size.
                drawCircle(color, radius = strokePx * if (selected) 3.2f else 2.2f, center = offset)
            }
        }
    }
}

/**
 * Projects the route's track and anchored steps into a view of [size]: local metres east and
 * north of the first track point (or of the first anchored step without a track), fitted by
 * PhoneGpsTrackOverviewPlanner.
 */
internal fun phoneGpsTrackVisualization(
    route: PhoneGpsEditableRoute,
    size: Size,
    paddingPx: Float,
): PhoneGpsTrackVisualization {
    // Only steps with a location can be drawn or dragged.
    val anchored = route.routeSteps.filter { it.location != null }
    // The origin prefers the first track point, wrapped as a fact with zero accuracy. Only its
    // latitude and longitude are read, here and in applyScreenDelta.
    val origin = route.trackPath.firstOrNull()?.let { point ->
        PhoneGpsLocationFact(
            measurementId = "track:${point.sequence}",
            latitude = point.latitude,
            longitude = point.longitude,
            accuracyMeters = 0.0,
            timeMs = point.timeMs,
            elapsedRealtimeNanos = 0L,
        )
    } ?: anchored.firstOrNull()?.location
    // No origin, or a view that has not been laid out yet, gives the Empty visualization.
    if (origin == null || size.width <= 0f || size.height <= 0f) return PhoneGpsTrackVisualization.Empty
    fun local(latitude: Double, longitude: Double): PhoneGpsDisplayPoint {
        // The track and the anchors share this origin, so their metres can be fitted together.
        val meters = localRoadMeters(origin.latitude, origin.longitude, latitude, longitude)
        return PhoneGpsDisplayPoint(meters.east.toFloat(), meters.north.toFloat())
    }
    val trackPoints = route.trackPath.map { local(it.latitude, it.longitude) }
    // The filter above guarantees location is non-null here.
    val anchorPoints = anchored.map { step -> step to local(step.location!!.latitude, step.location.longitude) }
    // One fit covers the track and the anchors together, so none of them falls outside the view.
    val fit = PhoneGpsTrackOverviewPlanner.fitReal(trackPoints + anchorPoints.map { it.second }, size.width, size.height, paddingPx)
    fun PhoneGpsDisplayPoint.offset(): Offset = fit.project(this).let { Offset(it.x, it.y) }
    // The metre points and the origin are kept alongside the pixel offsets, and applyScreenDelta
    // inverts the mapping through fit and trackOrigin.
    return PhoneGpsTrackVisualization(
        fit = fit,
        hasTrack = trackPoints.isNotEmpty(),
        projectedTrack = trackPoints.map { it.offset() },
        anchorProjected = anchorPoints.map { (step, point) -> step to point.offset() },
        bendSegmentIndexes = PhoneGpsTrackOverviewPlanner.bendIndexes(trackPoints),
        anchorDragPoints = anchorPoints,
        trackDragPoints = trackPoints,
        trackOrigin = origin,
    )
}

/**
 * What a press at [absolutePosition] (in view pixels) lands on: the nearest anchor within the
 * tolerance, else the nearest track point, else null. The view's zoom and pan are undone first.
 */
internal fun phoneGpsTrackViewHitTest(
    latestVisualization: State<PhoneGpsTrackVisualization?>,
    hitTolerancePx: Float,
    canvasSize: MutableState<Size>,
    latestZoom: State<Float>,
    latestPan: State<Offset>,
    latestRoute: State<PhoneGpsEditableRoute?>,
    absolutePosition: Offset,
): PhoneGpsDragTarget? {
    val visualization = latestVisualization.value ?: return null
    val route = latestRoute.value ?: return null
    if (!visualization.hasTrack && visualization.anchorProjected.isEmpty()) return null
    // Worked case: in a 400×300 view, with zoom 2 and pan (20, 0), a press at (260, 150) maps to
    // (200 + (260 − 200 − 20) / 2, 150) = (220, 150) in canvas units.
    val center = Offset(canvasSize.value.width / 2f, canvasSize.value.height / 2f)
    val zoom = latestZoom.value
    // The canvas is scaled about its centre and then moved by the pan.
    val content = center + (absolutePosition - center - latestPan.value) / zoom
    // The tolerance is also in canvas units, so a 36px tolerance becomes 18 at zoom 2.
    val tolerance = hitTolerancePx / zoom
    // Anchors are checked first, so an anchor within tolerance wins even over a closer track
    // point.
    visualization.anchorProjected
        .map { (step, offset) -> step to (offset - content).getDistance() }
        .filter { it.second <= tolerance }
        .minByOrNull { it.second }
        ?.let { (step, _) -> return PhoneGpsDragTarget.Anchor(step.routeStepId, step.location) }
    // projectedTrack maps trackPath in order, so the index is shared. getOrNull returns null when
    // the route has fewer points than were projected.
    return visualization.projectedTrack
        .mapIndexed { index, offset -> index to (offset - content).getDistance() }
        .filter { it.second <= tolerance }
        .minByOrNull { it.second }
        ?.let { (index, _) -> route.trackPath.getOrNull(index)?.let { PhoneGpsDragTarget.Track(index, it) } }
}

/**
 * Moves the dragged target by [accumulated] view pixels from where it stood at the press: the
 * offset is turned back through the zoom and the fit into metres, then into degrees.
 */
internal fun applyScreenDelta(
    viewModel: PhoneGpsCollectionViewModel,
    latestVisualization: State<PhoneGpsTrackVisualization?>,
    latestZoom: State<Float>,
    target: PhoneGpsDragTarget,
    accumulated: Offset,
) {
    // Nothing moves without a visualization, an origin and a positive fitScale; fitScale is a
    // divisor below.
    val visualization = latestVisualization.value ?: return
    val origin = visualization.trackOrigin ?: return
    val fit = visualization.fit
    if (fit.fitScale <= 0f) return
    // Dividing by zoom undoes the layer scale, so 40px dragged at zoom 2 is 20 canvas pixels.
    val content = accumulated / latestZoom.value
    // Screen y grows downwards while the fitted axis grows upwards.
    val screenLikeX = content.x / fit.fitScale
    // With fitScale 0.5, a content offset of (10, −5) becomes 20m along x and 10m up.
    val screenLikeY = -content.y / fit.fitScale
    // A quarter-turned fit swaps the axes: (20, 10) gives east −10 and north 20, while an unturned
    // fit gives east 20 and north 10.
    val east = if (fit.rotateQuarterTurn) -screenLikeY else screenLikeX
    val north = if (fit.rotateQuarterTurn) screenLikeX else screenLikeY
    fun moved(latitude: Double, longitude: Double): Pair<Double, Double> {
        // The point's metres from the origin plus the offset are turned back into degrees about
        // the origin: north / R radians of latitude and east / (R·cos origin latitude) radians of
        // longitude. For example, 111.2m north is about 0.001°.
        val start = localRoadMeters(origin.latitude, origin.longitude, latitude, longitude)
        val degrees = 180.0 / Math.PI
        val originRadians = Math.toRadians(origin.latitude)
        return (origin.latitude + (start.north + north) / PHONE_GPS_TRACK_EARTH_RADIUS_METERS * degrees) to
            (origin.longitude + (start.east + east) / (PHONE_GPS_TRACK_EARTH_RADIUS_METERS * Math.cos(originRadians)) * degrees)
    }
    when (target) {
        is PhoneGpsDragTarget.Anchor -> {
            // An anchor captured without a location cannot be moved.
            val location = target.location ?: return
            val (latitude, longitude) = moved(location.latitude, location.longitude)
            // The target carries its position from the press, so the offset passed in must be the
            // total since the press, not the latest step.
            viewModel.moveAnchor(target.routeStepId, latitude, longitude)
        }
        is PhoneGpsDragTarget.Track -> {
            val (latitude, longitude) = moved(target.point.latitude, target.point.longitude)
            viewModel.moveTrackPoint(target.index, latitude, longitude)
        }
    }
}
