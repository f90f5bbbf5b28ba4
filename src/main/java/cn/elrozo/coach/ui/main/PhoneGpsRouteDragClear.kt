/*
 * Holds the route rail's drag state holders and resets them together when a drag ends.
 * draggingChanged is held as a State, so the newest listener lambda is the one notified at call
 * time.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The holders are shared with the drag start and edge-scroll callbacks, which fill them in while
 * the drag runs.
 */
internal class PhoneGpsRouteDragClear(
    private val draggingStepId: MutableState<String?>,
    private val draggingStepIds: MutableState<Set<String>>,
    private val insertionBeforeStepId: MutableState<String?>,
    private val draggedCenterY: MutableFloatState,
    private val edgeScrollDirection: MutableFloatState,
    private val draggingChanged: State<(Boolean) -> Unit>,
) : () -> Unit {
    /**
     * Resets all drag state through the shared phoneGpsRailClearDrag helper, so cancel and drop end the same
     * way.
     */
    override fun invoke() {
        draggingStepId.phoneGpsRailClearDrag(
            draggingStepIds,
            insertionBeforeStepId,
            draggedCenterY,
            edgeScrollDirection,
            draggingChanged,
        )
    }
}
