/*
 * Turns the end of a rail drag into a reorder as a no-argument action. It reads the shared Compose
 * drag states, hands them to the clear helper, then calls the lambda currently held in moveBefore.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** 结束拖动：先清除拖动状态，再把拖动的步骤移到插入位置之前。 */
internal class PhoneGpsRailDropAction(
    private val draggingStepId: MutableState<String?>,
    private val insertionBeforeStepId: MutableState<String?>,
    private val draggingStepIds: MutableState<Set<String>>,
    private val draggedCenterY: MutableFloatState,
    private val edgeScrollDirection: MutableFloatState,
    private val draggingChanged: State<(Boolean) -> Unit>,
    private val moveBefore: State<(String, String?) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Both ids are captured first so that the move uses the values held at drop time, whatever
        // the clear step does to these states.
        val fromId = draggingStepId.value
        val toId = insertionBeforeStepId.value
        draggingStepId.phoneGpsRailClearDrag(
            draggingStepIds = draggingStepIds,
            insertionBeforeStepId = insertionBeforeStepId,
            draggedCenterY = draggedCenterY,
            edgeScrollDirection = edgeScrollDirection,
            draggingChanged = draggingChanged,
        )
        // With no drag in progress the drop only clears state. toId may be null and is passed to
        // moveBefore as is.
        if (fromId != null) {
            moveBefore.value(fromId, toId)
        }
    }
}
