/*
 * Builds the road-plan screens: a home list that merges KM3 and phone-GPS collections, a create
 * dialog, a full-screen collection screen, an anchor review dialog and a detail editor. Each
 * screen reads immutable UI state and reports user actions through callbacks or calls on
 * RoadPlanViewModel. The collection and detail screens read the plan id from the route query
 * through roadPlanIdFromQuery. While composed, the collection screen binds the hardware controller
 * to the view model, forces landscape, keep-on and immersive window state, and restores the window
 * when it leaves. Location and Bluetooth starts pass an in-app consent dialog before the system
 * permission request, and completion runs anchor review, then a confirm dialog, then
 * viewModel.complete().
 */
package cn.elrozo.coach.ui.main

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.road.Km3SourceMode
import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadFeatureType
import cn.elrozo.coach.data.road.resolveProjectPoints
import cn.elrozo.coach.data.road.toFeatureTemplate
import cn.elrozo.coach.location.RoadHardwareController
import cn.elrozo.coach.location.RoadHardwareState

/** The road-plan id of a route query such as "id=12", or null. */
private fun roadPlanIdFromQuery(query: String): Long? = runCatching {
    Uri.parse("https://local.invalid/?${query.removePrefix("?")}").getQueryParameter("id")?.toLongOrNull()
}.getOrNull()

/**
 * Route 34: the local KM3 collections, newest first, with open, delete (after a confirm) and a
 * create dialog. A GPS source goes to the phone-GPS route, any other source to a KM3 collection;
 * a created one is opened at once.
 */
