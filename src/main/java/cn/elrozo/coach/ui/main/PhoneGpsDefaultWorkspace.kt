/*
 * Builds the editor's main workspace. The project catalog is merged with names loaded from the
 * server into tiles, and the route's steps feed a scrollable rail on the left. Every tile, tip and
 * action only calls back to the caller, which owns the selection and the route; the only state
 * kept here is the rail's drag state. That drag state is handed to the per-row content through
 * PhoneGpsRailItemContent, and edge scrolling runs in an effect that loops while a scroll
 * direction is set. Sizes are multiplied by compactScale so the whole layout shrinks together.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsRouteStep
import cn.elrozo.coach.data.road.phoneGpsRouteProjectCatalog
import cn.elrozo.coach.location.RoadHardwareState
import kotlinx.coroutines.delay

/**
 * The project a tap on a tile leaves selected: the tapped one when it is in the phone-GPS
 * project matrix, otherwise none.
 */
internal fun nextPhoneGpsProjectSelection(projectId: Int): Int? =
    projectId.takeIf { id -> phoneGpsRouteProjectCatalog.any { it.itemId == id } }

/** The project tiles of the editor, labelled with the server's names where they are loaded. */
internal fun phoneGpsProjectOptions(state: PhoneGpsCollectionUiState): List<PhoneGpsProjectOption> =
    phoneGpsRouteProjectCatalog.map { spec ->
        val item = state.projectItems.firstOrNull { it.id == spec.itemId.toString() }
        // Tile order follows the catalog, and server items missing from the catalog are ignored. A
        // server item matches when its id string equals the catalog itemId, and a missing or blank
        // name falls back to the catalog's own, so itemId 3 with a server item "3" named "" keeps
        // spec.name.
        PhoneGpsProjectOption(
            spec = spec,
            displayName = item?.name?.takeIf { it.isNotBlank() } ?: spec.name,
            functionName = item?.functionName?.takeIf { it.isNotBlank() } ?: spec.functionName,
        )
    }

/**
 * The editing workspace: the step rail on the left, and on the right the project tiles, the road
 * tips, and the route actions.
 */
