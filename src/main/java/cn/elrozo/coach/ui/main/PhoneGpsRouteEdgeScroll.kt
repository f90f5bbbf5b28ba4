/*
 * Tracks a drag on the route rail. Each pointer delta moves the dragged center, picks an
 * edge-scroll direction of -1, 0 or 1, and recomputes where the moving steps would be inserted.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class PhoneGpsRouteEdgeScroll(
    private val listState: LazyListState,
    private val edgeScrollThresholdPx: Float,
    private val draggedCenterY: MutableFloatState,
    private val edgeScrollDirection: MutableFloatState,
    private val draggingStepIds: MutableState<Set<String>>,
    private val entries: List<PhoneGpsRouteRailEntry>,
    private val insertionBeforeStepId: MutableState<String?>,
) : (Offset) -> Unit {
    override fun invoke(delta: Offset) {
        // Only the vertical part of the delta is used, since the rail scrolls vertically.
        draggedCenterY.floatValue += delta.y
        val layout = listState.layoutInfo
        // Scroll up or down while the dragged item is within the threshold of a viewport edge.
        edgeScrollDirection.floatValue = when {
            // With a viewport start of 0 and a threshold of 48, any center above 48 px gives -1.
            draggedCenterY.floatValue < layout.viewportStartOffset + edgeScrollThresholdPx -> -1f
            draggedCenterY.floatValue > layout.viewportEndOffset - edgeScrollThresholdPx -> 1f
            else -> 0f
        }
        // The ids come from the drag start, so the moving block is left out of the targeting.
        insertionBeforeStepId.value = listState.insertionTarget(
            entries = entries,
            draggedCenterY = draggedCenterY.floatValue,
            movingIds = draggingStepIds.value,
        )
    }
}
