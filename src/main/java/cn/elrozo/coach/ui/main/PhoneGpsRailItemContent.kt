package cn.elrozo.coach.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsRouteStep

/**
 * Renders the rail row at one index. Each entry in items must hold exactly one step, or single()
 * throws.
 */
internal class PhoneGpsRailItemContent(
    private val items: List<PhoneGpsRouteRailEntry>,
    private val submitting: Boolean,
    private val selectedStepId: String?,
    private val validationStepId: String?,
    private val entries: List<PhoneGpsRouteRailEntry>,
    private val route: PhoneGpsEditableRoute,
    private val scale: Float,
    private val listState: LazyListState,
    private val draggingStepId: MutableState<String?>,
    private val draggingStepIds: MutableState<Set<String>>,
    private val draggedCenterY: MutableFloatState,
    private val insertionBeforeStepId: MutableState<String?>,
    private val draggingChanged: State<(Boolean) -> Unit>,
    private val edgeScrollDirection: MutableFloatState,
    private val edgeScrollThresholdPx: Float,
    private val moveBefore: State<(String, String?) -> Unit>,
    private val onStepClick: (String) -> Unit,
    private val onDeleteClick: (PhoneGpsRouteStep) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        val step = record.steps.single()
        val stepId = step.routeStepId
        val draggingId = draggingStepIds.value
        // A row is highlighted when it is the selected step or the step flagged by validation.
        val selected = stepId == selectedStepId || stepId == validationStepId
        val isDragging = stepId in draggingId
        // Rows being dragged never show as the drop target, even when the insertion point names
        // them.
        val isDropTarget = draggingStepId.value != null &&
            insertionBeforeStepId.value == stepId && stepId !in draggingId
        // A null insertion point means a drop at the end, so only the last entry's row shows it.
        val isEndDropTarget = draggingStepId.value != null &&
            insertionBeforeStepId.value == null && index == entries.lastIndex
        // Handles stay off during an active drag and while submitting, so a second drag cannot
        // start.
        val dragHandleEnabled = draggingStepId.value == null && !submitting
        // The manual finish step can be neither deleted nor dragged.
        val deletable = step.type != "route_finish_manual"
        val draggable = !submitting && step.type != "route_finish_manual"
        val title = record.phoneGpsRailTitle()
        // The key changes when the route's update time or the submitting flag changes, e.g.
        // "s1:1000:false" becomes "s1:1000:true".
        val key = "$stepId:${route.updatedAtMs}:$submitting"

        // The action is rebuilt only when one of these inputs changes. Index and entries are
        // included so a drag starts from the row's current position.
        val startDrag = remember(route, stepId, listState, index, draggingStepId, draggingStepIds, draggedCenterY, entries, insertionBeforeStepId, draggingChanged) {
            PhoneGpsRouteDragStart(
                route = route,
                stepId = stepId,
                listState = listState,
                index = index,
                draggingStepId = draggingStepId,
                draggingStepIds = draggingStepIds,
                draggedCenterY = draggedCenterY,
                entries = entries,
                insertionBeforeStepId = insertionBeforeStepId,
                draggingChanged = draggingChanged,
            )
        }
        // Uses the same drag state objects as the start and drop actions, so edge scrolling sees
        // the live drag position.
        val scrollEdge = remember(listState, edgeScrollThresholdPx, draggedCenterY, edgeScrollDirection, draggingStepIds, entries, insertionBeforeStepId) {
            PhoneGpsRouteEdgeScroll(
                listState = listState,
                edgeScrollThresholdPx = edgeScrollThresholdPx,
                draggedCenterY = draggedCenterY,
                edgeScrollDirection = edgeScrollDirection,
                draggingStepIds = draggingStepIds,
                entries = entries,
                insertionBeforeStepId = insertionBeforeStepId,
            )
        }
        val cancelDrag = remember(draggingStepId, draggingStepIds, insertionBeforeStepId, draggedCenterY, edgeScrollDirection, draggingChanged) {
            PhoneGpsRouteDragClear(
                draggingStepId = draggingStepId,
                draggingStepIds = draggingStepIds,
                insertionBeforeStepId = insertionBeforeStepId,
                draggedCenterY = draggedCenterY,
                edgeScrollDirection = edgeScrollDirection,
                draggingChanged = draggingChanged,
            )
        }
        // moveBefore is read through State, so the drop uses the latest callback without
        // rebuilding this action.
        val dropDrag = remember(draggingStepId, insertionBeforeStepId, draggingStepIds, draggedCenterY, edgeScrollDirection, draggingChanged, moveBefore) {
            PhoneGpsRailDropAction(
                draggingStepId = draggingStepId,
                insertionBeforeStepId = insertionBeforeStepId,
                draggingStepIds = draggingStepIds,
                draggedCenterY = draggedCenterY,
                edgeScrollDirection = edgeScrollDirection,
                draggingChanged = draggingChanged,
                moveBefore = moveBefore,
            )
        }
        // The click and delete wrappers stay the same while their callback and step are unchanged.
        val startClick = remember(onStepClick, stepId) { PhoneGpsRailStepClickAction(onStepClick, stepId) }
        val startDelete = remember(onDeleteClick, step) { PhoneGpsRailDeleteAction(onDeleteClick, step) }

        PhoneGpsRailItem(
            title = title,
            selected = selected,
            isDragging = isDragging,
            isDropTarget = isDropTarget,
            isEndDropTarget = isEndDropTarget,
            dragHandleEnabled = dragHandleEnabled,
            draggable = draggable,
            deletable = deletable,
            itemKey = key,
            scale = scale,
            startDrag = startDrag,
            scrollEdge = scrollEdge,
            cancelDrag = cancelDrag,
            dropDrag = dropDrag,
            startClick = startClick,
            startDelete = startDelete,
        )
    }
}