@Composable
internal fun PhoneGpsDefaultWorkspace(
    route: PhoneGpsEditableRoute,
    state: PhoneGpsCollectionUiState,
    hardwareState: RoadHardwareState,
    projectOptions: List<PhoneGpsProjectOption>,
    selectedProjectId: Int?,
    compactScale: Float,
    onSelectProject: (Int) -> Unit,
    onCaptureStandardVoice: (String, String?) -> Unit,
    onDeleteItem: (PhoneGpsRouteStep) -> Unit,
    onStartRecording: () -> Unit,
    onOpenCustomVoice: () -> Unit,
    onShowTrack: () -> Unit,
    onHelp: () -> Unit,
    canCancelContinuation: Boolean,
    hasViewableTrack: Boolean,
    onContinuationOrCancel: () -> Unit,
    onSave: () -> Unit,
    onEditItem: (String) -> Unit,
    onMoveItem: (String, String?) -> Unit,
) {
    // The rail takes 36% of the width and the tile column the rest. Paddings and gaps scale with
    // compactScale, so 6dp at scale 1.0 becomes 4.8dp at 0.8.
    Row(Modifier.fillMaxSize().background(Color(0xFF151B21)).padding((6f * compactScale).dp)) {
        PhoneGpsRouteRail(route, state, compactScale, onEditItem, onDeleteItem, onMoveItem, Modifier.weight(0.36f).fillMaxHeight())
        Column(
            Modifier.weight(0.64f).fillMaxHeight().padding(start = (8f * compactScale).dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy((6f * compactScale).dp),
        ) {
            projectOptions.chunked(5).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy((6f * compactScale).dp)) {
                    row.forEach { option ->
                        val selected = option.spec.itemId == selectedProjectId
                        PhoneGpsChip(
                            option.displayName,
                            selected,
                            compactScale,
                            Modifier.weight(1f),
                        ) { onSelectProject(option.spec.itemId) }
                    }
                    // Blank weighted fillers pad a short last row to five slots so its tiles keep
                    // the width of full rows. Seven options give rows of 5 and 2, and the second
                    // row gets 3 fillers.
                    repeat(5 - row.size) { Text("", Modifier.weight(1f)) }
                }
            }
            // Only enabled road tips with text can be captured, as in the inline edit.
            val standardVoices = route.voiceTemplates.filter {
                // The type string must match exactly, so other template types never become tiles.
                it.templateType == "standalone_voice" && it.enabled && !it.text.isNullOrBlank()
            }
            // Road tips are laid out three per row and padded the same way.
            standardVoices.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy((6f * compactScale).dp)) {
                    // A tip tile passes its template key and null to onCaptureStandardVoice, and
                    // it is never drawn as selected.
                    row.forEach { template ->
                        PhoneGpsChip(template.text.orEmpty(), false, compactScale, Modifier.weight(1f)) {
                            onCaptureStandardVoice(template.templateKey, null)
                        }
                    }
                    repeat(3 - row.size) { Text("", Modifier.weight(1f)) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy((6f * compactScale).dp)) {
                // Only the label follows whether location is running; the chip stays enabled, so
                // onStartRecording is called either way.
                PhoneGpsChip(if (hardwareState.locationRunning) "GPS 打点" else "定位未开启", false, compactScale, Modifier.weight(1f), onClick = onStartRecording)
                PhoneGpsChip("自定义提示", false, compactScale, Modifier.weight(1f), onClick = onOpenCustomVoice)
                // Until a viewable track exists the chip is disabled: PhoneGpsChip mutes its text
                // and ignores taps.
                PhoneGpsChip("查看轨迹", false, compactScale, Modifier.weight(1f), enabled = hasViewableTrack, onClick = onShowTrack)
            }
            Row(horizontalArrangement = Arrangement.spacedBy((6f * compactScale).dp)) {
                // One chip serves two actions. canCancelContinuation changes only the label, and
                // the caller's onContinuationOrCancel decides which action runs.
                PhoneGpsChip(if (canCancelContinuation) "取消重采" else "部分重采", false, compactScale, Modifier.weight(1f), onClick = onContinuationOrCancel)
                PhoneGpsChip("帮助", false, compactScale, Modifier.weight(1f), onClick = onHelp)
                // Publish is highlighted like a selected tile when there are no validation issues.
                // It is disabled while a submission runs, so taps are ignored until submitting
                // clears.
                PhoneGpsChip(if (state.submitting) "发布中" else "发布", state.validationIssues.isEmpty(), compactScale, Modifier.weight(1f), enabled = !state.submitting, onClick = onSave)
            }
        }
    }
}

