/*
 * Sends a route 1001 query either to the phone-GPS route editor or to the KM3 collection page. For
 * a KM3 collection, the page does three things while it is composed: it sends the controller's
 * selections to the view model, it keeps collection sampling on, and it keeps phone GPS running
 * once location consent and permission are given. A start can wait on consent dialogs and runtime
 * permission requests. startAfterPermission marks a waiting start, pendingPermissionConsent drives
 * the consent dialog, the permission launcher either resumes the start or records a denial, and
 * continueStart connects RTK when needed and then calls viewModel.start. The dialogs for marker
 * deletion, help, consent and denial are driven by their own state holders.
 */
package cn.elrozo.coach.ui.main

import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.Km3SourceMode
import cn.elrozo.coach.data.road.Km3TrackRef
import cn.elrozo.coach.data.road.matches
import cn.elrozo.coach.location.RoadHardwareController
import cn.elrozo.coach.location.RoadHardwareState

/** A body heading older than this is not shown, as on the RTK status page. */
private const val KM3_HEADING_FRESHNESS_NANOS = 3_000_000_000L

/**
 * Route 1001. The query names either a KM3 v3 collection (`collection_id=`) or a phone-GPS route
 * (`phone_gps_route_uuid=`); the first is collected here, the second in the phone-GPS editor.
 */
@Composable
fun Km3CollectionScreen(
    state: Km3CollectionUiState,
    viewModel: Km3CollectionViewModel,
    phoneGpsState: PhoneGpsCollectionUiState,
    phoneGpsViewModel: PhoneGpsCollectionViewModel?,
    hardwareState: RoadHardwareState,
    hardwareController: RoadHardwareController,
    query: String,
    onBack: () -> Unit,
    onOpenEditor: (String) -> Unit,
) {
    // The query is parsed again only when the query string changes. A key that is missing reads as
    // an empty string through orEmpty below.
    val arguments = remember(query) { parseRouteQuery(query) }
    val phoneGpsRouteUuid = arguments["phone_gps_route_uuid"].orEmpty()
    // A non-blank phone_gps_route_uuid wins over collection_id, so a query that carries both opens
    // the phone-GPS editor.
    if (phoneGpsRouteUuid.isNotBlank()) {
        // A phone-GPS route is edited in its own editor, which needs its view model.
        if (phoneGpsViewModel != null) {
            PhoneGpsRouteEditor(phoneGpsRouteUuid, phoneGpsState, phoneGpsViewModel, hardwareState, hardwareController, onBack)
        }
        // Returning here keeps the KM3 content from composing for a phone-GPS route, and with it
        // the selection binding and collection sampling. This holds even when no phone-GPS view
        // model is given and nothing is drawn.
        return
    }
    // A blank collection_id is passed on as an empty string, and the effect in the content then
    // issues no open.
    Km3CollectionContent(
        state,
        viewModel,
        hardwareState,
        hardwareController,
        arguments["collection_id"].orEmpty(),
        onBack,
        onOpenEditor,
    )
}

/**
 * Holds the page's UI-only state: the selected track point, the selected marker, a locate counter,
 * the marker awaiting a delete confirmation, and the consent and permission flow. Values kept with
 * rememberSaveable survive recreation; the selections and the location grant do not.
 */