@Composable
fun RoadPlanHomeScreen(
    addressState: RoadAddressUiState,
    km3State: Km3CollectionUiState,
    phoneGpsState: PhoneGpsCollectionUiState,
    hardwareState: RoadHardwareState,
    specialUser: Boolean,
    createOpen: Boolean,
    onCreateOpenChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onRefreshPhoneGps: () -> Unit,
    onCreate: (String, Long, Km3SourceMode, Int, Double, Int) -> Unit,
    onConsumeCreatedKm3: () -> Unit,
    onConsumeCreatedPhoneGps: () -> Unit,
    onSelectField: () -> Unit,
    onOpenKm3Collect: (String) -> Unit,
    onOpenPhoneGpsCollect: (String) -> Unit,
    onDeleteKm3: (String) -> Unit,
    onDeletePhoneGps: (String) -> Unit,
) {
    // Keyed on Unit, so the phone-GPS refresh runs once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { onRefreshPhoneGps() }
    // This effect reruns whenever the created id changes, and a null id returns at once. The
    // consume callback is called before navigating so that a later pass does not see the same id
    // again. The create dialog is then closed and the new collection is opened.
    LaunchedEffect(km3State.createdCollectionId) {
        val id = km3State.createdCollectionId ?: return@LaunchedEffect
        onConsumeCreatedKm3()
        onCreateOpenChange(false)
        onOpenKm3Collect(id)
    }
    // Follows the same consume, close, open order as the KM3 effect above, for a newly created
    // phone-GPS route.
    LaunchedEffect(phoneGpsState.createdRouteUuid) {
        val uuid = phoneGpsState.createdRouteUuid ?: return@LaunchedEffect
        onConsumeCreatedPhoneGps()
        onCreateOpenChange(false)
        onOpenPhoneGpsCollect(uuid)
    }
    // Both sources go into one list sorted by updatedAt, newest first, and the sort reruns only
    // when either summary list changes. For example, a KM3 row updated at 200 and a GPS row
    // updated at 300 give the GPS row first.
    val rows = remember(km3State.summaries, phoneGpsState.summaries) {
        (km3State.summaries.map { RoadPlanHomeRow.Km3(it) } + phoneGpsState.summaries.map { RoadPlanHomeRow.PhoneGps(it) })
            .sortedByDescending { it.updatedAt }
    }
    // viewModel() scopes the draft to the surrounding ViewModelStoreOwner rather than to this
    // composition, so typed values outlive the dialog.
    val createDraft = viewModel<RoadPlanCreateDraft>()
    // Each delete target is saveable so that a pending confirm survives recreation, and a non-null
    // value shows its dialog.
    val deleteKm3RootId = rememberSaveable { mutableStateOf<String?>(null) }
    val deletePhoneGpsRouteUuid = rememberSaveable { mutableStateOf<String?>(null) }
    // Set once a phone-GPS delete has been confirmed. Until then the view model's message is not
    // treated as a delete error.
    val deletePhoneGpsRequested = rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Color(0xFFF3F5F7))) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("‹ 返回") }
            Text("线路采集", Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Only this button resets the draft. Reopening the dialog through createOpen after the
            // field picker keeps the text that was already typed.
            TextButton(onClick = {
                createDraft.reset()
                onCreateOpenChange(true)
            }) { Text("新增线路") }
        }
        // Messages from both states are shown one per line, and blank ones are skipped.
        listOf(km3State.message, phoneGpsState.message).filter { it.isNotBlank() }.forEach {
            Text(it, color = RoadMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        }
        // The empty notice waits for KM3 loading to finish. Only KM3 loading is checked, not
        // phone-GPS loading.
        if (rows.isEmpty() && !km3State.loading) {
            Text("暂无线路", color = RoadMuted, modifier = Modifier.padding(16.dp))
        }
        // weight(1f) gives the list all the height left under the header, the messages and the
        // empty notice.
        LazyColumn(Modifier.weight(1f)) {
            // Keys come from each row's stableKey, so item state follows its row when the
            // newest-first sort moves rows around.
            items(
                rows.size,
                key = RoadPlanHomeKeySelector({ (it as RoadPlanHomeRow).stableKey }, rows),
                contentType = RoadPlanHomeContentTypeSelector(RoadPlanHomeNullKey, rows),
            ) { index ->
                RoadPlanHomeItemContent(
                    rows,
                    onOpenKm3Collect,
                    deleteKm3RootId,
                    onOpenPhoneGpsCollect,
                    deletePhoneGpsRouteUuid,
                    deletePhoneGpsRequested,
                )(this, index)
            }
        }
    }
    // Both confirm and cancel clear the target first, which closes the dialog. The KM3 delete is
    // then requested without waiting for its result.
    deleteKm3RootId.value?.let { rootId ->
        AlertDialog(
            onDismissRequest = { deleteKm3RootId.value = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteKm3RootId.value = null
                    onDeleteKm3(rootId)
                }) { Text("确认删除", color = RoadRed) }
            },
            dismissButton = { TextButton(onClick = { deleteKm3RootId.value = null }) { Text("取消") } },
            title = { Text("删除线路") },
            text = { Text("删除后本地采集数据不可恢复。") },
        )
    }
    // Unlike the KM3 dialog, this one stays open after confirm until a deletion of this route is
    // reported, or until the user cancels.
    deletePhoneGpsRouteUuid.value?.let { routeUuid ->
        // Closed once the view model reports this route deleted.
        LaunchedEffect(phoneGpsState.deletedRouteUuid) {
            // The effect compares against this dialog's route, so a report for a different route
            // leaves the dialog open.
            if (phoneGpsState.deletedRouteUuid == routeUuid) deletePhoneGpsRouteUuid.value = null
        }
        // The state's message counts as the delete error only after a delete was requested and
        // only while it is non-blank. When it does, it replaces the warning text below.
        val deleteError = phoneGpsState.message.takeIf { deletePhoneGpsRequested.value && it.isNotBlank() }
        val deleteButton = RoadPlanHomeDeleteButton(phoneGpsState, deletePhoneGpsRequested, onDeletePhoneGps, routeUuid, deleteError)
        AlertDialog(
            onDismissRequest = { deletePhoneGpsRouteUuid.value = null },
            confirmButton = { deleteButton() },
            dismissButton = { TextButton(onClick = { deletePhoneGpsRouteUuid.value = null }) { Text("取消") } },
            title = { Text("删除线路") },
            text = { Text(deleteError ?: "删除后线路不可恢复。") },
        )
    }
    // createOpen is owned by the caller. The dismiss action and both creation effects close the
    // dialog through onCreateOpenChange(false).
    if (createOpen) {
        RoadPlanCreateDialog(createDraft, addressState, hardwareState, specialUser, onSelectField, { onCreateOpenChange(false) }, onCreate)
    }
}

