/*
 * Handles one pointer gesture on the GPS track canvas, from first press to release. The press
 * position is hit-tested against the current visualization, route, zoom and pan. A hit starts a
 * point drag, and each move passes the running offset to applyScreenDelta with the view model. A
 * miss runs a pinch-zoom and pan loop that writes directly into the zoom and pan states.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute

internal suspend fun AwaitPointerEventScope.handlePhoneGpsTrackGestures(
    latestVisualization: State<PhoneGpsTrackVisualization?>,
    hitTolerancePx: Float,
    canvasSize: MutableState<Size>,
    latestZoom: State<Float>,
    latestPan: State<Offset>,
    latestRoute: State<PhoneGpsEditableRoute?>,
    viewModel: PhoneGpsCollectionViewModel,
    currentZoom: State<Float>,
    currentPan: State<Offset>,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
) {
    // requireUnconsumed = false lets a press already consumed by another handler still start a
    // gesture here.
    val firstDown = awaitFirstDown(requireUnconsumed = false)
    val target = phoneGpsTrackViewHitTest(
        latestVisualization = latestVisualization,
        hitTolerancePx = hitTolerancePx,
        canvasSize = canvasSize,
        latestZoom = latestZoom,
        latestPan = latestPan,
        latestRoute = latestRoute,
        absolutePosition = firstDown.position,
    )
    // A press on an editable point drags that point; anywhere else pans and zooms the view.
    if (target != null) {
        var lastPosition = firstDown.position
        // This holds the total screen movement since the press, not a per-event step, and is
        // passed whole on every move.
        var accumulated = Offset.Zero
        drag(firstDown.id) { change ->
            change.consume()
            val delta = change.position - lastPosition
            lastPosition = change.position
            accumulated += delta
            applyScreenDelta(
                viewModel = viewModel,
                latestVisualization = latestVisualization,
                latestZoom = latestZoom,
                target = target,
                accumulated = accumulated,
            )
        }
        // Returning here keeps a point drag from also panning the view.
        return
    }
    // These locals shadow the parameters and carry zoom and pan from event to event, starting from
    // the values at the press.
    var currentZoom = currentZoom.value
    var currentPan = currentPan.value
    do {
        val event = awaitPointerEvent()
        val zoomChange = event.calculateZoom()
        val panChange = event.calculatePan()
        val centroid = event.calculateCentroid()
        // For example, zoom 6 with a pinch of 1.5 gives 9, which is clamped to 8.
        val nextZoom = (currentZoom * zoomChange).coerceIn(1f, 8f)
        val canvasCenter = Offset(size.width / 2f, size.height / 2f)
        // Keep the point under the gesture centroid fixed while zooming.
        val nextPan = currentPan + panChange + ((centroid - canvasCenter - currentPan) * (1f - nextZoom / currentZoom))
        // The pan limit is half the extra scaled size: zoom 2 on a 1000 px wide canvas allows ±500
        // px, and zoom 1 forces pan to zero.
        val maxPanX = (nextZoom - 1f) * size.width / 2f
        val maxPanY = (nextZoom - 1f) * size.height / 2f
        zoom.floatValue = nextZoom
        pan.value = Offset(
            x = nextPan.x.coerceIn(-maxPanX, maxPanX),
            y = nextPan.y.coerceIn(-maxPanY, maxPanY),
        )
        event.changes.forEach(PointerInputChange::consume)
        currentZoom = nextZoom
        // The clamped pan is read back so the next event builds on it rather than on the unclamped
        // value.
        currentPan = pan.value
    } while (event.changes.any { it.pressed })
}