@Composable
private fun Km3CollectionContent(
    state: Km3CollectionUiState,
    viewModel: Km3CollectionViewModel,
    hardwareState: RoadHardwareState,
    hardwareController: RoadHardwareController,
    collectionId: String,
    onBack: () -> Unit,
    onOpenEditor: (String) -> Unit,
) {
    val context = LocalContext.current
    // The Bluetooth permission list is built once and reused both for the checks and for the
    // request launch.
    val bluetoothPermissions = remember { rtkBluetoothPermissions() }
    val selectedRef = remember { mutableStateOf<Km3TrackRef?>(null) }
    val selectedMarkerId = remember { mutableStateOf<String?>(null) }
    // locateRequest is a counter. Each increment asks the canvas to refocus, because the canvas
    // keys its focus on this number and not on the selection itself.
    val locateRequest = remember { mutableIntStateOf(0) }
    // Holds the (sessionId, markerId) pair whose delete dialog is open; null means no dialog is
    // shown.
    val deleteMarker = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showHelp = rememberSaveable { mutableStateOf(false) }
    // The consent flags start from what the context has stored and are then set in the consent
    // dialog, so the stored value is not read again on recreation.
    val locationConsentConfirmed = rememberSaveable {
        mutableStateOf(context.hasConfirmedPermissionConsent(AppPermissionConsent.PRECISE_LOCATION))
    }
    val bluetoothConsentConfirmed = rememberSaveable {
        mutableStateOf(context.hasConfirmedPermissionConsent(AppPermissionConsent.RTK_BLUETOOTH))
    }
    // startAfterPermission is true while a start waits on consent or permissions.
    // pendingPermissionConsent names the consent whose dialog is open. deniedPermissionConsent
    // names the consent whose request was refused, which shows the denial dialog.
    val startAfterPermission = rememberSaveable { mutableStateOf(false) }
    val pendingPermissionConsent = rememberSaveable { mutableStateOf<AppPermissionConsent?>(null) }
    val deniedPermissionConsent = rememberSaveable { mutableStateOf<AppPermissionConsent?>(null) }
    // This value is not saveable. It is read again by PermissionResumeEffect and by the permission
    // launcher's result callback.
    val locationGranted = remember { mutableStateOf(context.hasFineLocationPermission()) }

    // A route opened from the list is loaded unless it is already the open group.
    LaunchedEffect(collectionId) {
        // The check uses state.group as it is when the effect launches. If the group already holds
        // that id, including as a supplementary session, no open is issued.
        if (collectionId.isNotBlank() && state.group.none { it.collectionId == collectionId }) viewModel.open(collectionId)
    }
    // Every selection the controller dispatches goes to the view model while this screen is shown;
    // the receiver samples at 5 Hz meanwhile.
    DisposableEffect(hardwareController, viewModel) {
        // The view model is passed as the key that unbind names again on dispose.
        hardwareController.bindCollectionSelectionSink(viewModel, viewModel::onSelection)
        hardwareController.setCollectionSamplingEnabled(true)
        onDispose {
            // A real exit pauses a running session and saves it; a configuration change keeps it
            // running.
            if (context.findActivity()?.isChangingConfigurations != true) viewModel.onBackground()
            hardwareController.unbindCollectionSelectionSink(viewModel)
            hardwareController.setCollectionSamplingEnabled(false)
        }
    }
    // Refreshing the grant changes a key of the effect below, which then tries to start location
    // again.
    PermissionResumeEffect { locationGranted.value = context.hasFineLocationPermission() }
    // Phone GPS runs while the screen is shown once location consent and permission are given;
    // a start checks again, as the permission may have been given while the screen was shown.
    LaunchedEffect(locationConsentConfirmed.value, locationGranted.value, state.active?.phase) {
        // The permission is read fresh from the context instead of from locationGranted. The
        // controller's current locationRunning flag prevents a second start. The phase key reruns
        // the check whenever the session changes phase.
        if (locationConsentConfirmed.value && context.hasFineLocationPermission() &&
            !hardwareController.state.value.locationRunning
        ) {
            hardwareController.startLocation()
        }
    }

    val active = state.active
    val root = state.root
    // The start that waited for a permission goes on once every consent its source needs is given.
    val continueStart: () -> Unit = continueStart@{
        // Does nothing unless a start is waiting, so a permission result that arrives after the
        // start was abandoned cannot start a session.
        if (!startAfterPermission.value || active == null) return@continueStart
        if (active.sourceMode == Km3SourceMode.RTK &&
            (!bluetoothConsentConfirmed.value || !context.hasPermissions(bluetoothPermissions))
        ) {
            pendingPermissionConsent.value = AppPermissionConsent.RTK_BLUETOOTH
            return@continueStart
        }
        // The flag is cleared before starting, so a later permission result cannot start the
        // session a second time.
        startAfterPermission.value = false
        // For RTK sessions, connectSavedRtkAndCors is called before the view model starts.
        if (active.sourceMode == Km3SourceMode.RTK) hardwareController.connectSavedRtkAndCors()
        viewModel.start()
    }
    // The result map is ignored and grants are read again from the context. The consent that
    // launched the request decides which check applies: the Bluetooth permissions for
    // RTK_BLUETOOTH, and fine location for anything else, including a null consent.
    val requestPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        locationGranted.value = context.hasFineLocationPermission()
        val consent = pendingPermissionConsent.value
        // The consent is cleared before the check, so the consent dialog closes whatever the
        // outcome.
        pendingPermissionConsent.value = null
        val granted = when (consent) {
            AppPermissionConsent.RTK_BLUETOOTH -> context.hasPermissions(bluetoothPermissions)
            else -> locationGranted.value
        }
        if (granted) {
            continueStart()
        } else {
            startAfterPermission.value = false
            // A refusal abandons the waiting start and opens the denial dialog for that consent;
            // the user must press start again.
            deniedPermissionConsent.value = consent
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Km3PageColor)) {
        // If either the active session or the root session is missing, the page shows the view
        // model's message, or a loading text when the message is blank, plus a back link.
        if (active == null || root == null) {
            Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.message.ifBlank { "正在加载科三采集" }, color = Km3Muted, fontSize = 13.sp)
                Text("返回", color = Km3Muted, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onBack).padding(12.dp))
            }
        } else {
            // The heading is the receiver's body heading while it is fresh, otherwise the course
            // over ground of the accepted sample.
            val acceptedSample = hardwareState.selection.currentSample?.takeIf { it.matches(active.sourceMode) }
            // A heading needs a value, a positive timestamp and an age of at most 3 s. Example: a
            // heading stamped 3.5 s ago is dropped and the sample's bearing is used instead; if
            // that is also missing, no heading is shown.
            val bodyHeading = hardwareState.rtkLinkState.headingStatus?.takeIf {
                it.headingDegrees != null &&
                    it.elapsedRealtimeNanos > 0 &&
                    SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos <= KM3_HEADING_FRESHNESS_NANOS
            }?.headingDegrees
            val vehicleHeading = bodyHeading?.let { Km3VehicleHeading(it, Km3VehicleHeadingSource.RTK_BODY) }
                ?: acceptedSample?.bearingDegrees?.let { Km3VehicleHeading(it, Km3VehicleHeadingSource.COURSE_OVER_GROUND) }
            // Km3CollectionScreenBoxContent returns content that is invoked with this
            // BoxWithConstraints scope. Its onOpenEditor always opens the root collection, not the
            // active session.
            Km3CollectionScreenBoxContent(
                active = active,
                hardwareState = hardwareState,
                viewModel = viewModel,
                onBack = onBack,
                state = state,
                selectedRef = selectedRef,
                selectedMarkerId = selectedMarkerId,
                locateRequest = locateRequest,
                onOpenEditor = { onOpenEditor(root.collectionId) },
                deleteMarker = deleteMarker,
                root = root,
                acceptedSample = acceptedSample,
                vehicleHeading = vehicleHeading,
                hardwareController = hardwareController,
                context = context,
                bluetoothPermissions = bluetoothPermissions,
                showHelp = showHelp,
                locationConsentConfirmed = locationConsentConfirmed,
                startAfterPermission = startAfterPermission,
                pendingPermissionConsent = pendingPermissionConsent,
                bluetoothConsentConfirmed = bluetoothConsentConfirmed,
            )(this)
        }
    }

    // Dismissing the dialog abandons the waiting start. Confirming it stores the consent and sets
    // the matching flag. The start then continues at once if the permissions are already held;
    // otherwise the request is launched and its result callback finishes the flow.
    pendingPermissionConsent.value?.let { consent ->
        PermissionConsentDialog(
            consent = consent,
            onDismiss = {
                pendingPermissionConsent.value = null
                startAfterPermission.value = false
            },
            onConfirm = {
                context.confirmPermissionConsent(consent)
                if (consent == AppPermissionConsent.RTK_BLUETOOTH) bluetoothConsentConfirmed.value = true else locationConsentConfirmed.value = true
                val permissions = if (consent == AppPermissionConsent.RTK_BLUETOOTH) bluetoothPermissions else preciseLocationPermissions()
                if (context.hasPermissions(permissions)) {
                    // This must be cleared before continueStart, which may set it again for the
                    // Bluetooth step of an RTK start.
                    pendingPermissionConsent.value = null
                    continueStart()
                } else {
                    // pendingPermissionConsent stays set while the request runs, so the launcher
                    // callback knows which permissions to check.
                    requestPermissions.launch(permissions)
                }
            },
        )
    }
    deniedPermissionConsent.value?.let { consent ->
        PermissionDeniedDialog(consent) { deniedPermissionConsent.value = null }
    }
    // The selection is cleared when it points at the marker being deleted, so no selection is left
    // naming a removed marker.
    deleteMarker.value?.let { (sessionId, markerId) ->
        AlertDialog(
            onDismissRequest = { deleteMarker.value = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteMarker.value = null
                    if (selectedMarkerId.value == markerId) selectedMarkerId.value = null
                    viewModel.deleteMarker(sessionId, markerId)
                }) { Text("删除", color = Km3Red) }
            },
            dismissButton = { TextButton(onClick = { deleteMarker.value = null }) { Text("取消") } },
            title = { Text("删除点位") },
            text = { Text("点位及引用它的项目锚点会一起删除。") },
        )
    }
    // The help text is static. Dismissing it only clears the saveable flag, so the dialog reopens
    // after recreation if it was showing.
    if (showHelp.value) {
        AlertDialog(
            onDismissRequest = { showHelp.value = false },
            confirmButton = { TextButton(onClick = { showHelp.value = false }) { Text("知道了") } },
            title = { Text("科三 v3 采集") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("开始后，合格定位逐点写入轨迹；暂停或继续会开始新的分段。")
                    Text("经过项目或路口位置时按“打点”，点位按反应延时绑定到轨迹点。")
                    Text("车道数和宽度只能在开始前或暂停后修改。结束后进入定型编辑，冻结快照并导出 JSON。")
                }
            },
        )
    }
}
