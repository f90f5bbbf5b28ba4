/*
 * Builds the phone-GPS voice exam page. On entry, a DisposableEffect saves the window's current
 * settings, forces sensor landscape, keeps the screen on and requests a fresh bootstrap. It then
 * routes phone GPS fixes into viewModel::onGps and returns a PhoneGpsScreenDisposer that holds
 * every saved value. The body reads PhoneGpsExamUiState from top to bottom: pickers, live metrics,
 * a grid of logical project tiles beside an optional track canvas, the run controls and a
 * dismissible message line. Every user action goes back to the view model. The only local state is
 * the dropdown open flags and trackAccessChecking.
 */
package cn.elrozo.coach.ui.main

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import cn.elrozo.coach.R
import cn.elrozo.coach.data.field.RoadAddressSelection
import cn.elrozo.coach.location.RoadHardwareController
import cn.elrozo.coach.road.PhoneGpsLogicalProjectStatus
import cn.elrozo.coach.road.PhoneGpsVoiceSessionStatus
import kotlinx.coroutines.launch

/**
 * 科三语音路考仪 (route 32): pick a bound student, city, field and published route, then drive
 * with the phone's GPS while the route's steps are spoken by the local offline voice. The screen
 * runs landscape and keeps the screen on; leaving it aborts the run and restores the window.
 */
@Composable
fun Km3PhoneGpsExamScreen(
    state: PhoneGpsExamUiState,
    viewModel: PhoneGpsExamViewModel,
    selection: RoadAddressSelection,
    hardwareController: RoadHardwareController,
    goBack: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Passed to runTrackAccessCheck along with the view model; while it is true the track switch
    // is disabled, so a second check cannot be started from the switch.
    val trackAccessChecking = remember { mutableStateOf(false) }

    // Keyed on the view model and the hardware controller, so the window setup and GPS binding are
    // disposed and redone only when one of them changes, not on recomposition.
    DisposableEffect(viewModel, hardwareController) {
        val activity = context as? Activity
        val window = activity?.window
        // A fresh identity token for this effect run, used both to bind the GPS sink and in the
        // disposer, so both refer to the same registration.
        val owner = Any()
        // All previous values are read before anything is changed. When the context is not an
        // Activity, they fall back to UNSPECIFIED or 0.
        val previousOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val previousStatusBarColor = window?.statusBarColor ?: 0
        val previousNavigationBarColor = window?.navigationBarColor ?: 0
        @Suppress("DEPRECATION")
        val previousSystemUi = window?.decorView?.systemUiVisibility ?: 0
        // The flag test masks one bit: flags that include FLAG_KEEP_SCREEN_ON give a nonzero
        // result and so true. With no window the expression is null, which is not 0, so it also
        // reads as true.
        val previouslyKeptScreenOn = window?.attributes?.flags?.and(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
        val previousCutoutMode = window?.attributes?.layoutInDisplayCutoutMode ?: 0
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Turning off decor fitting lets the content draw under the system bars; the cutout mode
        // and bar colours saved above go to the disposer.
        window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
        // MainActivity builds the view model before anyone logs in, so its own bootstrap may have
        // run without a session: opening the screen loads students, cities and routes again.
        viewModel.commands.trySend(PhoneGpsExamCommand.Bootstrap)
        // The source is switched to phone GPS and the sink is bound before location starts, so the
        // sink is already in place when fixes begin.
        hardwareController.usePhoneGps()
        hardwareController.bindPhoneGpsSink(owner, viewModel::onGps)
        hardwareController.startLocation()
        // The DisposableEffect's result; rehideSystemBars is given an empty Runnable here.
        PhoneGpsScreenDisposer(
            viewModel = viewModel,
            hardwareController = hardwareController,
            owner = owner,
            decorView = view,
            rehideSystemBars = Runnable { },
            activity = activity,
            previousOrientation = previousOrientation,
            previousStatusBarColor = previousStatusBarColor,
            previousNavigationBarColor = previousNavigationBarColor,
            previousSystemUi = previousSystemUi,
            previouslyKeptScreenOn = previouslyKeptScreenOn,
            previousCutoutMode = previousCutoutMode,
        )
    }

    // The shell scrolls route 32, so the page takes the screen's height for the tiles and the
    // track to share.
    Column(Modifier.fillMaxWidth().height(LocalConfiguration.current.screenHeightDp.dp).background(Color(0xFF1E2228))) {
        PhoneGpsExamPickers(state, viewModel, selection, goBack)
        PhoneGpsExamMetrics(state)
        // The weight gives this row whatever height remains after the pickers, metrics, controls
        // and message line inside the screen-height column.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // Adaptive fits as many columns of at least 96dp as the width allows; for example,
            // 400dp less 16dp of padding gives 4 columns. With the track shown, both children have
            // weight 1f and split the width in half.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(96.dp),
                modifier = Modifier.weight(1f).padding(8.dp),
            ) {
                // logicalId must be unique within projects, because the lazy grid does not accept
                // duplicate keys. The key keeps a tile's identity while its status changes.
                items(state.display.projects, key = { it.logicalId }) { project ->
                    val color = when (project.status) {
                        PhoneGpsLogicalProjectStatus.COMPLETED -> Color(0xFF3C8D5A)
                        PhoneGpsLogicalProjectStatus.ACTIVE -> Color(0xFFE0A526)
                        PhoneGpsLogicalProjectStatus.PENDING -> Color(0xFF3A4049)
                    }
                    // The outer padding leaves a gap between tiles, and background then clickable
                    // shape the coloured tap area. The inner 10dp padding sits inside that colour.
                    Text(
                        project.name,
                        color = Color.White,
                        fontSize = 13.sp,
                        maxLines = 2,
                        modifier = Modifier
                            .padding(4.dp)
                            .background(color, RoundedCornerShape(6.dp))
                            .clickable { viewModel.manualProject(project.logicalId) }
                            .padding(10.dp),
                    )
                }
            }
            if (state.trackEnabled) PhoneGpsExamTrackOverlay(state, Modifier.weight(1f).fillMaxSize().padding(8.dp))
        }
        // The trailing lambda becomes checkTrackAccess; it launches in the composition's scope, so
        // a running check is cancelled when the screen leaves composition.
        PhoneGpsExamControls(state, viewModel, trackAccessChecking) {
            scope.launch { runTrackAccessCheck(viewModel, context, trackAccessChecking) }
        }
        // Shown only when the message is not blank; tapping it calls clearMessage.
        if (state.message.isNotBlank()) {
            Text(
                state.message,
                color = Color(0xFFFFC857),
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().clickable { viewModel.clearMessage() }.padding(8.dp),
            )
        }
    }
}