/**
 * The create dialog's fields. Route 34 leaves the composition while 选择考场 shows route 43, so they
 * live in a view model rather than in the dialog; 新增线路 starts them over.
 */
internal class RoadPlanCreateDraft : ViewModel() {
    /**
     * These are Compose state, so the dialog recomposes on every edit. The lane values are kept as
     * raw text and are parsed only when the route is created.
     */
    var name by mutableStateOf("")
    var sourceMode by mutableStateOf(Km3SourceMode.GPS)
    var laneCount by mutableStateOf("2")
    var laneWidth by mutableStateOf("3.50")
    var laneIndex by mutableStateOf("1")

    /**
     * Restores the same defaults the fields start with: an empty name, GPS, 2 lanes, 3.50 m wide,
     * lane 1.
     */
    fun reset() {
        name = ""
        sourceMode = Km3SourceMode.GPS
        laneCount = "2"
        laneWidth = "3.50"
        laneIndex = "1"
    }
}

/**
 * Name, exam field, source and, for RTK, the lane model of a new route. RTK is offered to special
 * users only, as the RTK settings are.
 */
@Composable
private fun RoadPlanCreateDialog(
    draft: RoadPlanCreateDraft,
    addressState: RoadAddressUiState,
    hardwareState: RoadHardwareState,
    specialUser: Boolean,
    onSelectField: () -> Unit,
    onDismiss: () -> Unit,
    onCreate: (String, Long, Km3SourceMode, Int, Double, Int) -> Unit,
) {
    // Delegating to bound property references makes each local read and write go straight to the
    // draft's state.
    var name by draft::name
    var sourceMode by draft::sourceMode
    var laneCount by draft::laneCount
    var laneWidth by draft::laneWidth
    var laneIndex by draft::laneIndex
    val selection = addressState.km3.selection
    // A missing field or a non-numeric id gives null, and null keeps 创建 disabled.
    val fieldId = selection.field?.id?.toLongOrNull()
    // Create needs a non-blank name and a numeric field id, and the name is trimmed. Lane text
    // that does not parse is sent as 0 or 0.0; for example, "3,5" becomes 0.0. The lane values are
    // sent in GPS mode as well.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank() && fieldId != null,
                onClick = {
                    onCreate(
                        name.trim(),
                        fieldId ?: 0L,
                        sourceMode,
                        laneCount.toIntOrNull() ?: 0,
                        laneWidth.toDoubleOrNull() ?: 0.0,
                        laneIndex.toIntOrNull() ?: 0,
                    )
                },
            ) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("新增线路") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("线路名称") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // "未选择" is shown while the selection has a blank field name.
                    Text("考场：${selection.fieldName.ifBlank { "未选择" }}", Modifier.weight(1f))
                    TextButton(onClick = onSelectField) { Text("选择考场") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("定位：", Modifier.weight(1f))
                    // The GPS button is always shown, and the other modes appear only for special
                    // users. The button of the current sourceMode is tinted RoadBlue.
                    Km3SourceMode.values().filter { it == Km3SourceMode.GPS || specialUser }.forEach { mode ->
                        TextButton(onClick = { sourceMode = mode }) {
                            Text(if (mode == Km3SourceMode.GPS) "手机GPS" else "RTK", color = if (mode == sourceMode) RoadBlue else RoadMuted)
                        }
                    }
                }
                // The hardware status line shows whichever source is chosen.
                Text(roadCollectionSourceStatus(hardwareState), color = RoadMuted, fontSize = 12.sp)
                // The lane fields appear only for RTK, though their values are kept when switching
                // back to GPS.
                if (sourceMode == Km3SourceMode.RTK) {
                    OutlinedTextField(laneCount, { laneCount = it }, label = { Text("车道数") }, singleLine = true)
                    OutlinedTextField(laneWidth, { laneWidth = it }, label = { Text("车道宽(m)") }, singleLine = true)
                    OutlinedTextField(laneIndex, { laneIndex = it }, label = { Text("当前车道") }, singleLine = true)
                }
            }
        },
    )
}

