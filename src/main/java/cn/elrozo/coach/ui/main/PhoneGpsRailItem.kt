/*
 * Draws one rail row and builds its label. The row only reports events: a long press on the handle
 * followed by movement drives the start, move, drop and cancel callbacks, a tap on the title opens
 * editing, and the delete mark requests removal. All drag state lives with the caller, which
 * passes back the flags that choose the row's border and background.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The rail label of an entry's single step: its order, then the project and role, the spoken
 * road tip, or what kind of point it is.
 */
internal fun PhoneGpsRouteRailEntry.phoneGpsRailTitle(): String {
    // single() throws unless the entry holds exactly one step, so callers must build one-step
    // entries.
    val step = steps.single()
    // Any type other than the three named ones is labelled as an unassigned GPS point. A project
    // anchor with role start gets its project name plus " 开始", and a null name leaves only the
    // suffix.
    val name = when (step.type) {
        "project_anchor" -> step.projectName.orEmpty() + when (step.role) {
            "start" -> " 开始"
            "end" -> " 结束"
            else -> ""
        }
        "standalone_voice" -> step.voice.text.orEmpty()
        "route_finish_manual" -> "线路结束"
        else -> "待关联 GPS 点"
    }
    // With order 4 the label begins "4. " and is followed by the name.
    return "$order. $name"
}

/**
 * One rail row: a tap opens the step's inline edit, a long press on the handle drags the step's
 * block, and the delete mark asks to remove it.
 */
@Composable
internal fun PhoneGpsRailItem(
    title: String,
    selected: Boolean,
    isDragging: Boolean,
    isDropTarget: Boolean,
    isEndDropTarget: Boolean,
    dragHandleEnabled: Boolean,
    draggable: Boolean,
    deletable: Boolean,
    itemKey: String,
    scale: Float,
    startDrag: () -> Unit,
    scrollEdge: (Offset) -> Unit,
    cancelDrag: () -> Unit,
    dropDrag: () -> Unit,
    startClick: () -> Unit,
    startDelete: () -> Unit,
) {
    // The gesture reads the latest actions, so a recomposition during a drag does not restart it.
    val handleEnabled by rememberUpdatedState(dragHandleEnabled)
    val onStart by rememberUpdatedState(startDrag)
    val onMove by rememberUpdatedState(scrollEdge)
    val onCancel by rememberUpdatedState(cancelDrag)
    val onDrop by rememberUpdatedState(dropDrag)
    // A drop target before this row gets the accent border and the end-of-list target gets the
    // muted one. If both flags are set, the first wins.
    val border = when {
        isDropTarget -> Modifier.border(2.dp, PhoneGpsYellow, RoundedCornerShape(6.dp))
        isEndDropTarget -> Modifier.border(2.dp, PhoneGpsMuted, RoundedCornerShape(6.dp))
        else -> Modifier
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = (2f * scale).dp)
            .then(border)
            .background(
                when {
                    // The dragging colour takes priority over the selected colour.
                    isDragging -> Color(0xFF3A4652)
                    selected -> Color(0xFF4A4020)
                    else -> Color(0xFF222B33)
                },
                RoundedCornerShape(6.dp),
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only a draggable row shows the handle glyph; other rows get a blank so the titles stay
        // aligned.
        Text(
            if (draggable) "≡" else " ",
            color = PhoneGpsMuted,
            fontSize = (16f * scale).sp,
            modifier = Modifier
                .padding(horizontal = (6f * scale).dp, vertical = (6f * scale).dp)
                .pointerInput(draggable) {
                    // pointerInput is keyed on draggable, so the detector is installed or removed
                    // when that flag changes, and rows that are not draggable get no gesture.
                    if (!draggable) return@pointerInput
                    // Only the start is gated by handleEnabled. Moves, drops and cancels are
                    // forwarded regardless, so the callbacks must cope with a drag whose start was
                    // skipped. Each move is consumed so no parent handles the same pointer, and
                    // scrollEdge receives the per-event delta.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { if (handleEnabled) onStart() },
                        onDrag = { change, amount ->
                            change.consume()
                            onMove(amount)
                        },
                        onDragEnd = { onDrop() },
                        onDragCancel = { onCancel() },
                    )
                },
        )
        // The title takes the remaining width and is the tap target for editing.
        Text(
            title,
            color = if (selected) PhoneGpsYellow else Color.White,
            fontSize = (13f * scale).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = startClick)
                .padding(vertical = (6f * scale).dp),
        )
        // The delete mark appears only on deletable rows.
        if (deletable) {
            Text(
                "删除",
                color = Color(0xFFE57373),
                fontSize = (12f * scale).sp,
                modifier = Modifier
                    .clickable(onClick = startDelete)
                    .padding(horizontal = (8f * scale).dp, vertical = (6f * scale).dp),
            )
        }
    }
}