/** Back, student, city, field and route pickers in one row. */
@Composable
private fun PhoneGpsExamPickers(
    state: PhoneGpsExamUiState,
    viewModel: PhoneGpsExamViewModel,
    selection: RoadAddressSelection,
    goBack: () -> Unit,
) {
    // Each dropdown has its own open flag, and every item closes its menu before calling the view
    // model.
    val studentsOpen = remember { mutableStateOf(false) }
    val citiesOpen = remember { mutableStateOf(false) }
    val fieldsOpen = remember { mutableStateOf(false) }
    val routesOpen = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = goBack) { Text("返回", color = Color.White) }
        Box {
            // Each label falls back to placeholder text while nothing has been chosen at that
            // level.
            PickerLabel(state.selectedStudent?.nickname ?: "选择学员", R.drawable.road_exam_avatar) { studentsOpen.value = true }
            DropdownMenu(expanded = studentsOpen.value, onDismissRequest = { studentsOpen.value = false }) {
                state.students.forEach { student ->
                    DropdownMenuItem(text = { Text(student.nickname) }, onClick = {
                        studentsOpen.value = false
                        viewModel.selectStudent(student)
                    })
                }
            }
        }
        Box {
            PickerLabel(state.directory?.cityName ?: "选择城市", R.drawable.road_exam_dropdown) { citiesOpen.value = true }
            DropdownMenu(expanded = citiesOpen.value, onDismissRequest = { citiesOpen.value = false }) {
                // The label changes to a progress text while locatingCity is true, but the item
                // stays tappable.
                DropdownMenuItem(text = { Text(if (state.locatingCity) "正在定位…" else "定位当前城市") }, onClick = {
                    citiesOpen.value = false
                    viewModel.locateCurrentCity()
                })
                // The known address is offered only when the selection passed in is not empty.
                if (!selection.isEmpty) {
                    DropdownMenuItem(text = { Text("使用已选地址 ${selection.cityName}") }, onClick = {
                        citiesOpen.value = false
                        viewModel.useKnownAddress(selection)
                    })
                }
                // The call's result is invoked at once by the trailing (), so the city items are
                // placed in this same menu after the two fixed entries.
                PhoneGpsCityListContent(state, viewModel::selectCity, citiesOpen)()
            }
        }
        Box {
            PickerLabel(state.selectedField?.displayName ?: "选择考场", R.drawable.road_exam_dropdown) { fieldsOpen.value = true }
            DropdownMenu(expanded = fieldsOpen.value, onDismissRequest = { fieldsOpen.value = false }) {
                PhoneGpsRoutePickerFields(state, viewModel::selectField, fieldsOpen)
            }
        }
        Box {
            PickerLabel(state.selectedRouteSummary?.name ?: "选择线路", R.drawable.road_exam_dropdown) { routesOpen.value = true }
            DropdownMenu(expanded = routesOpen.value, onDismissRequest = { routesOpen.value = false }) {
                // With no routes, a single placeholder item is shown whose tap only closes the
                // menu; forEach then adds nothing.
                if (state.routes.isEmpty()) DropdownMenuItem(text = { Text("当前考场暂无正式线路") }, onClick = { routesOpen.value = false })
                state.routes.forEach { route ->
                    DropdownMenuItem(text = { Text("${route.name}（已用 ${route.useCount} 次）") }, onClick = {
                        routesOpen.value = false
                        viewModel.selectRoute(route)
                    })
                }
            }
        }
    }
}

