/*
 * Builds the parts of the landscape road-collection screen: layout metrics, status and summary
 * texts, the plan canvas drawn to scale, and the title, info, feature list, project wheel and
 * bottom action bars. The composables keep no draft state of their own. The draft, hardware state
 * and selections arrive as parameters, and every user action leaves through a callback. The canvas
 * projects feature points and the live sample into local meters around an origin and fits them
 * once per draft or recenter. It then maps meters to pixels with the caller's zoom and pan.
 * Capture counts and role summaries combine snapped project points with anchors still waiting to
 * be snapped.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.R
import cn.elrozo.coach.data.road.RoadAnchor
import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadFeature
import cn.elrozo.coach.data.road.RoadFeatureType
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadProjectItem
import cn.elrozo.coach.data.road.localRoadMeters
import cn.elrozo.coach.data.road.pointForRole
import cn.elrozo.coach.data.road.roleName
import cn.elrozo.coach.location.AcceptedLocationSample
import cn.elrozo.coach.location.LocationSourcePolicy
import cn.elrozo.coach.location.RoadHardwareState
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Shared palette: blue for the main track, yellow for exam projects and highlighted controls, red
 * for anchors and the pause button, green for the live position, end points and capture counts,
 * and muted grey for other features and inactive text.
 */
internal val RoadRed = Color(0xFFE5484D)
internal val RoadYellow = Color(0xFFFFC53D)
internal val RoadGreen = Color(0xFF2FB36B)
internal val RoadBlue = Color(0xFF3D8BFF)
internal val RoadMuted = Color(0xFF8A94A0)
/**
 * Background of the title, wheel and bottom bars.
 */
private val RoadPanel = Color(0xFF18212A)

/** Fixed-point text with the given number of decimals, e.g. 12.345.format(1) gives "12.3". */
internal fun Double.format(digits: Int): String = String.format(Locale.US, "%.${digits}f", this)

/**
 * Splits a landscape box into title, info, main and bottom heights (dp) and the feature list width;
 * the main area takes what the other three leave.
 */
internal fun roadLandscapeMetrics(maxWidth: Dp, maxHeight: Dp): RoadLandscapeMetrics {
    // Each bar takes a share of the height clamped to its dp range. On a 360 dp tall box, title
    // and info each get 43.2 and the bottom bar 50.4, leaving 223.2 for the main area.
    val title = (maxHeight.value * 0.12f).coerceIn(40f, 56f)
    val info = (maxHeight.value * 0.12f).coerceIn(36f, 52f)
    val bottom = (maxHeight.value * 0.14f).coerceIn(44f, 64f)
    // The main area can shrink to zero but never goes negative: a 100 dp box gives 40 + 36 + 44 =
    // 120 for the bars and 0 for the main area. An 800 dp wide box gives a 160 dp feature list,
    // held within 120 to 200.
    return RoadLandscapeMetrics(
        titleHeight = title,
        infoHeight = info,
        mainHeight = (maxHeight.value - title - info - bottom).coerceAtLeast(0f),
        bottomHeight = bottom,
        featureListWidth = (maxWidth.value * 0.2f).coerceIn(120f, 200f),
    )
}

/** The selected source and its accuracy, or the selection's waiting reason without a sample. */
internal fun roadCollectionSourceStatus(state: RoadHardwareState): String =
    state.selection.currentSample?.let { sample ->
        "${sample.source.name} ±${(sample.accuracyMeters ?: 0.0).format(1)}m"
    } ?: state.selection.status.reason

/**
 * Start, broadcast and end of an exam project: ✓ snapped, … waiting as an anchor, ✗ missing. Other
 * features show their point count.
 */
internal fun roadProjectRoleSummary(feature: RoadFeature, anchors: List<RoadAnchor>): String {
    // Features other than exam projects just report their point count.
    if (feature.type != RoadFeatureType.EXAM_PROJECT) return "${feature.points.size}点"
    // Roles are always listed in start, broadcast, end order, each followed by its state mark.
    return listOf("start", "broadcast", "end").joinToString(" ") { role ->
        roleName(role) + when {
            // A snapped point wins over a pending anchor for the same role, and only anchors whose
            // projectClientId matches this feature count.
            feature.pointForRole(role) != null -> "✓"
            anchors.any { it.projectClientId == feature.clientId && it.pointRole == role } -> "…"
            else -> "✗"
        }
    }
}

