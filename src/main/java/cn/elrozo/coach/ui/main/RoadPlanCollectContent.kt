/*
 * Lays out the landscape road-collection screen as a stack of four parts: a title bar, a feature
 * list beside an info panel, a map canvas next to a project wheel, and a bottom action bar. All of
 * it sits inside the constraints of the enclosing box. It holds no state of its own: every dialog
 * flag, consent flag, zoom and pan value arrives as hoisted MutableState and is written back from
 * the callbacks here. User actions pass through consent and permission gates before they reach the
 * hardware controller or the view model. Pause, start and edit calls carry the controller's
 * current selection snapshot, so the view model sees the active location source.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadFeature
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadProjectItem
import cn.elrozo.coach.data.road.snappedPointIndex
import cn.elrozo.coach.location.AcceptedLocationSample
import cn.elrozo.coach.location.LocationSourcePolicy
import cn.elrozo.coach.location.RoadHardwareController
import cn.elrozo.coach.location.RoadHardwareState

/**
 * Takes the draft and hardware state as read-only inputs for this frame; the MutableState
 * parameters are shared objects, so writes made here are visible to anything else that holds the
 * same state.
 */
@Composable
internal fun BoxWithConstraintsScope.RoadPlanCollectContent(
    draft: RoadPlanDraft,
    hardwareState: RoadHardwareState,
    writable: Boolean,
    onBack: () -> Unit,
    hardwareController: RoadHardwareController,
    context: Context,
    startAfterPermission: MutableState<Boolean>,
    pendingLocationConsent: MutableState<Boolean>,
    bluetoothPermissions: Array<String>,
    startAfterBluetoothPermission: MutableState<Boolean>,
    pendingBluetoothConsent: MutableState<Boolean>,
    running: Boolean,
    viewModel: RoadPlanViewModel,
    reviewOpen: MutableState<Boolean>,
    completeOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    resumableProject: RoadFeature?,
    markProjectPoint: () -> Unit,
    locationConsentConfirmed: MutableState<Boolean>,
    bluetoothConsentConfirmed: MutableState<Boolean>,
    roadState: RoadPlanUiState,
    orderedProjects: List<RoadProjectItem>,
    activeProjectItemId: String?,
    selectedProject: RoadProjectItem?,
    uiState: MainUiState,
    selectedProjectItemId: MutableState<String>,
    sample: AcceptedLocationSample?,
    zoom: MutableFloatState,
    canvasPan: MutableState<Offset>,
    recenterToken: MutableIntState
) {
    // The title, info, main and bottom heights from these metrics are stacked in the single column
    // below, and all of them scale with the box's maxWidth and maxHeight.
    val metrics = roadLandscapeMetrics(maxWidth, maxHeight)
    Column(Modifier.fillMaxSize()) {
        // The lambda is cached per key set; hardwareState is a key, so a rebuilt lambda sees the
        // current locationRunning, while locationConsentConfirmed is read through .value at call
        // time and so is current without being a key.
        val startLocation = remember(
            hardwareController,
            context,
            hardwareState,
            startAfterPermission,
            pendingLocationConsent
        ) {
            {
                // The phone GPS source is selected before the consent check, so the source
                // switches even when the call ends by raising the consent prompt.
                hardwareController.usePhoneGps()
                if (!locationConsentConfirmed.value || !context.hasFineLocationPermission()) {
                    // Clearing startAfterPermission marks this request as consent-only, unlike the
                    // plan action below, which sets the flag true when it raises the same prompt.
                    startAfterPermission.value = false
                    pendingLocationConsent.value = true
                } else if (!hardwareState.locationRunning) {
                    // Location is started only when not already running, so repeated taps after
                    // consent do not issue a second start call.
                    hardwareController.startLocation()
                }
            }
        }
        // Same gate shape for Bluetooth: the consent flag is read at call time, plus every
        // permission in bluetoothPermissions; there is no already-running check, so each tap that
        // passes the gate calls connectSavedRtkAndCors again.
        val startBluetooth = remember(
            bluetoothPermissions,
            context,
            hardwareController,
            startAfterBluetoothPermission,
            pendingBluetoothConsent
        ) {
            {
                if (!bluetoothConsentConfirmed.value || !context.hasPermissions(bluetoothPermissions)) {
                    startAfterBluetoothPermission.value = false
                    pendingBluetoothConsent.value = true
                } else {
                    hardwareController.connectSavedRtkAndCors()
                }
            }
        }
        // onReview picks one of three outcomes: with at least one anchor it pauses if running and
        // opens review; with no anchors but an active project it only shows a toast; with neither
        // it opens the completion dialog. Example: zero anchors and an activeProjectId gives the
        // toast and no dialog.
        RoadCollectTitle(
            draft = draft,
            policy = hardwareState.selection.policy,
            sourceText = roadCollectionSourceStatus(hardwareState),
            writable = writable,
            modifier = Modifier.height(metrics.titleHeight.dp),
            onBack = onBack,
            onStartLocation = startLocation,
            onStartBluetooth = startBluetooth,
            onReview = {
                if (draft.anchors.isNotEmpty()) {
                    // The pause call carries a notice text and the source snapshot taken at this
                    // moment, and is sent only while running.
                    if (running) {
                        viewModel.pause(
                            hardwareController.currentSelectionSnapshot(),
                            "已暂停，请先确认锚点"
                        )
                    }
                    reviewOpen.value = true
                } else if (draft.activeProjectId != null) {
                    Toast.makeText(
                        context,
                        "请先标记截止，或选择“暂缺截止”",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    completeOpen.value = true
                }
            },
            onHelp = { helpOpen.value = true }
        )
        // The row is as tall as info plus main, so the feature list on the left spans both, while
        // the right column splits the same height into the info panel and the canvas row.
        Row(Modifier.fillMaxWidth().height((metrics.infoHeight + metrics.mainHeight).dp)) {
            RoadFeatureList(
                draft = draft,
                modifier = Modifier.width(metrics.featureListWidth.dp).fillMaxHeight()
            )
            Column(Modifier.weight(1f).fillMaxHeight()) {
                RoadCollectionInfo(
                    draft = draft,
                    state = hardwareState,
                    noticeText = roadState.message,
                    modifier = Modifier.height(metrics.infoHeight.dp),
                    onPlanAction = {
                        if (running) {
                            // When running, the plan action pauses; otherwise the selection policy
                            // decides which gate applies: phone-GPS-only needs location consent
                            // and fine location permission, and every other policy needs Bluetooth
                            // consent and permissions.
                            viewModel.pause(hardwareController.currentSelectionSnapshot())
                        } else if (
                            hardwareState.selection.policy == LocationSourcePolicy.PHONE_GPS_ONLY &&
                            (!locationConsentConfirmed.value || !context.hasFineLocationPermission())
                        ) {
                            // Setting startAfterPermission true together with the prompt flag
                            // records that this request came from the plan action; the view model
                            // is not started on this tap.
                            startAfterPermission.value = true
                            pendingLocationConsent.value = true
                        } else if (
                            hardwareState.selection.policy != LocationSourcePolicy.PHONE_GPS_ONLY &&
                            (!bluetoothConsentConfirmed.value ||
                                !context.hasPermissions(bluetoothPermissions))
                        ) {
                            startAfterBluetoothPermission.value = true
                            pendingBluetoothConsent.value = true
                        } else {
                            // Only after the relevant gate passes does it start phone location,
                            // when not yet running, and then start the view model with the current
                            // snapshot; for non-phone policies no hardware start is made here.
                            if (
                                hardwareState.selection.policy == LocationSourcePolicy.PHONE_GPS_ONLY &&
                                !hardwareState.locationRunning
                            ) {
                                hardwareController.startLocation()
                            }
                            viewModel.start(hardwareController.currentSelectionSnapshot())
                        }
                    }
                )
                // The canvas takes all the width left after the fixed 124 dp project wheel.
                Row(Modifier.fillMaxWidth().height(metrics.mainHeight.dp)) {
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        // Anchors whose snappedPointIndex is null are dropped from the map, and if
                        // two anchors share an id, toMap keeps the later one. Gestures report
                        // through onTransform, which stores zoom and pan as given, without the
                        // clamping the buttons apply.
                        RoadFeatureCanvas(
                            draftId = draft.id,
                            features = draft.features,
                            anchors = draft.anchors,
                            // Anchor id to the main-track point index it snaps to
                            anchorPointIndexes = draft.anchors.mapNotNull { anchor ->
                                draft.snappedPointIndex(anchor)?.let { anchor.id to it }
                            }.toMap(),
                            originLatitude = draft.displayOriginLatitude,
                            originLongitude = draft.displayOriginLongitude,
                            sample = sample,
                            mainTrackClientId = draft.mainTrack?.clientId,
                            selectedPointIndex = draft.selectedPointIndex,
                            editing = draft.intent == RoadCollectionIntent.EDITING,
                            zoom = zoom.floatValue,
                            canvasPan = canvasPan.value,
                            recenterToken = recenterToken.intValue,
                            onTransform = { nextZoom, nextPan ->
                                zoom.floatValue = nextZoom
                                canvasPan.value = nextPan
                            },
                            onRecenter = {
                                zoom.floatValue = 1f
                                canvasPan.value = Offset.Zero
                                recenterToken.intValue += 1
                            },
                            onSelectPoint = viewModel::selectPoint,
                            modifier = Modifier.fillMaxSize()
                        )
                        Row(
                            Modifier
                                .align(Alignment.TopEnd)
                                .padding(4.dp)
                                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                        ) {
                            // Recenter resets zoom to 1 and pan to zero, then bumps recenterToken
                            // so the canvas receives a changed value even when zoom and pan
                            // already equal their defaults.
                            CanvasControl("◎") {
                                zoom.floatValue = 1f
                                canvasPan.value = Offset.Zero
                                recenterToken.intValue += 1
                            }
                            CanvasControl("＋") {
                                // Each tap multiplies by 1.25 up to 8: from 6.4 the next tap gives
                                // 8, and further taps stay at 8.
                                zoom.floatValue = (zoom.floatValue * 1.25f).coerceAtMost(8f)
                            }
                            CanvasControl("－") {
                                // Each tap divides by 1.25 down to 0.5: 0.6 becomes 0.48 and is
                                // raised to 0.5.
                                zoom.floatValue = (zoom.floatValue / 1.25f).coerceAtLeast(0.5f)
                            }
                        }
                        // A draft with no main track shows 0 points; the second count covers all
                        // anchors in the draft.
                        Text(
                            "主轨迹 ${draft.mainTrack?.points?.size ?: 0} 点 · 待确认 ${draft.anchors.size}",
                            color = Color.White,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(6.dp)
                                .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 3.dp)
                        )
                        // The zoom percent truncates: a zoom of 1.5625 after two plus taps from 1
                        // shows 156%.
                        Text(
                            "补偿 ${(draft.reactionDelayMillis / 1000.0).format(2)}s · ${(zoom.floatValue * 100).toInt()}%",
                            color = Color.White,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(6.dp)
                                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                    // The highlighted item prefers the active project item id over the user's own
                    // pick. Marking needs writable, running, and either an active or a selected
                    // project; ending needs writable and an active project.
                    RoadProjectWheel(
                        projects = orderedProjects,
                        features = draft.features,
                        anchors = draft.anchors,
                        selectedProjectItemId = (activeProjectItemId ?: selectedProjectItemId.value),
                        hasActiveProject = draft.activeProjectId != null,
                        workflowEnabled = draft.activeProjectId != null ||
                            resumableProject != null,
                        markEnabled = writable && running && (
                            draft.activeProjectId != null ||
                                selectedProject != null
                            ),
                        endEnabled = writable && draft.activeProjectId != null,
                        message = if (uiState.roadProjectsLoading) "加载项目…"
                        else uiState.roadMessage,
                        onSelect = { selectedProjectItemId.value = it },
                        onMark = markProjectPoint,
                        onMissingEnd = viewModel::deferActiveProject,
                        modifier = Modifier.width(124.dp).fillMaxHeight()
                    )
                }
            }
        }
        // onEdit replaces the selected point only when already editing with a point selected; in
        // every other case it begins editing.
        RoadBottomActions(
            draft = draft,
            writable = writable,
            modifier = Modifier.height(metrics.bottomHeight.dp),
            onEdit = {
                if (draft.intent == RoadCollectionIntent.EDITING && draft.selectedPointIndex != null) {
                    // A function reference is passed instead of a snapshot, so the view model
                    // reads the current source itself when it calls it.
                    viewModel.replaceSelectedPoint(hardwareController::currentSelectionSnapshot)
                } else {
                    viewModel.beginEditing()
                }
            },
            onRemoveLast = {
                if (draft.mainTrack?.points.isNullOrEmpty()) {
                    // A null and an empty main track both show the toast and skip removeLastPoint.
                    Toast.makeText(context, "主轨迹没有可删除的点", Toast.LENGTH_SHORT).show()
                } else {
                    viewModel.removeLastPoint()
                }
            },
            startLabel = if (draft.activeProjectId != null || resumableProject != null) {
                "标记截止"
            } else {
                "标记开始/播报"
            },
            onStartProject = markProjectPoint,
            onComplete = {
                if (running) {
                    // Unlike onReview, completion opens review even with no anchors or with an
                    // active project, pausing first only when running.
                    viewModel.pause(
                        hardwareController.currentSelectionSnapshot(),
                        "已暂停，进入回放确认"
                    )
                }
                reviewOpen.value = true
            },
            onExitCollecting = { viewModel.cancelEditing() }
        )
    }
}
