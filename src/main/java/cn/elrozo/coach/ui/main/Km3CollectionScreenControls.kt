/*
 * Builds the controls of the KM3 collection page and draws its track map. Each control is
 * stateless: it reads a Km3CollectionEnvelope and reports the user's intent through callbacks, and
 * most paddings and font sizes are multiplied by a scale the caller supplies. The envelope's phase
 * decides what is enabled, so the same phase rules appear in the capture buttons and the lane
 * steppers. The canvas projects every session of the group into local meters around one origin. It
 * fits the visible points into its size on each frame and stores that transform, which later taps
 * use to find the nearest track point.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.Km3CollectionEnvelope
import cn.elrozo.coach.data.road.Km3CollectionPhase
import cn.elrozo.coach.data.road.Km3Marker
import cn.elrozo.coach.data.road.Km3TrackRef
import cn.elrozo.coach.data.road.buildKm3LanePreview
import cn.elrozo.coach.data.road.canConnectKm3RoadPreview
import cn.elrozo.coach.data.road.projectWgs84ToLocalMeters
import cn.elrozo.coach.location.AcceptedLocationSample
import cn.elrozo.coach.location.RoadHardwareState
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The non-private colors are shared with the page composables, which use Km3PageColor, Km3Muted
 * and Km3Red; the last three are used only here.
 */
val Km3PageColor = Color(0xFF10161C)
val Km3PanelColor = Color(0xFF18212A)
val Km3BorderColor = Color(0xFF3A4754)
val Km3Red = Color(0xFFE5484D)
val Km3Muted = Color(0xFF9AA6B2)
private val Km3Text = Color(0xFFF1F4F7)
private val Km3Green = Color(0xFF2FB36B)
private val Km3Blue = Color(0xFF3D8BFF)

/**
 * The when is exhaustive over the enum, so adding a phase fails to compile until that phase gets a
 * label.
 */
internal fun km3PhaseLabel(phase: Km3CollectionPhase): String = when (phase) {
    Km3CollectionPhase.CONFIGURING -> "待开始"
    Km3CollectionPhase.RUNNING -> "采集中"
    Km3CollectionPhase.PAUSED -> "已暂停"
    Km3CollectionPhase.ENDED_EDITABLE -> "已结束"
    Km3CollectionPhase.FINALIZED -> "已冻结"
    Km3CollectionPhase.READY_TO_SUBMIT -> "已导出"
}

/**
 * Any non-blank message counts as something to show; a blank message means none.
 */
internal fun shouldShowKm3CanvasMessage(state: Km3CollectionUiState): Boolean = state.message.isNotBlank()

/**
 * The name takes the remaining width and is cut to one line with an ellipsis. Source mode, phase
 * and the selection status reason keep their natural widths.
 */