/** Exam projects of this dictionary item that have a start, snapped or still waiting as an anchor. */
internal fun roadProjectCaptureCount(
    item: RoadProjectItem,
    features: List<RoadFeature>,
    anchors: List<RoadAnchor>,
): Int = features.count { feature ->
    feature.type == RoadFeatureType.EXAM_PROJECT &&
        feature.template?.itemId?.toString() == item.id &&
        (feature.pointForRole("start") != null ||
            anchors.any { it.projectClientId == feature.clientId && it.pointRole == "start" })
}

/** One feature point in local meters east and north of the display origin. */
internal data class ProjectedRoadPoint(
    val featureClientId: String,
    val pointIndex: Int,
    val segment: Int,
    val east: Double,
    val north: Double,
    val role: String?,
)

/** Projects every feature point and the current sample; bounds cover all of them. */
private fun roadProjection(
    features: List<RoadFeature>,
    originLatitude: Double?,
    originLongitude: Double?,
    sample: AcceptedLocationSample?,
): RoadProjection {
    /**
     * The origin is the caller's origin if given, else the first point of the first feature that
     * has any points, else the live sample.
     */
    val first = features.firstNotNullOfOrNull { it.points.firstOrNull() }
    val originLat = originLatitude ?: first?.lat ?: sample?.latitude
        ?: return RoadProjection(emptyList(), null, null)
    /**
     * Latitude and longitude are resolved separately. With no source at all, the projection is
     * empty and the canvas has nothing to fit.
     */
    val originLng = originLongitude ?: first?.lng ?: sample?.longitude ?: return RoadProjection(emptyList(), null, null)
    /**
     * pointIndex is the index within its own feature, so for the main track it equals the point's
     * position in mainPoints below.
     */
    val points = features.flatMap { feature ->
        feature.points.mapIndexed { index, point ->
            val meters = localRoadMeters(originLat, originLng, point.lat, point.lng)
            ProjectedRoadPoint(feature.clientId, index, point.segment, meters.east, meters.north, point.role)
        }
    }
    /**
     * The live sample is projected from the same origin, so it lines up with the track.
     */
    val current = sample?.let {
        val meters = localRoadMeters(originLat, originLng, it.latitude, it.longitude)
        Offset(meters.east.toFloat(), meters.north.toFloat())
    }
    /**
     * The sample joins the bounds, so the fit covers both the track and the device's position;
     * with neither, the bounds are null.
     */
    val easts = points.map { it.east } + listOfNotNull(current?.x?.toDouble())
    val norths = points.map { it.north } + listOfNotNull(current?.y?.toDouble())
    /**
     * Centres on the middle of the extent, so a single point gives a 40 by 40 m box around it.
     */
    val bounds = if (easts.isEmpty()) null else RoadFitBounds(
        centerEast = (easts.min() + easts.max()) / 2,
        centerNorth = (norths.min() + norths.max()) / 2,
        // At least 40 m, so a single point is not blown up to the whole view.
        spanEast = max(easts.max() - easts.min(), 40.0),
        spanNorth = max(norths.max() - norths.min(), 40.0),
    )
    return RoadProjection(points, current, bounds)
}

/**
 * The plan drawn to scale: main track in blue, project points, anchors in red and the current
 * position in green. Pinch and drag report zoom and pan, a double tap recenters and, while editing, a
 * tap selects the nearest main-track point. The fit is kept until the next recenter, so the view does
 * not jump as points arrive.
 */