@Composable
private fun PickerLabel(text: String, icon: Int, onClick: () -> Unit) {
    Row(Modifier.clickable(onClick = onClick).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(icon), null, Modifier.size(18.dp))
        Text(text, color = Color.White, fontSize = 14.sp, maxLines = 1, modifier = Modifier.padding(start = 4.dp))
    }
}

/** Accuracy, heading, distance, speed and elapsed time of the current run. */
@Composable
private fun PhoneGpsExamMetrics(state: PhoneGpsExamUiState) {
    val measurement = state.gps.measurement
    // Integer division drops partial seconds, and minutes are not capped. For example, 125400 ms
    // gives 125 s, shown as "02:05", and 3700 s shows as "61:40".
    val seconds = state.elapsedMs / 1000L
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        // Without a measurement the accuracy slot shows gps.reason instead of a number, while
        // heading and speed show "--".
        Metric(R.drawable.road_exam_metric_accuracy, measurement?.let { "%.1f m".format(it.accuracyMeters) } ?: state.gps.reason)
        Metric(R.drawable.road_exam_metric_direction, measurement?.bearingDegrees?.let { "%.0f°".format(it) } ?: "--")
        Metric(R.drawable.road_exam_metric_distance, "%.0f m".format(state.distanceMeters))
        // Metres per second times 3.6 gives km/h; for example, 5.0 m/s shows as "18.0 km/h".
        Metric(R.drawable.road_exam_metric_speed, measurement?.speedMetersPerSecond?.let { "%.1f km/h".format(it * 3.6) } ?: "--")
        Metric(R.drawable.road_exam_metric_time, "%02d:%02d".format(seconds / 60, seconds % 60))
    }
}

@Composable
private fun Metric(icon: Int, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(icon), null, Modifier.size(16.dp))
        Text(value, color = Color.White, fontSize = 13.sp, maxLines = 1, modifier = Modifier.padding(start = 4.dp))
    }
}

