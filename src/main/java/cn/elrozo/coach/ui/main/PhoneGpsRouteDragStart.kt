/*
 * Begins a drag on a route rail step. It finds the block of step ids that move with the grabbed
 * step and seeds the drag position from the item's current layout. It then computes the first
 * insertion target and reports that dragging started, filling the holders the edge-scroll callback
 * later updates.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsRouteOrdering

internal class PhoneGpsRouteDragStart(
    private val route: PhoneGpsEditableRoute,
    private val stepId: String,
    private val listState: LazyListState,
    private val index: Int,
    private val draggingStepId: MutableState<String?>,
    private val draggingStepIds: MutableState<Set<String>>,
    private val draggedCenterY: MutableFloatState,
    private val entries: List<PhoneGpsRouteRailEntry>,
    private val insertionBeforeStepId: MutableState<String?>,
    private val draggingChanged: State<(Boolean) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The set holds every step that moves as one block, so insertion targeting can skip them.
        val movingIds = PhoneGpsRouteOrdering.moveBlockStepIds(route.routeSteps, stepId).toSet()
        val placedItem = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        draggingStepId.value = stepId
        draggingStepIds.value = movingIds
        // The center is offset plus half the size, so offset 200 and size 80 give 240; an item not
        // in the visible list starts at 0.
        draggedCenterY.floatValue = placedItem?.let { it.offset + (it.size / 2f) } ?: 0f
        insertionBeforeStepId.value = listState.insertionTarget(
            entries = entries,
            draggedCenterY = draggedCenterY.floatValue,
            movingIds = movingIds,
        )
        // This runs last, so listeners see drag state that is already filled in.
        draggingChanged.value.invoke(true)
    }
}
