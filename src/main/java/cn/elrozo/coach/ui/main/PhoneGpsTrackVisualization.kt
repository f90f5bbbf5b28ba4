/*
 * Holds everything needed to draw a phone GPS track: the fit that maps display coordinates onto
 * the viewport, the projected track and anchor offsets, the bending segment indexes, and per-point
 * drag targets that may be null. The companion's Empty value has hasTrack false, empty collections
 * and a null origin.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.ui.geometry.Offset

import cn.elrozo.coach.data.road.PhoneGpsLocationFact
import cn.elrozo.coach.data.road.PhoneGpsRouteStep
import cn.elrozo.coach.road.PhoneGpsDisplayPoint
import cn.elrozo.coach.road.PhoneGpsTrackFit

/**
 * Each anchor pairs a route step with its projected offset, or with its drag display point, which
 * may be absent.
 */
internal data class PhoneGpsTrackVisualization(
    val fit: PhoneGpsTrackFit,
    val hasTrack: Boolean,
    val projectedTrack: List<Offset>,
    val anchorProjected: List<Pair<PhoneGpsRouteStep, Offset>>,
    val bendSegmentIndexes: Set<Int>,
    val anchorDragPoints: List<Pair<PhoneGpsRouteStep, PhoneGpsDisplayPoint?>>,
    val trackDragPoints: List<PhoneGpsDisplayPoint?>,
    val trackOrigin: PhoneGpsLocationFact?
) {
    companion object {
        /**
         * Placeholder used before any track exists. The scale is zero, so nothing can be projected
         * from this fit.
         */
        val Empty = PhoneGpsTrackVisualization(
            fit = PhoneGpsTrackFit(
                rotateQuarterTurn = false,
                displayMinX = 0f,
                displayMinY = 0f,
                fitScale = 0f,
                offsetX = 0f,
                offsetY = 0f,
                viewportHeight = 0f
            ),
            hasTrack = false,
            projectedTrack = emptyList(),
            anchorProjected = emptyList(),
            bendSegmentIndexes = emptySet(),
            anchorDragPoints = emptyList(),
            trackDragPoints = emptyList(),
            trackOrigin = null
        )
    }
}
