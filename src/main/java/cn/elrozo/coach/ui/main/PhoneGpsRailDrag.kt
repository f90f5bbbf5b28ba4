/*
 * Helpers for dragging on the rail. phoneGpsRailClearDrag resets all the shared drag state in one
 * call. insertionTarget picks the row a dragged block would drop before, using the list's current
 * layout, so draggedCenterY must be in the same viewport pixels as item offsets. For example,
 * visible rows centred at 25, 75 and 125px, with the first row being dragged and a centre of 60,
 * drop before the second row; a centre of 130 gives null, which means the end.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Ends a rail drag: no step dragged, no block, no insertion target, no edge scroll, and the
 * screen told that dragging stopped.
 */
internal fun MutableState<String?>.phoneGpsRailClearDrag(
    draggingStepIds: MutableState<Set<String>>,
    insertionBeforeStepId: MutableState<String?>,
    draggedCenterY: MutableFloatState,
    edgeScrollDirection: MutableFloatState,
    draggingChanged: State<(Boolean) -> Unit>,
) {
    value = null
    draggingStepIds.value = emptySet()
    insertionBeforeStepId.value = null
    draggedCenterY.floatValue = 0f
    // A zero direction stops the edge-scroll loop in PhoneGpsRouteRail.
    edgeScrollDirection.floatValue = 0f
    // Called last, so user scrolling returns only after the drag state has been cleared.
    draggingChanged.value.invoke(false)
}

/**
 * The first step of the first visible rail entry, outside the dragged block, whose centre lies
 * below the dragged centre; null drops the block at the end.
 */
internal fun LazyListState.insertionTarget(
    entries: List<PhoneGpsRouteRailEntry>,
    draggedCenterY: Float,
    movingIds: Set<String>,
): String? = layoutInfo.visibleItemsInfo
    .filter { item -> entries.getOrNull(item.index)?.steps?.none { it.routeStepId in movingIds } == true }
    .firstOrNull { item -> item.offset + item.size / 2f > draggedCenterY }
    ?.let { item -> entries[item.index].steps.firstOrNull()?.routeStepId }