/**
 * Route 36: collects the plan of the query's id in landscape with the screen kept on. While shown,
 * the controller hands every selection to the view model; leaving pauses and unbinds.
 */
@Composable
fun RoadPlanCollectScreen(
    uiState: MainUiState,
    roadState: RoadPlanUiState,
    viewModel: RoadPlanViewModel,
    hardwareState: RoadHardwareState,
    hardwareController: RoadHardwareController,
    query: String,
    onBack: () -> Unit,
    onOpenRtk: () -> Unit,
    onLoadRoadProjects: (Int) -> Unit,
) {
    val context = LocalContext.current
    val activity = context.findActivity()
    // Remembered per query. A null id skips loading and lets any draft through the check at the
    // draft line below.
    val id = remember(query) { roadPlanIdFromQuery(query) }
    LaunchedEffect(id) { id?.let { viewModel.loadDetail(it, forCollection = true) } }
    // Rebuilt whenever the activity or the id changes. The object gets the activity, the id and
    // the view model for its cleanup.
    DisposableEffect(activity, id) { RoadPlanCollectionLoadDisposable(activity, id, viewModel) }
    // The sink is bound before sampling is turned on, so the first samples already have a
    // receiver. The returned disposable runs when the screen leaves or when a key changes.
    DisposableEffect(activity, hardwareController, viewModel) {
        hardwareController.bindCollectionSelectionSink(viewModel, RoadPlanSelectionHandler(viewModel))
        hardwareController.setCollectionSamplingEnabled(true)
        RoadPlanPauseDisposable(activity, hardwareController, viewModel)
    }
    // Both originals are read during composition, before the window effect below overwrites them,
    // so the restore returns to the state from before this screen. Without an activity they fall
    // back to 0 and SCREEN_ORIENTATION_UNSPECIFIED.
    val originalSystemUiVisibility = remember(activity) { activity?.window?.decorView?.systemUiVisibility ?: 0 }
    val originalOrientation = remember(activity) {
        activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
    // Sets sensor landscape, keeps the screen on and hides the status and navigation bars in
    // sticky immersive mode. The restore disposable receives the captured originals.
    DisposableEffect(activity) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        RoadPlanWindowRestoreDisposable(activity, originalSystemUiVisibility, originalOrientation)
    }

    val bluetoothPermissions = remember { rtkBluetoothPermissions() }
    // The startAfter flags mean that a granted permission should also start collection. The
    // pending flags show the in-app consent dialogs at the end of this screen. All four are
    // saveable, so they survive recreation while a system dialog is up.
    val startAfterPermission = rememberSaveable { mutableStateOf(false) }
    val pendingLocationConsent = rememberSaveable { mutableStateOf(false) }
    val startAfterBluetoothPermission = rememberSaveable { mutableStateOf(false) }
    val pendingBluetoothConsent = rememberSaveable { mutableStateOf(false) }
    // Each value is read once from stored consent and is set true locally when the user confirms,
    // so later taps can skip the consent dialog.
    val locationConsentConfirmed = remember {
        mutableStateOf(context.hasConfirmedPermissionConsent(AppPermissionConsent.PRECISE_LOCATION))
    }
    val bluetoothConsentConfirmed = remember {
        mutableStateOf(context.hasConfirmedPermissionConsent(AppPermissionConsent.RTK_BLUETOOTH))
    }
    // The result map is ignored and fine location is re-checked. If it is granted, location
    // starts, and collection starts only if a start was requested. The flag is always cleared, so
    // a denial drops the pending start.
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (context.hasFineLocationPermission()) {
            hardwareController.startLocation()
            if (startAfterPermission.value) viewModel.start(hardwareController.currentSelectionSnapshot())
        }
        startAfterPermission.value = false
    }
    // Handles Bluetooth the same way: with all permissions granted it connects the saved RTK and
    // CORS, then starts collection only if a start was requested.
    val bluetoothLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (context.hasPermissions(bluetoothPermissions)) {
            hardwareController.connectSavedRtkAndCors()
            if (startAfterBluetoothPermission.value) viewModel.start(hardwareController.currentSelectionSnapshot())
        }
        startAfterBluetoothPermission.value = false
    }
    val reviewOpen = rememberSaveable { mutableStateOf(false) }
    val completeOpen = rememberSaveable { mutableStateOf(false) }
    val helpOpen = rememberSaveable { mutableStateOf(false) }
    // An empty string means no project is selected.
    val selectedProjectItemId = rememberSaveable { mutableStateOf("") }
    // Zoom, pan and the recenter token use plain remember, so they reset when the screen is
    // recreated.
    val zoom = remember { mutableFloatStateOf(1f) }
    val canvasPan = remember { mutableStateOf(Offset.Zero) }
    val recenterToken = remember { mutableIntStateOf(0) }

    // A draft for a different plan is hidden, so a stale draft never shows under this id.
    val draft = roadState.draft?.takeIf { id == null || it.id == id }
    // Runs per subject and loads projects only when the list is empty and no load is already
    // running.
    LaunchedEffect(draft?.subject) {
        val subject = draft?.subject ?: return@LaunchedEffect
        if (uiState.roadProjects.isEmpty() && !uiState.roadProjectsLoading) onLoadRoadProjects(subject)
    }
    val orderedProjects = uiState.roadProjects
    // Keeps the selection valid when the list changes. With ids [a, b] and "c" selected, the
    // selection becomes "a", and an empty list sets "".
    LaunchedEffect(orderedProjects) {
        if (orderedProjects.none { it.id == selectedProjectItemId.value }) {
            selectedProjectItemId.value = orderedProjects.firstOrNull()?.id.orEmpty()
        }
    }
    Box(Modifier.fillMaxSize().background(Color(0xFF10161C))) {
        // With no draft this shows loading, the state's message or "线路不存在", and return@Box skips
        // the rest of the Box content.
        if (draft == null) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (roadState.loading) "加载中..." else roadState.message.ifBlank { "线路不存在" },
                    color = Color.White,
                )
                TextButton(onClick = onBack) { Text("返回", color = RoadYellow) }
            }
            return@Box
        }
        val running = draft.intent == RoadCollectionIntent.RUNNING
        // Edits are blocked while saving, while a remote save is blocked, and in the COMPLETING,
        // COMPLETED and CONFLICT intents.
        val writable = !roadState.saving && !draft.remoteSaveBlocked && draft.intent !in setOf(
            RoadCollectionIntent.COMPLETING,
            RoadCollectionIntent.COMPLETED,
            RoadCollectionIntent.CONFLICT,
        )
        // The active project's item id comes from its feature's template. It is null when nothing
        // is active or when the feature is missing.
        val activeProjectItemId = draft.activeProjectId?.let { activeId ->
            draft.features.firstOrNull { it.clientId == activeId }?.template?.itemId?.toString()
        }
        // An active project takes priority over the user's selection.
        val selectedProject = orderedProjects.firstOrNull { it.id == (activeProjectItemId ?: selectedProjectItemId.value) }
        // A deferred capture of the selected project: started, with no end yet.
        val resumableProject = if (draft.activeProjectId != null) null else draft.features.lastOrNull { feature ->
            feature.type == RoadFeatureType.EXAM_PROJECT &&
                feature.template?.itemId?.toString() == selectedProject?.id &&
                feature.resolveProjectPoints().let { !it.legacySinglePoint && it.end == null } &&
                draft.anchors.none { it.projectClientId == feature.clientId && it.pointRole == "end" }
        }
        // Both clocks are read at the press, before the snapshot. The nanos are elapsed realtime,
        // which is monotonic, and the ms are wall time. The when order matters: an active project
        // is ended first, then a resumable one is resumed and ended, and otherwise the selected
        // project is started.
        val markProjectPoint: () -> Unit = {
            val pressNanos = SystemClock.elapsedRealtimeNanos()
            val pressMs = System.currentTimeMillis()
            val snapshot = hardwareController.currentSelectionSnapshot()
            when {
                draft.activeProjectId != null -> viewModel.markProjectEnd(pressNanos, pressMs, snapshot)
                resumableProject != null -> {
                    // Resuming first makes the deferred capture active again, so markProjectEnd
                    // closes that capture.
                    viewModel.resumeProject(resumableProject.clientId)
                    viewModel.markProjectEnd(pressNanos, pressMs, snapshot)
                }
                // If converting the project to a template throws, the press does nothing.
                selectedProject != null -> runCatching { selectedProject.toFeatureTemplate() }.onSuccess { template ->
                    viewModel.markProjectStart(template, pressNanos, pressMs, snapshot)
                }
            }
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            RoadPlanCollectContent(
                draft = draft,
                hardwareState = hardwareState,
                writable = writable,
                onBack = onBack,
                hardwareController = hardwareController,
                context = context,
                startAfterPermission = startAfterPermission,
                pendingLocationConsent = pendingLocationConsent,
                bluetoothPermissions = bluetoothPermissions,
                startAfterBluetoothPermission = startAfterBluetoothPermission,
                pendingBluetoothConsent = pendingBluetoothConsent,
                running = running,
                viewModel = viewModel,
                reviewOpen = reviewOpen,
                completeOpen = completeOpen,
                helpOpen = helpOpen,
                resumableProject = resumableProject,
                markProjectPoint = markProjectPoint,
                locationConsentConfirmed = locationConsentConfirmed,
                bluetoothConsentConfirmed = bluetoothConsentConfirmed,
                roadState = roadState,
                orderedProjects = orderedProjects,
                activeProjectItemId = activeProjectItemId,
                selectedProject = selectedProject,
                uiState = uiState,
                selectedProjectItemId = selectedProjectItemId,
                sample = hardwareState.selection.currentSample,
                zoom = zoom,
                canvasPan = canvasPan,
                recenterToken = recenterToken,
            )
        }
        // Leaving the review closes it and opens the completion confirm, so completion always
        // passes through anchor review.
        if (reviewOpen.value) {
            RoadAnchorReviewDialog(draft, orderedProjects, viewModel, { reviewOpen.value = false }) {
                reviewOpen.value = false
                completeOpen.value = true
            }
        }
        // Confirm closes the dialog and calls viewModel.complete(). 继续采集 only closes it.
        if (completeOpen.value) {
            AlertDialog(
                onDismissRequest = { completeOpen.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        completeOpen.value = false
                        viewModel.complete()
                    }) { Text("完成并上传") }
                },
                dismissButton = { TextButton(onClick = { completeOpen.value = false }) { Text("继续采集") } },
                title = { Text("完成线路") },
                text = { Text("${draft.name}：${draft.distanceMeters.format(1)}m，考试项目 ${draft.projectCount} 个。") },
            )
        }
        if (helpOpen.value) {
            AlertDialog(
                onDismissRequest = { helpOpen.value = false },
                confirmButton = { TextButton(onClick = { helpOpen.value = false }) { Text("知道了") } },
                dismissButton = { TextButton(onClick = { helpOpen.value = false; onOpenRtk() }) { Text("定位设置") } },
                title = { Text("采集说明") },
                text = { Text("开始采集后沿线路行驶；到达项目时在右侧选择项目并标记开始，驶离时标记截止。完成前需确认全部锚点。") },
            )
        }
        // The empty onDismissRequest means an outside tap or back press does not close this
        // dialog, so the user must choose a version.
        if (roadState.conflictServer != null) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = { TextButton(onClick = RoadPlanUseServerConflictFunction(viewModel)) { Text("使用服务器版本") } },
                dismissButton = { TextButton(onClick = viewModel::overwriteServerConflict) { Text("覆盖服务器") } },
                title = { Text("线路版本冲突") },
                text = { Text("服务器上的线路已被修改（版本 ${roadState.conflictServer.version}）。") },
            )
        }
    }
    // Dismissing also clears the start flag, so no collection starts later. Confirming stores the
    // consent, sets the local flag and only then launches the system request.
    if (pendingLocationConsent.value) {
        PermissionConsentDialog(
            consent = AppPermissionConsent.PRECISE_LOCATION,
            onDismiss = {
                pendingLocationConsent.value = false
                startAfterPermission.value = false
            },
        ) {
            pendingLocationConsent.value = false
            context.confirmPermissionConsent(AppPermissionConsent.PRECISE_LOCATION)
            locationConsentConfirmed.value = true
            locationLauncher.launch(preciseLocationPermissions())
        }
    }
    // Follows the same order for Bluetooth, launching the request with the permission list
    // remembered above.
    if (pendingBluetoothConsent.value) {
        PermissionConsentDialog(
            consent = AppPermissionConsent.RTK_BLUETOOTH,
            onDismiss = {
                pendingBluetoothConsent.value = false
                startAfterBluetoothPermission.value = false
            },
        ) {
            pendingBluetoothConsent.value = false
            context.confirmPermissionConsent(AppPermissionConsent.RTK_BLUETOOTH)
            bluetoothConsentConfirmed.value = true
            bluetoothLauncher.launch(bluetoothPermissions)
        }
    }
}