/** A tappable label tile of the workspace. */
@Composable
private fun PhoneGpsChip(
    text: String,
    selected: Boolean,
    compactScale: Float,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // For text colour, disabled takes priority over selected, but the background follows selected
    // alone. Padding comes after clickable, so the whole padded tile takes taps.
    Text(
        text,
        color = when {
            !enabled -> PhoneGpsMuted
            selected -> Color.Black
            else -> Color.White
        },
        fontSize = (12f * compactScale).sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .background(if (selected) PhoneGpsYellow else Color(0xFF2A343E), RoundedCornerShape(6.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = (8f * compactScale).dp, horizontal = 4.dp),
    )
}

/**
 * The route's steps in order, one rail row each. A dragged block scrolls the rail while it is
 * held near either edge and is dropped before the row under it.
 */
@Composable
private fun PhoneGpsRouteRail(
    route: PhoneGpsEditableRoute,
    state: PhoneGpsCollectionUiState,
    compactScale: Float,
    onEditItem: (String) -> Unit,
    onDeleteItem: (PhoneGpsRouteStep) -> Unit,
    onMoveItem: (String, String?) -> Unit,
    modifier: Modifier,
) {
    // listState is shared by the row content and the edge-scroll effect. The drag states below are
    // remembered here and passed down as holders, so the rows both read and write them.
    val listState = rememberLazyListState()
    val draggingStepId = remember { mutableStateOf<String?>(null) }
    // The ids of the block being dragged; insertionTarget skips every row that contains one of
    // them.
    val draggingStepIds = remember { mutableStateOf(emptySet<String>()) }
    val draggedCenterY = remember { mutableFloatStateOf(0f) }
    val insertionBeforeStepId = remember { mutableStateOf<String?>(null) }
    val edgeScrollDirection = remember { mutableFloatStateOf(0f) }
    val railDragging = remember { mutableStateOf(false) }
    // Rows report drag start and stop through this holder. While it is true the LazyColumn takes
    // no user scroll, so the finger moves the block rather than the list.
    val draggingChanged = rememberUpdatedState<(Boolean) -> Unit> { railDragging.value = it }
    // Held as State so a drop calls the latest onMoveItem even if the caller passes a new lambda
    // during a drag.
    val moveBefore = rememberUpdatedState(onMoveItem)
    // The distance from an edge within which a held drag starts edge scrolling: 40dp at scale 1.
    val edgeScrollThresholdPx = with(LocalDensity.current) { (40f * compactScale).dp.toPx() }
    // Rebuilt only when the step list changes. Steps are sorted by order, each gets one entry
    // keyed by its routeStepId, and occurrence is always 0.
    val entries = remember(route.routeSteps) {
        route.routeSteps.sortedBy { it.order }.map { step ->
            PhoneGpsRouteRailEntry(key = step.routeStepId, order = step.order, occurrence = 0, steps = listOf(step))
        }
    }
    // While a drag sits near an edge, the rail keeps scrolling about once a frame.
    LaunchedEffect(edgeScrollDirection.floatValue) {
        // The effect restarts whenever the direction changes and ends once the direction returns
        // to 0, which phoneGpsRailClearDrag does. Each pass scrolls direction × 12 × scale px, so
        // direction -1 at scale 1 scrolls 12px back about every 16ms.
        while (edgeScrollDirection.floatValue != 0f) {
            listState.scrollBy(edgeScrollDirection.floatValue * 12f * compactScale)
            delay(16)
        }
    }
    // The highlighted row is the step under inline edit, or the selected anchor when no edit is
    // open.
    val itemContent = PhoneGpsRailItemContent(
        items = entries,
        submitting = state.submitting,
        selectedStepId = state.inlineEdit?.sourceStepId ?: state.selectedAnchorStepId,
        validationStepId = state.validationStepId,
        entries = entries,
        route = route,
        scale = compactScale,
        listState = listState,
        draggingStepId = draggingStepId,
        draggingStepIds = draggingStepIds,
        draggedCenterY = draggedCenterY,
        insertionBeforeStepId = insertionBeforeStepId,
        draggingChanged = draggingChanged,
        edgeScrollDirection = edgeScrollDirection,
        edgeScrollThresholdPx = edgeScrollThresholdPx,
        moveBefore = moveBefore,
        onStepClick = onEditItem,
        onDeleteClick = onDeleteItem,
    )
    Column(modifier) {
        // Each entry holds one step, so the header count is the step count.
        Text(
            "步骤 ${entries.size}",
            color = PhoneGpsMuted,
            fontSize = (12f * compactScale).sp,
            modifier = Modifier.padding(bottom = 4.dp).align(Alignment.Start),
        )
        // The list fills the height left under the header.
        LazyColumn(state = listState, userScrollEnabled = !railDragging.value, modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The key lambda returns entry.key, the step id, so rows keep their identity when
            // steps are reordered.
            items(
                count = entries.size,
                key = PhoneGpsRailItemKeyLambda({ _, entry -> entry.key }, entries),
                contentType = PhoneGpsRailItemTypeLambda(entries),
            ) { index -> itemContent(this, index) }
        }
    }
}