/** Start / pause / resume, abort, manual finish, speech readiness, lighting and track switches. */
@Composable
private fun PhoneGpsExamControls(
    state: PhoneGpsExamUiState,
    viewModel: PhoneGpsExamViewModel,
    trackAccessChecking: MutableState<Boolean>,
    checkTrackAccess: () -> Unit,
) {
    val context = LocalContext.current
    val status = state.engine.status
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // RUNNING and WAITING_GPS offer pause, PAUSED and SPEECH_ERROR offer resume, and every
        // other status offers start.
        val runLabel = when (status) {
            PhoneGpsVoiceSessionStatus.RUNNING, PhoneGpsVoiceSessionStatus.WAITING_GPS -> "暂停"
            PhoneGpsVoiceSessionStatus.PAUSED, PhoneGpsVoiceSessionStatus.SPEECH_ERROR -> "继续"
            else -> "开始"
        }
        // The enabled test compares the label text, so pause and resume are always enabled and
        // start needs canStart. Changing the "开始" text means changing both strings together.
        Button(onClick = viewModel::runButton, enabled = runLabel != "开始" || state.canStart) { Text(runLabel) }
        OutlinedButton(onClick = viewModel::abort) { Text("中止", color = Color.White) }
        OutlinedButton(onClick = viewModel::manualFinish) { Text("结束", color = Color.White) }
        // The two speech buttons appear only while speech is not ready.
        if (!state.speech.ready) {
            TextButton(onClick = viewModel::retrySpeechProbe) { Text("重新检测语音", color = Color(0xFFFFC857)) }
            // runCatching drops any failure to launch the install intent, such as no activity
            // handling it, so the tap then does nothing.
            TextButton(onClick = {
                runCatching { context.startActivity(viewModel.installSpeechDataIntent()) }
            }) { Text("安装语音数据", color = Color(0xFFFFC857)) }
        }
        Text("灯光", color = Color.White, fontSize = 13.sp)
        Switch(checked = state.lightingEnabled, onCheckedChange = viewModel::setLightingEnabled, enabled = !state.lightingLoading)
        Text("轨迹", color = Color.White, fontSize = 13.sp)
        // Turning the switch on does not set trackEnabled; it runs the access check instead.
        // Turning it off calls setTrackEnabled(false) directly.
        Switch(
            checked = state.trackEnabled,
            enabled = !trackAccessChecking.value,
            onCheckedChange = { enabled -> if (enabled) checkTrackAccess() else viewModel.setTrackEnabled(false) },
        )
        // The pending sync count appears only when it is above zero.
        if (state.usagePendingCount > 0) Text("待同步 ${state.usagePendingCount}", color = Color.Gray, fontSize = 12.sp)
    }
}

/** The pinned route's track, its step anchors and the current fix, fitted to the box. */
@Composable
private fun PhoneGpsExamTrackOverlay(state: PhoneGpsExamUiState, modifier: Modifier) {
    // Any null along the pinned route chain yields an empty track, and then the canvas draws only
    // its background.
    val track = state.pinnedRoute?.route?.trackPath.orEmpty()
    val anchors = state.display.trackAnchors
    val current = state.gps.measurement
    Canvas(modifier.background(Color(0xFF14171C))) {
        if (track.isEmpty()) return@Canvas
        val minLat = track.minOf { it.latitude }
        val maxLat = track.maxOf { it.latitude }
        val minLon = track.minOf { it.longitude }
        val maxLon = track.maxOf { it.longitude }
        // Span is the larger of the latitude and longitude extents. A single point or identical
        // points give 0, which is replaced by 1e-4 so the scale does not divide by zero.
        val span = maxOf(maxLat - minLat, maxLon - minLon).takeIf { it > 0.0 } ?: 1e-4
        // One scale serves both axes, so the shape keeps its proportions and fills 90% of the
        // shorter side. For example, a 600×400 box with a span of 0.01° gives 36000 px per degree.
        val scale = minOf(size.width, size.height) * 0.9f / span.toFloat()
        // Degrees are treated as flat x/y: the middle of the bounding box lands at the canvas
        // centre, and latitude is subtracted because screen y grows downward.
        fun point(latitude: Double, longitude: Double) = Offset(
            size.width / 2 + ((longitude - (minLon + maxLon) / 2) * scale).toFloat(),
            size.height / 2 - ((latitude - (minLat + maxLat) / 2) * scale).toFloat(),
        )
        val path = Path()
        track.forEachIndexed { index, item ->
            val offset = point(item.latitude, item.longitude)
            if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
        }
        drawPath(path, Color(0xFF5AA9E6), style = Stroke(width = 4f))
        // Anchors and the current fix use the same projection, so they line up with the track; a
        // fix far from the route lands outside the fitted area.
        anchors.forEach { anchor -> drawCircle(Color(0xFFE0A526), 6f, point(anchor.latitude, anchor.longitude)) }
        current?.let { drawCircle(Color.Red, 8f, point(it.latitude, it.longitude)) }
    }
}