/**
 * Pending anchors one by one: move by a point, delete, or confirm (free anchors with the project
 * they stand for). With none left it leads on to completion.
 */
@Composable
private fun RoadAnchorReviewDialog(
    draft: cn.elrozo.coach.data.road.RoadPlanDraft,
    projects: List<cn.elrozo.coach.data.road.RoadProjectItem>,
    viewModel: RoadPlanViewModel,
    onDismiss: () -> Unit,
    onComplete: () -> Unit,
) {
    // Saveable across recreation. When the saved id is null or its anchor is gone, for example
    // after a delete, the first anchor is used, so selected is null only when no anchors remain.
    var selectedAnchorId by rememberSaveable { mutableStateOf<String?>(null) }
    val selected = draft.anchors.firstOrNull { it.id == selectedAnchorId } ?: draft.anchors.firstOrNull()
    val projectFeatures = draft.features.filter { it.type == RoadFeatureType.EXAM_PROJECT }
    val anchorItem = RoadAnchorItem(draft.anchors, selected, draft, { selectedAnchorId = it }, projectFeatures)
    // The confirm button depends on the selection. With no anchors it completes the route, and an
    // anchor tied to a project gets 确认锚点. A free anchor gets no button and is confirmed by
    // choosing a project in the list.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (selected == null) {
                TextButton(onClick = onComplete) { Text("完成线路") }
            } else if (selected.projectClientId != null) {
                TextButton(onClick = { viewModel.finalizeAnchor(selected.id) }) { Text("确认锚点") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("确认锚点") },
        text = {
            Column {
                if (selected == null) Text("没有待确认的锚点。")
                LazyColumn(Modifier.heightIn(max = 160.dp)) {
                    // Keyed by anchor id, so rows keep their identity when moveAnchor reorders
                    // them.
                    items(draft.anchors.size, key = RoadAnchorItemKey({ _, anchor -> anchor.id }, draft.anchors)) { index ->
                        anchorItem(this, index)
                    }
                    // A free anchor is confirmed by choosing the project it marks.
                    if (selected != null && selected.projectClientId == null) {
                        // Picking a project finalizes the free anchor with that project's
                        // template. If converting the template throws, the pick is ignored.
                        roadTemplateItems(projects) { project ->
                            runCatching { project.toFeatureTemplate() }.onSuccess { viewModel.finalizeAnchor(selected.id, it) }
                        }
                    }
                }
                if (selected != null) {
                    Row {
                        // -1 and 1 move the selected anchor one position earlier or later.
                        TextButton(onClick = { viewModel.moveAnchor(selected.id, -1) }) { Text("前移") }
                        TextButton(onClick = { viewModel.moveAnchor(selected.id, 1) }) { Text("后移") }
                        TextButton(onClick = { viewModel.deleteAnchor(selected.id) }) { Text("删除", color = RoadRed) }
                    }
                }
            }
        },
    )
}