@Composable
internal fun RoadFeatureCanvas(
    draftId: Long,
    features: List<RoadFeature>,
    anchors: List<RoadAnchor>,
    anchorPointIndexes: Map<String, Int>,
    originLatitude: Double?,
    originLongitude: Double?,
    sample: AcceptedLocationSample?,
    mainTrackClientId: String?,
    selectedPointIndex: Int?,
    editing: Boolean,
    zoom: Float,
    canvasPan: Offset,
    recenterToken: Int,
    onTransform: (Float, Offset) -> Unit,
    onRecenter: () -> Unit,
    onSelectPoint: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reprojected only when the features, the origin or the sample change.
    val projection = remember(features, originLatitude, originLongitude, sample) {
        roadProjection(features, originLatitude, originLongitude, sample)
    }
    // The keys are the draft, the recenter token and whether any bounds exist. The fit is taken
    // when the first point appears, then frozen until a recenter bump or a new draft, even as
    // later points move the real bounds.
    val fit = remember(draftId, recenterToken, projection.fitBounds == null) { projection.fitBounds }
    // Gesture coroutines start once per pointerInput key, so they read zoom, pan, editing and
    // projection through these updated states rather than the values captured when they started.
    val currentZoom by rememberUpdatedState(zoom)
    val currentPan by rememberUpdatedState(canvasPan)
    val currentEditing by rememberUpdatedState(editing)
    val currentProjection by rememberUpdatedState(projection)
    // Main-track points in track order, so mainPoints[i] is main-track point i; anchor and
    // selection indexes are looked up here.
    val mainPoints = projection.points.filter { it.featureClientId == mainTrackClientId }
    // Maps meters to pixels. The frozen span is fitted into 85 percent of the tighter side and
    // multiplied by zoom, and north is flipped because screen y grows downward. For 800 by 400 px,
    // spans of 100 by 40 m and zoom 1, the scale is min(8, 10) * 0.85 = 6.8 px per m. Without a
    // fit, every point lands at the centre.
    fun toScreen(width: Float, height: Float, east: Double, north: Double): Offset {
        val bounds = fit ?: return Offset(width / 2, height / 2)
        val scale = min(width / bounds.spanEast, height / bounds.spanNorth) * 0.85 * zoom
        return Offset(
            (width / 2 + (east - bounds.centerEast) * scale).toFloat() + canvasPan.x,
            (height / 2 - (north - bounds.centerNorth) * scale).toFloat() + canvasPan.y,
        )
    }
    // The tap handler reaches toScreen through this state, so it uses the current fit, zoom and
    // pan.
    val currentToScreen by rememberUpdatedState(::toScreen)
    Canvas(
        modifier
            .background(Color(0xFF0E1318))
            .pointerInput(draftId) {
                // Zoom multiplies onto the current value and is clamped to 0.5 to 8, so 6 times a
                // 1.5 pinch gives 8. Pan accumulates onto the current offset.
                detectTransformGestures { _, pan, gestureZoom, _ ->
                    onTransform((currentZoom * gestureZoom).coerceIn(0.5f, 8f), currentPan + pan)
                }
            }
            .pointerInput(draftId, mainTrackClientId) {
                // A double tap always recenters, while single taps pick points only when editing.
                // The detector restarts when the main track changes.
                detectTapGestures(onDoubleTap = { onRecenter() }) { tap ->
                    if (!currentEditing) return@detectTapGestures
                    val width = size.width.toFloat()
                    val height = size.height.toFloat()
                    // Finds the nearest main-track point in screen space and accepts it only
                    // within 32 dp of the tap; farther taps select nothing.
                    currentProjection.points
                        .filter { it.featureClientId == mainTrackClientId }
                        .map { it to currentToScreen(width, height, it.east, it.north) }
                        .minByOrNull { (_, offset) -> hypot(offset.x - tap.x, offset.y - tap.y) }
                        ?.takeIf { (_, offset) -> hypot(offset.x - tap.x, offset.y - tap.y) <= 32.dp.toPx() }
                        ?.let { (point, _) -> onSelectPoint(point.pointIndex) }
                }
            }
    ) {
        val width = size.width
        val height = size.height
        // Features draw in list order, so later ones paint over earlier ones. Anchors, the
        // selection ring and the live position are drawn afterwards and sit on top.
        features.forEach { feature ->
            val points = projection.points.filter { it.featureClientId == feature.clientId }
            val color = when {
                // The main track is blue even if it is also an exam project.
                feature.clientId == mainTrackClientId -> RoadBlue
                feature.type == RoadFeatureType.EXAM_PROJECT -> RoadYellow
                else -> RoadMuted
            }
            // Segment breaks leave gaps, as they do in the distance.
            points.zipWithNext().filter { (a, b) -> a.segment == b.segment && feature.type != RoadFeatureType.EXAM_PROJECT }
                .forEach { (a, b) ->
                    drawLine(color, toScreen(width, height, a.east, a.north), toScreen(width, height, b.east, b.north), strokeWidth = 3.dp.toPx())
                }
            // Exam-project points are never joined by lines; each becomes a dot, green for the end
            // role and yellow otherwise.
            if (feature.type == RoadFeatureType.EXAM_PROJECT) {
                points.forEach { point ->
                    drawCircle(
                        if (point.role == "end") RoadGreen else RoadYellow,
                        radius = 5.dp.toPx(),
                        center = toScreen(width, height, point.east, point.north),
                    )
                }
            }
        }
        // Each anchor is placed on the main-track point whose index the caller maps to its id. A
        // missing index, or one past the end of the track, draws nothing.
        anchors.forEach { anchor ->
            anchorPointIndexes[anchor.id]?.let(mainPoints::getOrNull)?.let { point ->
                drawCircle(RoadRed, radius = 6.dp.toPx(), center = toScreen(width, height, point.east, point.north))
            }
        }
        // The selection shows as an outlined white ring over the point and is left out when the
        // index is out of range.
        selectedPointIndex?.let(mainPoints::getOrNull)?.let { point ->
            drawCircle(
                Color.White,
                radius = 8.dp.toPx(),
                center = toScreen(width, height, point.east, point.north),
                style = Stroke(width = 2.dp.toPx()),
            )
        }
        // The live position is drawn last, so it stays visible over everything else.
        projection.current?.let { current ->
            drawCircle(RoadGreen, radius = 7.dp.toPx(), center = toScreen(width, height, current.x.toDouble(), current.y.toDouble()))
        }
    }
}

