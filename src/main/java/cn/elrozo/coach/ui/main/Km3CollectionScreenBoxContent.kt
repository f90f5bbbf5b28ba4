/*
 * Lays out the collection screen inside a constrained box: a top bar, a marker rail on the left,
 * and a bordered card. The card holds the track canvas, with lane controls, capture controls, a
 * status bar and an optional message drawn over it. Sizes come from the box's constraints through
 * one clamped scale factor. Selection, locate and dialog state live in MutableState holders passed
 * in by the caller, so the rail, the canvas and the caller all read and write the same values.
 * Every user action is routed to the view model or hardware controller, except where a missing
 * consent or permission turns a start press into a pending request.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.Km3CollectionEnvelope
import cn.elrozo.coach.data.road.Km3CollectionPhase
import cn.elrozo.coach.data.road.Km3SourceMode
import cn.elrozo.coach.data.road.Km3TrackRef
import cn.elrozo.coach.location.AcceptedLocationSample
import cn.elrozo.coach.location.RoadHardwareController
import cn.elrozo.coach.location.RoadHardwareState

/**
 * Holds all inputs for one render, including the caller's mutable state holders; writes made in
 * the callbacks below go back through those holders rather than local state.
 */
internal class Km3CollectionScreenBoxContent(
    private val active: Km3CollectionEnvelope,
    private val hardwareState: RoadHardwareState,
    private val viewModel: Km3CollectionViewModel,
    private val onBack: () -> Unit,
    private val state: Km3CollectionUiState,
    private val selectedRef: MutableState<Km3TrackRef?>,
    private val selectedMarkerId: MutableState<String?>,
    private val locateRequest: MutableIntState,
    private val onOpenEditor: (String) -> Unit,
    private val deleteMarker: MutableState<Pair<String, String>?>,
    private val root: Km3CollectionEnvelope,
    private val acceptedSample: AcceptedLocationSample?,
    private val vehicleHeading: Km3VehicleHeading?,
    private val hardwareController: RoadHardwareController,
    private val context: Context,
    private val bluetoothPermissions: Array<String>,
    private val showHelp: MutableState<Boolean>,
    private val locationConsentConfirmed: MutableState<Boolean>,
    private val startAfterPermission: MutableState<Boolean>,
    private val pendingPermissionConsent: MutableState<AppPermissionConsent?>,
    private val bluetoothConsentConfirmed: MutableState<Boolean>
) {
    /**
     * Takes the BoxWithConstraints scope so that every size below can be computed from the space
     * actually available.
     */
    @Composable
    operator fun invoke(
        scope: BoxWithConstraintsScope
    ) {
        // Height relative to 320dp, clamped: 320dp gives 1.0, 260dp gives 0.8125 raised to 0.90,
        // and 480dp gives 1.5 capped at 1.23.
        val scale = (scope.maxHeight.value / 320f).coerceIn(0.90f, 1.23f)
        // The rail takes 17% of the width, kept between 96 and 150dp: 800dp wide gives 136dp,
        // while 500dp gives 85dp, raised to 96dp.
        val railWidth = (scope.maxWidth.value * 0.17f).coerceIn(96f, 150f).dp
        // Paddings and the corner radius grow with scale; at scale 1.23 the outer padding is
        // 6.15dp.
        val outerPadding = (5f * scale).dp
        val topInset = (8f * scale).dp
        val cardRadius = (7f * scale).dp
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The view model's onBackground is called before the caller's onBack, so it is
            // notified while this screen is still the one shown.
            Km3TopBar(active = active, hardware = hardwareState, scale = scale) {
                viewModel.onBackground()
                onBack()
            }
            // weight(1f) gives the row all the height left under the top bar.
            Row(modifier = Modifier.weight(1f).fillMaxWidth().padding(start = outerPadding, end = outerPadding, bottom = outerPadding), horizontalArrangement = Arrangement.spacedBy(outerPadding), verticalAlignment = Alignment.Top) {
                // Switching session clears both selections, because they point into the previous
                // session. Locate sets the marker and track and bumps locateRequest, so the canvas
                // sees a new value even when the same marker is located twice. The editor stays
                // closed while the phase is CONFIGURING or RUNNING.
                Km3MarkerRail(
                    state = state,
                    selectedMarkerId = selectedMarkerId.value,
                    onSelectSession = {
                        selectedRef.value = null
                        selectedMarkerId.value = null
                        viewModel.selectSession(it)
                    },
                    onLocate = {
                        selectedMarkerId.value = it.markerId
                        selectedRef.value = it.trackRef
                        locateRequest.intValue += 1
                    },
                    onDelete = { collectionId, markerId -> deleteMarker.value = collectionId to markerId },
                    onOpenEditor = { onOpenEditor(active.collectionId) },
                    canOpenEditor = active.phase != Km3CollectionPhase.CONFIGURING && active.phase != Km3CollectionPhase.RUNNING,
                    scale = scale,
                    modifier = Modifier.width(railWidth).fillMaxHeight()
                )
                // Clipping to the rounded shape before adding the border and background keeps the
                // canvas drawing inside the card's corners.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(cardRadius))
                        .border(1.dp, Km3BorderColor.copy(alpha = 0.72f), RoundedCornerShape(cardRadius))
                        .background(Km3PanelColor),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Tapping a track selects it and then searches the markers of all groups for
                    // the first one on that track. If no marker matches, the marker selection
                    // becomes null. Anchoring is allowed only while RUNNING and while no marker
                    // command is in progress. The press reads both the monotonic elapsed-realtime
                    // clock and the wall clock at the moment of the tap.
                    Km3TrackCanvas(
                        groups = state.group,
                        active = active,
                        root = root,
                        acceptedSample = acceptedSample,
                        vehicleHeadingDegrees = vehicleHeading?.degrees,
                        selectedTrackRef = selectedRef.value,
                        locateRequest = locateRequest.intValue,
                        onSelectTrack = { trackRef ->
                            selectedRef.value = trackRef
                            selectedMarkerId.value = state.group
                                .asSequence()
                                .flatMap { it.markers.asSequence() }
                                .firstOrNull { it.trackRef == trackRef }
                                ?.markerId
                            if (trackRef.collectionId != active.collectionId) {
                                // A track from another collection also switches the view model to
                                // that session, keeping the rail in step with the canvas.
                                viewModel.selectSession(trackRef.collectionId)
                            }
                        },
                        canAnchorMarker = active.phase == Km3CollectionPhase.RUNNING && !state.markerCommandRunning,
                        modifier = Modifier.fillMaxSize(),
                        onAnchorMarker = {
                            hardwareController.traceAnchorAttempt()
                            viewModel.markFieldPoint(
                                selection = hardwareController.currentSelectionSnapshot(),
                                pressElapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(),
                                pressTimeMs = System.currentTimeMillis()
                            )
                        }
                    )
                    // Each lane change reads the pending config if there is one, otherwise the
                    // active config, and passes its other values through unchanged. With a pending
                    // width of 3.5 and lane index 1, changing the count to 3 sends (3, 3.5, 1).
                    Km3LaneControls(
                        active = active,
                        scale = scale,
                        onLaneCountChange = { count ->
                            val current = active.pendingRoadConfig ?: active.activeRoadConfig
                            viewModel.updateRoadConfig(count, current.laneWidthMeters, current.currentLaneIndex)
                        },
                        onLaneWidthChange = { width ->
                            val current = active.pendingRoadConfig ?: active.activeRoadConfig
                            viewModel.updateRoadConfig(current.laneCount, width, current.currentLaneIndex)
                        },
                        modifier = Modifier.align(Alignment.TopStart).padding(start = (9f * scale).dp, top = topInset)
                    )
                    // The consent checks run in a fixed order: location first, and Bluetooth only
                    // for RTK.
                    Km3CaptureControls(
                        active = active,
                        scale = scale,
                        // Location consent is required first; RTK sources also need Bluetooth consent.
                        onStart = {
                            if (!locationConsentConfirmed.value || !context.hasFineLocationPermission()) {
                                // Location consent or permission is missing, so the start is
                                // recorded as requested and the location consent is queued;
                                // viewModel.start is not called on this path.
                                startAfterPermission.value = true
                                pendingPermissionConsent.value = AppPermissionConsent.PRECISE_LOCATION
                            } else if (active.sourceMode == Km3SourceMode.RTK &&
                                (!bluetoothConsentConfirmed.value || !context.hasPermissions(bluetoothPermissions))
                            ) {
                                // This is reached only when location is already settled, so an RTK
                                // start missing both consents asks for location first.
                                startAfterPermission.value = true
                                pendingPermissionConsent.value = AppPermissionConsent.RTK_BLUETOOTH
                            } else {
                                // For RTK, the saved RTK and CORS connections are opened before
                                // capture starts.
                                if (active.sourceMode == Km3SourceMode.RTK) hardwareController.connectSavedRtkAndCors()
                                viewModel.start()
                            }
                        },
                        onPause = { viewModel.pause() },
                        onStop = { viewModel.endRoute() },
                        modifier = Modifier.align(Alignment.TopEnd).padding(top = topInset, end = (10f * scale).dp)
                    )
                    // The help button only raises the caller's showHelp flag.
                    Km3StatusBar(
                        active = active,
                        hardware = hardwareState,
                        vehicleHeading = vehicleHeading,
                        scale = scale,
                        onHelp = { showHelp.value = true },
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = (10f * scale).dp)
                    )
                    // The message sits 76dp times scale above the bottom edge. It is shown on one
                    // line with an ellipsis, red when saving failed and muted otherwise.
                    if (shouldShowKm3CanvasMessage(state)) {
                        Text(
                            text = state.message,
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(start = 8.dp, bottom = (76f * scale).dp)
                                .background(Km3PageColor.copy(alpha = 0.72f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                            color = if (state.saveState == Km3SaveState.FAILED) Km3Red else Km3Muted,
                            fontSize = 8.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                    }
                }
            }
        }
    }
}