/**
 * Route 38: the query's plan with its name, exam field and start label editable, and delete after a
 * confirm. The plan keeps its own field unless one was picked through this page's 选择考场.
 */
@Composable
fun RoadPlanDetailScreen(
    roadState: RoadPlanUiState,
    pickedField: AddressItem?,
    viewModel: RoadPlanViewModel,
    query: String,
    onBack: () -> Unit,
    onSelectField: (Int) -> Unit,
) {
    val id = remember(query) { roadPlanIdFromQuery(query) }
    // A null id skips the load, and the function reference passes the id alone.
    LaunchedEffect(id) { id?.let(viewModel::loadDetail) }
    // A detail that belongs to another id is not shown.
    val detail = roadState.detail?.takeIf { id == null || it.id == id }
    // Keyed on id and version, so both fields reload from the plan after a save that changes the
    // version. Between versions, edits survive recreation.
    var name by rememberSaveable(detail?.id, detail?.version) { mutableStateOf(detail?.name.orEmpty()) }
    var startLabel by rememberSaveable(detail?.id, detail?.version) { mutableStateOf(detail?.startLabel.orEmpty()) }
    var deleteOpen by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Color(0xFFF3F5F7))) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 返回") }
            Text("线路详情", Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        if (roadState.message.isNotBlank()) {
            Text(roadState.message, color = RoadMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        }
        if (detail == null) {
            Text(if (roadState.loading) "加载中..." else "线路不存在", color = RoadMuted, modifier = Modifier.padding(16.dp))
            return@Column
        }
        // The picked field replaces the plan's field only when its id is numeric. Otherwise the
        // plan keeps its own fieldId.
        val fieldId = pickedField?.id?.toLongOrNull() ?: detail.fieldId
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "科目${detail.subject} · ${detail.status} · ${detail.distanceMeters.format(1)}m · 轨迹点 ${detail.pointCount} · 项目 ${detail.projectCount} · 版本 ${detail.version}",
                color = RoadMuted,
                fontSize = 12.sp,
            )
            OutlinedTextField(name, { name = it }, label = { Text("线路名称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(startLabel, { startLabel = it }, label = { Text("起点名称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the picked field's tag, falling back to its title, or else the plan's
                // numeric field id.
                Text("考场：${pickedField?.let { it.tag.ifBlank { it.title } } ?: detail.fieldId.toString()}", Modifier.weight(1f))
                // The plan's subject is passed to the picker.
                TextButton(onClick = { onSelectField(detail.subject) }) { Text("选择考场") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sends the edited name, the effective field id and the start label. The button is
                // disabled while saving or while the name is blank.
                Button(onClick = { viewModel.edit(detail, name, fieldId, startLabel) }, enabled = !roadState.saving && name.isNotBlank()) {
                    Text("保存")
                }
                TextButton(onClick = { deleteOpen = true }, enabled = !roadState.saving) { Text("删除线路", color = RoadRed) }
            }
        }
        // The delete sends the plan's version along with its id, and the dialog closes before the
        // call.
        if (deleteOpen) {
            AlertDialog(
                onDismissRequest = { deleteOpen = false },
                confirmButton = {
                    TextButton(onClick = {
                        deleteOpen = false
                        viewModel.delete(detail.id, detail.version)
                    }) { Text("确认删除", color = RoadRed) }
                },
                dismissButton = { TextButton(onClick = { deleteOpen = false }) { Text("取消") } },
                title = { Text("删除线路") },
                text = { Text("删除后线路不可恢复。") },
            )
        }
    }
}