/** A small text button on the canvas overlay. */
@Composable
internal fun CanvasControl(label: String, onClick: () -> Unit) {
    // The padding is applied after clickable, so it enlarges the tap area.
    Text(
        label,
        color = Color.White,
        fontSize = 18.sp,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** The icon drawable named after the project's function, or the plain project background. */
@Composable
internal fun RoadProjectIcon(functionName: String, size: Dp = 28.dp) {
    val context = LocalContext.current
    // getIdentifier returns 0 for an unknown name, which falls back to the plain background. The
    // lookup is remembered per function name.
    val id = remember(functionName) {
        context.resources.getIdentifier("road_fun_$functionName", "drawable", context.packageName)
            .takeIf { it != 0 } ?: R.drawable.road_fun_bg
    }
    Image(painterResource(id), contentDescription = null, modifier = Modifier.size(size))
}

/** Back, plan name and source, the two source switches, review and help. */
@Composable
internal fun RoadCollectTitle(
    draft: RoadPlanDraft,
    policy: LocationSourcePolicy,
    sourceText: String,
    writable: Boolean,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onStartLocation: () -> Unit,
    onStartBluetooth: () -> Unit,
    onReview: () -> Unit,
    onHelp: () -> Unit,
) {
    Row(
        modifier.fillMaxWidth().background(RoadPanel).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onBack) { Text("‹ 返回", color = Color.White) }
        Column(Modifier.weight(1f)) {
            Text(draft.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sourceText, color = RoadMuted, fontSize = 11.sp, maxLines = 1)
        }
        // The phone-GPS label is highlighted only under the phone-only policy, and every other
        // policy highlights RTK, so exactly one of the two is yellow.
        TextButton(onClick = onStartLocation) {
            Text("手机GPS", color = if (policy == LocationSourcePolicy.PHONE_GPS_ONLY) RoadYellow else Color.White)
        }
        TextButton(onClick = onStartBluetooth) {
            Text("RTK", color = if (policy != LocationSourcePolicy.PHONE_GPS_ONLY) RoadYellow else Color.White)
        }
        // Review is disabled and muted while the draft is not writable.
        TextButton(onClick = onReview, enabled = writable) { Text("确认完成", color = if (writable) RoadGreen else RoadMuted) }
        TextButton(onClick = onHelp) { Text("帮助", color = Color.White) }
    }
}

/** Selection state, distance and notice, with the start / pause action. */
@Composable
internal fun RoadCollectionInfo(
    draft: RoadPlanDraft,
    state: RoadHardwareState,
    noticeText: String,
    modifier: Modifier = Modifier,
    onPlanAction: () -> Unit,
) {
    // Only the RUNNING intent shows the pause label in red; every other intent offers start in
    // green.
    val running = draft.intent == RoadCollectionIntent.RUNNING
    Row(
        modifier.fillMaxWidth().background(Color(0xFF202A33)).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            // Selection state, distance to one decimal and the active source share one ellipsized
            // line.
            Text(
                "${draft.selectionState} · ${draft.distanceMeters.format(1)}m · ${state.activeSource}",
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A yellow second line is added only when the notice is non-blank.
            if (noticeText.isNotBlank()) {
                Text(noticeText, color = RoadYellow, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Button(
            onClick = onPlanAction,
            colors = ButtonDefaults.buttonColors(containerColor = if (running) RoadRed else RoadGreen),
        ) { Text(if (running) "暂停采集" else "开始采集") }
    }
}

/** The main track, then the other features by sort, then the anchors still to confirm. */
@Composable
internal fun RoadFeatureList(draft: RoadPlanDraft, modifier: Modifier = Modifier) {
    // The main track is excluded here because it always gets its own first row. The rest are
    // sorted with RoadFeatureSortComparator and recomputed only when the feature list changes.
    val features = remember(draft.features) {
        draft.features.filter { it.clientId != draft.mainTrack?.clientId }.sortedWith(RoadFeatureSortComparator())
    }
    val featureContent = RoadFeatureItemContent(features, draft)
    val anchorContent = RoadAnchorItemContent(draft.anchors)
    LazyColumn(modifier.background(Color.White)) {
        item { RoadMainTrackItem(draft) }
        // Keys come from client ids and anchor ids, so rows keep their identity as items are added
        // or removed.
        items(
            features.size,
            key = RoadFeatureItemKey({ _, feature -> feature.clientId }, features),
            contentType = RoadFeatureItemType(features),
        ) { index -> featureContent(this, index) }
        items(
            draft.anchors.size,
            key = RoadAnchorItemKey({ _, anchor -> anchor.id }, draft.anchors),
            contentType = RoadAnchorItemType(draft.anchors),
        ) { index -> anchorContent(this, index) }
    }
}

/** One project in the wheel: unselected ones fade and shrink; locked wheels ignore taps. */
@Composable
internal fun RoadProjectWheelItem(
    project: RoadProjectItem,
    selected: Boolean,
    features: List<RoadFeature>,
    anchors: List<RoadAnchor>,
    itemHeight: Dp,
    locked: Boolean,
    onSelect: (String) -> Unit,
) {
    // Counts this item's exam projects that have a start point or a pending start anchor; the
    // count line shows only when it is above zero.
    val captureCount = roadProjectCaptureCount(project, features, anchors)
    // Taps are disabled while the wheel is locked.
    Column(
        Modifier
            .fillMaxWidth()
            .height(itemHeight)
            .graphicsLayer(RoadProjectGraphicsLayer(selected))
            .clickable(enabled = !locked, onClick = RoadProjectSelectAction(onSelect, project)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        RoadProjectIcon(project.functionName, 30.dp)
        Text(project.name, color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (captureCount > 0) Text("已采 $captureCount 次", color = RoadGreen, fontSize = 9.sp)
    }
}

/**
 * The project wheel with its mark button and, while a project is open or resumable, the missing-end
 * button. An active project locks the wheel on it.
 */
@Composable
internal fun RoadProjectWheel(
    projects: List<RoadProjectItem>,
    features: List<RoadFeature>,
    anchors: List<RoadAnchor>,
    selectedProjectItemId: String,
    hasActiveProject: Boolean,
    workflowEnabled: Boolean,
    markEnabled: Boolean,
    endEnabled: Boolean,
    message: String,
    onSelect: (String) -> Unit,
    onMark: () -> Unit,
    onMissingEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Project ids are remembered per projects list and handed to the wheel content with it.
    val projectIds = remember(projects) { projects.map { it.id } }
    Column(modifier.background(RoadPanel), horizontalAlignment = Alignment.CenterHorizontally) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            RoadProjectWheelContent(
                selectedProjectItemId,
                projectIds,
                projects,
                listState,
                message,
                hasActiveProject,
                features,
                anchors,
                onSelect,
            )
        }
        Button(onClick = onMark, enabled = markEnabled, modifier = Modifier.padding(horizontal = 4.dp)) {
            // The mark button's label switches with workflowEnabled, and the missing-end button
            // exists only when workflowEnabled is true.
            Text(if (workflowEnabled) "标记截止" else "标记开始", fontSize = 12.sp)
        }
        if (workflowEnabled) {
            TextButton(onClick = onMissingEnd, enabled = endEnabled) { Text("暂缺截止", color = RoadYellow, fontSize = 12.sp) }
        }
    }
}

/** Edit / replace point, remove last point, project mark, complete and, while editing, leave editing. */
@Composable
internal fun RoadBottomActions(
    draft: RoadPlanDraft,
    writable: Boolean,
    modifier: Modifier = Modifier,
    onEdit: () -> Unit,
    onRemoveLast: () -> Unit,
    startLabel: String,
    onStartProject: () -> Unit,
    onComplete: () -> Unit,
    onExitCollecting: () -> Unit,
) {
    val editing = draft.intent == RoadCollectionIntent.EDITING
    Row(
        modifier.fillMaxWidth().background(RoadPanel).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Button(onClick = onEdit, enabled = writable) {
            // Three labels: one outside editing, one while editing with nothing selected, and one
            // while editing with a point selected.
            Text(if (editing && draft.selectedPointIndex != null) "替换选中点" else if (editing) "点选轨迹点" else "编辑轨迹")
        }
        Button(onClick = onRemoveLast, enabled = writable) { Text("删除末点") }
        // Project marking is blocked while the track is being edited; the other actions only need
        // the draft to be writable.
        Button(onClick = onStartProject, enabled = writable && !editing) { Text(startLabel) }
        Button(onClick = onComplete, enabled = writable) { Text("完成采集") }
        // The leave-editing button appears only while editing.
        if (editing) TextButton(onClick = onExitCollecting) { Text("退出编辑", color = Color.White) }
    }
}
