/*
 * Renders the phone-GPS route editor screen in Compose and wires its buttons to the collection
 * view model. PhoneGpsRouteEditor opens the route, binds phone GPS fixes to the view model,
 * switches fast sampling on or off, and keeps the screen's dialog and view flags as remembered
 * state. PhoneGpsKm3CollectionBoxContent receives those flags with the route and lays out a top
 * bar over either the track view or the default workspace; its callbacks only flip flags or call
 * the view model. The dialogs are drawn after the box and read and clear the same flags, so a
 * button press shows its dialog on the next recomposition.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsRouteStep
import cn.elrozo.coach.location.RoadHardwareController
import cn.elrozo.coach.location.RoadHardwareState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the editor layout needs but owns no state of its own: every MutableState is
 * remembered in PhoneGpsRouteEditor, which builds a new instance on each recomposition and invokes
 * it at once, so flag values survive while the object does not.
 */
private class PhoneGpsKm3CollectionBoxContent(
    private val route: PhoneGpsEditableRoute,
    private val state: PhoneGpsCollectionUiState,
    private val hardwareState: RoadHardwareState,
    private val viewModel: PhoneGpsCollectionViewModel,
    private val showTrack: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val projectOptions: List<PhoneGpsProjectOption>,
    private val selectedProjectId: MutableState<Int?>,
    private val customVoiceDialog: MutableState<Boolean>,
    private val trackAccessChecking: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val helpDialog: MutableState<Boolean>,
    private val continuationDialog: MutableState<Boolean>,
    private val cancelContinuationDialog: MutableState<Boolean>,
    private val saveDialog: MutableState<Boolean>,
    private val deleteTarget: MutableState<PhoneGpsRouteStep?>
) {
    /**
     * Lays out the top bar and, below it, the track view or the workspace, with the inline edit
     * mask on top; compactScale is height in dp over 320, clamped, e.g. 400 dp gives 1.25 and
     * becomes 1.22, 280 dp gives 0.875 and becomes 0.88, and 320 dp gives 1.0.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val compactScale = (boxScope.maxHeight.value / 320f).coerceIn(0.88f, 1.22f)
        Column(Modifier.fillMaxSize()) {
            // The label matches what the back action does next: leave the track view and return to
            // editing, or leave the editor.
            val topBarTrailingLabel = if (showTrack.value) "返回编辑" else "返回"
            PhoneGpsTopBar(
                route = route,
                state = state,
                hardwareState = hardwareState,
                trailingLabel = topBarTrailingLabel,
                compactScale = compactScale,
                onBack = {
                    when {
                        // Back undoes one layer per press: an open inline edit is cancelled first,
                        // then the track view is closed, and only then does the screen itself go
                        // back.
                        state.inlineEdit != null -> viewModel.cancelInlineEdit()
                        showTrack.value -> showTrack.value = false
                        else -> onBack()
                    }
                },
            )
            // weight(1f) gives this box all height left under the top bar; the inline edit mask is
            // drawn later in the same box, so it covers whichever view is showing.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                if (showTrack.value) {
                    PhoneGpsTrackView(
                        route = route,
                        selectedProjectId = selectedProjectId.value,
                        compactScale = compactScale,
                        viewModel = viewModel,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Read during composition so the workspace recomposes when the selection
                    // changes.
                    val liveSelectedProjectId = selectedProjectId.value
                    // A tap stores whatever nextPhoneGpsProjectSelection returns for that id and
                    // also asks the view model to capture the project on every tap.
                    val selectProject: (Int) -> Unit = { projectId ->
                        selectedProjectId.value = nextPhoneGpsProjectSelection(projectId)
                        viewModel.captureProject(projectId)
                    }
                    val deleteItem: (PhoneGpsRouteStep) -> Unit = { item ->
                        deleteTarget.value = item
                    }
                    // Clears any project selection before the custom voice dialog opens.
                    val openCustom: () -> Unit = {
                        selectedProjectId.value = null
                        customVoiceDialog.value = true
                    }
                    // Skip a new access check while one is still running.
                    val checkTrackAccess: () -> Unit = {
                        if (!trackAccessChecking.value) {
                            // The check runs in the editor's remembered coroutine scope, so it is
                            // cancelled when the editor leaves composition; it receives the
                            // checking flag and showTrack itself instead of returning a result
                            // here.
                            scope.launch(block = PhoneGpsKm3TrackAccessCheck(viewModel, context, trackAccessChecking, showTrack))
                        }
                    }
                    val openHelp: () -> Unit = { helpDialog.value = true }
                    // One button serves both ways: with no continuationSource it opens the dialog
                    // that starts a partial re-collection, otherwise the confirmation to cancel
                    // it.
                    val openContinuation: () -> Unit = {
                        if (route.continuationSource == null) continuationDialog.value = true
                        else cancelContinuationDialog.value = true
                    }
                    val saveProject: () -> Unit = { saveDialog.value = true }
                    val canCancelContinuation = route.continuationSource != null
                    // A track can be viewed only for a route with a server id, a server version
                    // above zero and a non-empty track path; a never-published route with a null
                    // serverId gives false.
                    val hasViewableTrack = route.serverId != null &&
                        route.serverVersion > 0 &&
                        route.trackPath.isNotEmpty()
                    PhoneGpsDefaultWorkspace(
                        route = route,
                        state = state,
                        hardwareState = hardwareState,
                        projectOptions = projectOptions,
                        selectedProjectId = liveSelectedProjectId,
                        compactScale = compactScale,
                        onSelectProject = selectProject,
                        onCaptureStandardVoice = viewModel::captureStandalone,
                        onDeleteItem = deleteItem,
                        onStartRecording = viewModel::captureGps,
                        onOpenCustomVoice = openCustom,
                        onShowTrack = checkTrackAccess,
                        onHelp = openHelp,
                        canCancelContinuation = canCancelContinuation,
                        hasViewableTrack = hasViewableTrack,
                        onContinuationOrCancel = openContinuation,
                        onSave = saveProject,
                        onEditItem = PhoneGpsInlineEditStarter(viewModel),
                        onMoveItem = PhoneGpsRouteStepMover(viewModel),
                    )
                }
                // The mask is shown whenever an inline edit exists, in the track view or the
                // workspace alike.
                state.inlineEdit?.let { edit ->
                    PhoneGpsInlineEditMask(
                        edit = edit,
                        projectOptions = phoneGpsEditorProjectOptions(projectOptions, edit),
                        standardVoices = route.voiceTemplates.filter {
                            // Only enabled standalone voice templates with non-blank text are
                            // offered to the editor.
                            it.templateType == "standalone_voice" && it.enabled && !it.text.isNullOrBlank()
                        },
                        compactScale = compactScale,
                        viewModel = viewModel,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}

/**
 * The phone-GPS route editor behind route 1001 with a phone_gps_route_uuid query. It opens the
 * route, feeds the phone's GPS fixes to the view model while it is shown (with fast sampling while
 * the route records a track), and holds the dialogs the layout opens.
 */
@Composable
fun PhoneGpsRouteEditor(
    routeUuid: String,
    state: PhoneGpsCollectionUiState,
    viewModel: PhoneGpsCollectionViewModel,
    hardwareState: RoadHardwareState,
    hardwareController: RoadHardwareController,
    onBack: () -> Unit,
) {
    // The context and scope are handed to the layout object for the track access check.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on viewModel and routeUuid, so a new uuid reopens the route and reloads project items,
    // in that order.
    LaunchedEffect(viewModel, routeUuid) {
        viewModel.open(routeUuid)
        viewModel.loadProjectItems()
    }
    val locationConsent = remember { mutableStateOf(false) }
    // The callback ignores the result map and checks fine location permission itself, starting
    // location only when it was granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (context.hasFineLocationPermission()) hardwareController.startLocation()
    }
    // Fixes reach the view model only while the editor is shown; leaving unbinds and stops location.
    DisposableEffect(hardwareController, viewModel) {
        // Order matters: the controller is switched to phone GPS and the sink is bound before any
        // fix can arrive from startLocation.
        hardwareController.usePhoneGps()
        hardwareController.bindPhoneGpsSink(viewModel, PhoneGpsSnapshotHandler(viewModel))
        // Location starts only with both the recorded in-app consent and the system permission;
        // otherwise the consent dialog is raised, whose confirm records consent and requests
        // permissions, and the launcher callback then starts location.
        if (context.hasConfirmedPermissionConsent(AppPermissionConsent.PRECISE_LOCATION) && context.hasFineLocationPermission()) {
            hardwareController.startLocation()
        } else {
            locationConsent.value = true
        }
        // The returned object is what this effect runs on disposal.
        PhoneGpsHardwareDisposable(hardwareController, viewModel)
    }
    // Stays null until the view model's active route carries this uuid, so a route left from an
    // earlier uuid is never shown.
    val route = state.activeRoute?.takeIf { it.routeUuid == routeUuid }
    // A route records its track while it was never published, or while it is partly re-collected.
    val recording = route != null && (route.serverId == null || route.continuationSource != null)
    // Keyed on recording, so when it flips the old effect first turns sampling off and the new one
    // sets the current value; leaving the screen always ends with sampling off.
    DisposableEffect(hardwareController, recording) {
        hardwareController.setCollectionSamplingEnabled(recording)
        onDispose { hardwareController.setCollectionSamplingEnabled(false) }
    }
    // Remembered here rather than in the layout object, which is rebuilt on every recomposition.
    val showTrack = remember { mutableStateOf(false) }
    val selectedProjectId = remember { mutableStateOf<Int?>(null) }
    val customVoiceDialog = remember { mutableStateOf(false) }
    val trackAccessChecking = remember { mutableStateOf(false) }
    val helpDialog = remember { mutableStateOf(false) }
    val continuationDialog = remember { mutableStateOf(false) }
    val cancelContinuationDialog = remember { mutableStateOf(false) }
    val saveDialog = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<PhoneGpsRouteStep?>(null) }
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF151B21))) {
        // Until the route matches, a placeholder shows the view model's message, or a default
        // opening text when the message is blank, with a back button.
        if (route == null) {
            Column(Modifier.padding(16.dp)) {
                Text(state.message.ifBlank { "正在打开线路" }, color = Color.White)
                TextButton(onClick = onBack) { Text("返回", color = PhoneGpsYellow) }
            }
        } else {
            // Built and invoked with this BoxWithConstraints scope in the same composition, so its
            // compactScale follows the box's max height.
            PhoneGpsKm3CollectionBoxContent(
                route, state, hardwareState, viewModel, showTrack, onBack, phoneGpsProjectOptions(state),
                selectedProjectId, customVoiceDialog, trackAccessChecking, scope, context, helpDialog,
                continuationDialog, cancelContinuationDialog, saveDialog, deleteTarget,
            )(this)
        }
    }
    // Shown when the location effect found consent or permission missing.
    if (locationConsent.value) {
        PermissionConsentDialog(
            AppPermissionConsent.PRECISE_LOCATION,
            onDismiss = { locationConsent.value = false },
            onConfirm = {
                locationConsent.value = false
                context.confirmPermissionConsent(AppPermissionConsent.PRECISE_LOCATION)
                permissionLauncher.launch(preciseLocationPermissions())
            },
        )
    }
    if (customVoiceDialog.value) {
        // Remembered inside the branch, so the text is dropped when the dialog closes and starts
        // empty each time it opens.
        val text = remember { mutableStateOf("") }
        val close = { customVoiceDialog.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("自定义道路提示") },
            text = { OutlinedTextField(text.value, { text.value = it }, label = { Text("语音") }) },
            confirmButton = {
                Row {
                    // Both buttons close the dialog first and use the current text, and both stay
                    // disabled while it is blank; this one adds a custom template, the next
                    // captures a standalone step of type custom_voice.
                    TextButton(onClick = { close(); viewModel.addCustomTemplate(text.value) }, enabled = text.value.isNotBlank()) { Text("加入快捷") }
                    TextButton(onClick = { close(); viewModel.captureStandalone("custom_voice", text.value) }, enabled = text.value.isNotBlank()) { Text("采集") }
                }
            },
            dismissButton = { TextButton(onClick = close) { Text("取消") } },
        )
    }
    if (helpDialog.value) {
        AlertDialog(
            onDismissRequest = { helpDialog.value = false },
            title = { Text("采集说明") },
            text = {
                Text(
                    "行驶中在到达项目位置时点击项目采集点位，双点项目依次采集开始和结束；道路提示和 GPS 打点采集在当前定位。" +
                        "点击左侧步骤可修改，长按拖动可调整顺序。完成后点击发布。"
                )
            },
            confirmButton = { TextButton(onClick = { helpDialog.value = false }) { Text("知道了") } },
        )
    }
    if (continuationDialog.value) {
        val thresholds = state.continuationThresholds
        // Fields start from the current thresholds cut to whole numbers, e.g. 12.7 meters becomes
        // "12".
        val distance = remember { mutableStateOf(thresholds.distanceMeters.toInt().toString()) }
        val direction = remember { mutableStateOf(thresholds.directionDegrees.toInt().toString()) }
        // A value is null when it does not parse or falls outside its range, e.g. "150" meters or
        // "0" degrees; either null keeps Start disabled, which the !! in its click relies on.
        val distanceValue = distance.value.toDoubleOrNull()?.takeIf { it in 1.0..100.0 }
        val directionValue = direction.value.toDoubleOrNull()?.takeIf { it in 1.0..90.0 }
        AlertDialog(
            onDismissRequest = { continuationDialog.value = false },
            title = { Text("部分重采") },
            text = {
                Column {
                    Text("从新起点重新采集，接近旧线路时按以下阈值寻找接续点。")
                    OutlinedTextField(distance.value, { distance.value = it }, label = { Text("接续距离（1..100 米）") })
                    OutlinedTextField(direction.value, { direction.value = it }, label = { Text("方向差（1..90 度）") })
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        continuationDialog.value = false
                        viewModel.beginContinuation(distanceValue!!, directionValue!!)
                    },
                    enabled = distanceValue != null && directionValue != null,
                ) { Text("开始") }
            },
            dismissButton = { TextButton(onClick = { continuationDialog.value = false }) { Text("取消") } },
        )
    }
    // Confirming asks the view model to drop the current re-collection.
    if (cancelContinuationDialog.value) {
        AlertDialog(
            onDismissRequest = { cancelContinuationDialog.value = false },
            title = { Text("取消部分重采") },
            text = { Text("放弃本次重采，恢复旧线路？") },
            confirmButton = {
                TextButton(onClick = { cancelContinuationDialog.value = false; viewModel.cancelContinuation() }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { cancelContinuationDialog.value = false }) { Text("继续采集") } },
        )
    }
    // Driven by the view model's candidate rather than a local flag; the empty dismiss handler
    // means an outside tap does not close it, so only connecting or skipping ends it.
    state.continuationCandidate?.let { candidate ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("找到接续点") },
            text = { Text("${candidate.projectName}：距旧线路 ${"%.1f".format(candidate.distanceMeters)} 米，是否接续并复用旧线路后段？") },
            confirmButton = { TextButton(onClick = PhoneGpsConfirmContinuation(viewModel)) { Text("接续") } },
            dismissButton = { TextButton(onClick = PhoneGpsRejectContinuation(viewModel)) { Text("跳过") } },
        )
    }
    // Lists the validation issues one per line, or a default text when there are none; the confirm
    // button's content comes from phoneGpsSaveButtonText for the same issues.
    if (saveDialog.value) {
        AlertDialog(
            onDismissRequest = { saveDialog.value = false },
            title = { Text("发布线路") },
            text = {
                Text(state.validationIssues.joinToString("\n").ifBlank { "发布后考试端即可使用这条线路。" })
            },
            confirmButton = {
                TextButton(
                    onClick = { saveDialog.value = false; viewModel.saveOnline() },
                    content = phoneGpsSaveButtonText(state.validationIssues),
                )
            },
            dismissButton = { TextButton(onClick = { saveDialog.value = false }) { Text("取消") } },
        )
    }
    // The title wraps the single step in a rail entry to reuse the rail's title text; the step is
    // deleted by its routeStepId only after confirming, and every exit clears the target.
    deleteTarget.value?.let { step ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("删除步骤") },
            text = { Text(PhoneGpsRouteRailEntry(step.routeStepId, step.order, 0, listOf(step)).phoneGpsRailTitle()) },
            confirmButton = {
                TextButton(onClick = { deleteTarget.value = null; viewModel.deleteRouteStep(step.routeStepId) }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
        )
    }
}