@Composable
internal fun Km3TopBar(active: Km3CollectionEnvelope, hardware: RoadHardwareState, scale: Float, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Km3PageColor).padding(horizontal = (8f * scale).dp, vertical = (4f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((8f * scale).dp),
    ) {
        Text("返回", color = Km3Text, fontSize = (12f * scale).sp, modifier = Modifier.clickable(onClick = onBack).padding(4.dp))
        Text(active.name, color = Km3Text, fontSize = (13f * scale).sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text("${active.sourceMode.name} · ${km3PhaseLabel(active.phase)}", color = Km3Muted, fontSize = (11f * scale).sp)
        Text(hardware.selection.status.reason, color = Km3Muted, fontSize = (11f * scale).sp, maxLines = 1)
    }
}

/**
 * Builds one line of readouts joined by two spaces. listOfNotNull drops the pending-config, sample
 * and heading parts when they are absent.
 */
@Composable
internal fun Km3StatusBar(
    active: Km3CollectionEnvelope,
    hardware: RoadHardwareState,
    vehicleHeading: Km3VehicleHeading?,
    scale: Float,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val config = active.activeRoadConfig
    // This is the raw current sample of the selection, not filtered by source mode the way the
    // page's accepted sample is.
    val sample = hardware.selection.currentSample
    Row(
        modifier = modifier.background(Km3PageColor.copy(alpha = 0.82f), RoundedCornerShape(12.dp)).padding(horizontal = (10f * scale).dp, vertical = (4f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((10f * scale).dp),
    ) {
        // Segments are shown 1-based, so currentSegment 0 reads as 1. Width is shown with two
        // decimals, so 3.5 reads as 3.50m. Accuracy falls back to 0.0 when it is missing, and the
        // heading is rounded to whole degrees.
        val text = listOfNotNull(
            "轨迹 ${active.trackPoints.size}",
            "分段 ${active.currentSegment + 1}",
            "车道 ${config.currentLaneIndex}/${config.laneCount} · ${"%.2f".format(config.laneWidthMeters)}m",
            active.pendingRoadConfig?.let { "待生效 ${it.laneCount} 车道" },
            sample?.let { "${it.quality.name} ±${"%.2f".format(it.accuracyMeters ?: 0.0)}m" },
            vehicleHeading?.let { "航向 ${"%.0f".format(it.degrees)}°" },
        ).joinToString("  ")
        Text(text, color = Km3Text, fontSize = (10f * scale).sp, maxLines = 1)
        Text("?", color = Km3Text, fontSize = (11f * scale).sp, modifier = Modifier.clickable(onClick = onHelp).padding(horizontal = 4.dp))
    }
}

@Composable
internal fun Km3CaptureControls(
    active: Km3CollectionEnvelope,
    scale: Float,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only CONFIGURING and PAUSED can start, and only RUNNING or PAUSED with at least one track
    // point can end. After the session ends, every button is disabled.
    val running = active.phase == Km3CollectionPhase.RUNNING
    val canStart = active.phase == Km3CollectionPhase.CONFIGURING || active.phase == Km3CollectionPhase.PAUSED
    // Ending needs at least one point, as the collector requires.
    val canStop = (running || active.phase == Km3CollectionPhase.PAUSED) && active.trackPoints.isNotEmpty()
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy((6f * scale).dp)) {
        // While running, the first button pauses and is always enabled. Otherwise it reads as
        // resume when paused and as start when not, and it is enabled only when canStart holds.
        if (running) Km3CaptureButton(Km3CaptureIcon.PAUSE, "暂停", true, scale, onPause)
        else Km3CaptureButton(Km3CaptureIcon.PLAY, if (active.phase == Km3CollectionPhase.PAUSED) "继续" else "开始", canStart, scale, onStart)
        Km3CaptureButton(Km3CaptureIcon.STOP, "结束", canStop, scale, onStop)
    }
}

/**
 * The fill color follows the icon. A disabled button uses the panel fill and muted text, and its
 * clickable is turned off, so taps are ignored.
 */
@Composable
private fun Km3CaptureButton(icon: Km3CaptureIcon, label: String, enabled: Boolean, scale: Float, onClick: () -> Unit) {
    val color = when (icon) {
        Km3CaptureIcon.PLAY -> Km3Green
        Km3CaptureIcon.PAUSE -> Km3Blue
        Km3CaptureIcon.STOP -> Km3Red
    }
    Text(
        label,
        color = if (enabled) Color.White else Km3Muted,
        fontSize = (12f * scale).sp,
        modifier = Modifier
            .background(if (enabled) color else Km3PanelColor, RoundedCornerShape(6.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = (12f * scale).dp, vertical = (6f * scale).dp),
    )
}

/** Lane count and width can be changed before start or while paused, as the collector allows. */
@Composable
internal fun Km3LaneControls(
    active: Km3CollectionEnvelope,
    scale: Float,
    onLaneCountChange: (Int) -> Unit,
    onLaneWidthChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pending config wins, so a change made during a pause shows the value that will apply
    // rather than the one in force.
    val current = active.pendingRoadConfig ?: active.activeRoadConfig
    // The same phases that can start can also edit, which matches the phase rule in the capture
    // controls.
    val enabled = active.phase == Km3CollectionPhase.CONFIGURING || active.phase == Km3CollectionPhase.PAUSED
    Column(modifier = modifier.background(Km3PageColor.copy(alpha = 0.72f), RoundedCornerShape(6.dp)).padding((4f * scale).dp)) {
        // The lane count steps by 1 within 1 to 12: minus works only above 1 and plus only below
        // 12.
        Km3Stepper("车道 ${current.laneCount}", enabled && current.laneCount > 1, enabled && current.laneCount < 12, scale,
            { onLaneCountChange(current.laneCount - 1) }, { onLaneCountChange(current.laneCount + 1) })
        // Width steps by 0.05 m and is snapped to the 0.05 grid by scaling by 20 and rounding.
        // Example: 3.5 + 0.05 gives 3.5500000000000003, times 20 is about 71.0, which rounds to
        // 71, and 71 / 20.0 = 3.55. Minus works only above 2.5 and plus only below 5.0, so a value
        // on the grid stays within 2.5 to 5.0.
        Km3Stepper("宽 ${"%.2f".format(current.laneWidthMeters)}m", enabled && current.laneWidthMeters > 2.5, enabled && current.laneWidthMeters < 5.0, scale,
            { onLaneWidthChange(Math.round((current.laneWidthMeters - 0.05) * 20) / 20.0) },
            { onLaneWidthChange(Math.round((current.laneWidthMeters + 0.05) * 20) / 20.0) })
    }
}

/**
 * A disabled side is shown muted and ignores taps; the label between the two sides is never
 * clickable.
 */
@Composable
private fun Km3Stepper(label: String, canLower: Boolean, canRaise: Boolean, scale: Float, onLower: () -> Unit, onRaise: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy((6f * scale).dp)) {
        Text("−", color = if (canLower) Km3Text else Km3Muted, fontSize = (14f * scale).sp, modifier = Modifier.clickable(enabled = canLower, onClick = onLower).padding(horizontal = 6.dp))
        Text(label, color = Km3Text, fontSize = (11f * scale).sp)
        Text("+", color = if (canRaise) Km3Text else Km3Muted, fontSize = (14f * scale).sp, modifier = Modifier.clickable(enabled = canRaise, onClick = onRaise).padding(horizontal = 6.dp))
    }
}

/** Sessions of the route, then the markers of the active session. */
@Composable
internal fun Km3MarkerRail(
    state: Km3CollectionUiState,
    selectedMarkerId: String?,
    onSelectSession: (String) -> Unit,
    onLocate: (Km3Marker) -> Unit,
    onDelete: (String, String) -> Unit,
    onOpenEditor: () -> Unit,
    canOpenEditor: Boolean,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // Session rows and marker rows share one LazyColumn. The session- prefix keeps session keys
    // apart from marker ids, since keys in one lazy list must be unique.
    val active = state.active
    Column(modifier = modifier.background(Km3PanelColor, RoundedCornerShape(7.dp)).border(1.dp, Km3BorderColor, RoundedCornerShape(7.dp)).padding((5f * scale).dp)) {
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy((4f * scale).dp)) {
            items(state.group, key = { "session-" + it.collectionId }) { session ->
                val selected = session.collectionId == active?.collectionId
                Text(
                    "${if (session.collectionId == session.rootCollectionId) "主采集" else "补充采集"} · ${km3PhaseLabel(session.phase)}",
                    color = if (selected) Km3Text else Km3Muted,
                    fontSize = (10f * scale).sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.fillMaxWidth().clickable { onSelectSession(session.collectionId) }.padding(vertical = 2.dp),
                )
            }
            // Only the active session's markers are listed. With no active session this list is
            // empty and only session rows show.
            items(active?.markers.orEmpty(), key = { it.markerId }) { marker ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (marker.markerId == selectedMarkerId) Km3BorderColor else Color.Transparent, RoundedCornerShape(4.dp))
                        .clickable { onLocate(marker) }
                        .padding(horizontal = 4.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A marker without a trackRef is shown in red with an unbound note; tapping
                    // the row still calls onLocate.
                    Text(
                        "点位${marker.ordinal}${if (marker.trackRef == null) " 待绑定" else ""}",
                        color = if (marker.trackRef == null) Km3Red else Km3Text,
                        fontSize = (10f * scale).sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Delete only reports the active session id and the marker id; the caller
                    // handles confirmation.
                    Text("删", color = Km3Red, fontSize = (10f * scale).sp, modifier = Modifier.clickable { onDelete(active!!.collectionId, marker.markerId) }.padding(horizontal = 4.dp))
                }
            }
        }
        // The editor button is enabled only by the caller's canOpenEditor flag.
        Text(
            "定型编辑",
            color = if (canOpenEditor) Km3Text else Km3Muted,
            fontSize = (11f * scale).sp,
            modifier = Modifier.fillMaxWidth().clickable(enabled = canOpenEditor, onClick = onOpenEditor).padding(vertical = (6f * scale).dp),
        )
    }
}

/**
 * Draws every session's lane strips, track and markers in local meters around the root's first
 * point; a tap selects the nearest track point, and the button marks a field point.
 */
@Composable
internal fun Km3TrackCanvas(
    groups: List<Km3CollectionEnvelope>,
    active: Km3CollectionEnvelope,
    root: Km3CollectionEnvelope,
    acceptedSample: AcceptedLocationSample?,
    vehicleHeadingDegrees: Double?,
    selectedTrackRef: Km3TrackRef?,
    locateRequest: Int,
    onSelectTrack: (Km3TrackRef) -> Unit,
    canAnchorMarker: Boolean,
    modifier: Modifier = Modifier,
    onAnchorMarker: () -> Unit,
) {
    // The origin is the root's first track point, else the first point of any session, else the
    // accepted sample, else 0,0. All geometry is in meters from this origin, so a change of origin
    // projects everything again.
    val origin = (root.trackPoints.firstOrNull() ?: groups.firstNotNullOfOrNull { it.trackPoints.firstOrNull() })
    val originLatitude = origin?.latitude ?: acceptedSample?.latitude ?: 0.0
    val originLongitude = origin?.longitude ?: acceptedSample?.longitude ?: 0.0
    fun local(latitude: Double, longitude: Double) = projectWgs84ToLocalMeters(latitude, longitude, originLatitude, originLongitude)
    // Maps each collection id to one (track ref, segment, local position) triple per point. It is
    // rebuilt only when the groups or the origin change.
    val tracks = remember(groups, originLatitude, originLongitude) {
        groups.associate { envelope ->
            envelope.collectionId to envelope.trackPoints.map { point ->
                Triple(Km3TrackRef(envelope.collectionId, point.sequence), point.segment, local(point.latitude, point.longitude))
            }
        }
    }
    // One lane preview per session, built with the same origin so it lines up with the tracks.
    val previews = remember(groups, originLatitude, originLongitude) {
        groups.map { buildKm3LanePreview(it, originLatitude, originLongitude) }
    }
    // The vehicle position is not remembered and is projected again on every composition.
    val vehicle = acceptedSample?.let { local(it.latitude, it.longitude) }
    // A locate request fits the view to 60 m around the selected point; otherwise everything fits.
    val focus = remember(locateRequest) { selectedTrackRef }
    Box(modifier = modifier) {
        // The last drawn transform, read by taps between frames.
        val transform = remember { arrayOf(Km3CanvasTransform.fit(emptyList(), IntSize.Zero)) }
        Canvas(
            modifier = Modifier.fillMaxSize().pointerInput(tracks) {
                // Picks the track point nearest to the tap in screen space and accepts it only
                // within 24 dp. Example: if the nearest point is 30 dp away, nothing is selected.
                detectTapGestures { tap ->
                    tracks.values.flatten()
                        .minByOrNull { (transform[0].map(it.third) - tap).getDistance() }
                        ?.takeIf { (transform[0].map(it.third) - tap).getDistance() <= 24.dp.toPx() }
                        ?.let { onSelectTrack(it.first) }
                }
            },
        ) {
            val all = tracks.values.flatten().map { it.third } + listOfNotNull(vehicle)
            val focusPoint = focus?.let { ref -> tracks[ref.collectionId]?.firstOrNull { it.first == ref }?.third }
            // With a focus, only points within 60 m of it are fitted, and the focus point itself
            // is always among them. If the focused ref no longer exists, every point is fitted.
            val fitted = focusPoint?.let { center -> all.filter { hypot(it.x - center.x, it.y - center.y) <= 60.0 } } ?: all
            // The transform is rebuilt on each frame from the current canvas size.
            transform[0] = Km3CanvasTransform.fit(fitted, IntSize(size.width.toInt(), size.height.toInt()))
            // Consecutive preview samples are joined only where canConnectKm3RoadPreview allows.
            // One line is drawn per lane boundary index of the first sample in each pair.
            previews.forEach { samples ->
                samples.zipWithNext().filter { (a, b) -> canConnectKm3RoadPreview(a, b) }.forEach { (a, b) ->
                    a.laneBoundaries.indices.forEach { index ->
                        drawLine(Km3BorderColor, transform[0].map(a.laneBoundaries[index]), transform[0].map(b.laneBoundaries[index]), strokeWidth = 2f)
                    }
                }
            }
            tracks.forEach { (collectionId, points) ->
                points.groupBy { it.second }.values.forEach { segment ->
                    val path = Path()
                    segment.forEachIndexed { index, point ->
                        val offset = transform[0].map(point.third)
                        if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
                    }
                    // The active session's track is green and the other sessions' tracks are
                    // muted.
                    drawPath(path, if (collectionId == active.collectionId) Km3Green else Km3Muted, style = Stroke(width = 4f))
                }
            }
            groups.forEach { envelope ->
                envelope.markers.forEach { marker ->
                    val point = tracks[envelope.collectionId]?.firstOrNull { it.first == marker.trackRef }?.third ?: return@forEach
                    drawCircle(Km3Red, radius = 7f, center = transform[0].map(point))
                }
            }
            // A white ring marks the selected track point when it still exists in the tracks.
            selectedTrackRef?.let { ref -> tracks[ref.collectionId]?.firstOrNull { it.first == ref } }?.let {
                drawCircle(Color.White, radius = 10f, center = transform[0].map(it.third), style = Stroke(width = 3f))
            }
            vehicle?.let { point ->
                val center = transform[0].map(point)
                drawCircle(Km3Blue, radius = 9f, center = center)
                // Example: a heading of 90° gives sin 1 and cos 0, so the 28 px line points
                // straight right; 0° points straight up.
                vehicleHeadingDegrees?.let { degrees ->
                    val angle = Math.toRadians(degrees)
                    // Bearing is clockwise from north, and the canvas y axis points down.
                    drawLine(Km3Blue, center, center + Offset((sin(angle) * 28).toFloat(), (-cos(angle) * 28).toFloat()), strokeWidth = 4f)
                }
            }
        }
        // The marker button sits above the bottom-right corner. It looks disabled and ignores taps
        // unless canAnchorMarker holds.
        Text(
            "打点",
            color = if (canAnchorMarker) Color.White else Km3Muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 14.dp, bottom = 46.dp)
                .background(if (canAnchorMarker) Km3Red else Km3PanelColor, CircleShape)
                .clickable(enabled = canAnchorMarker, onClick = onAnchorMarker)
                .padding(18.dp),
        )
    }
}
