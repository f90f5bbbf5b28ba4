/*
 * Holds projected road points, plus a current offset and fit bounds that may be null.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.ui.geometry.Offset

internal data class RoadProjection(
    val points: List<ProjectedRoadPoint>,
    val current: Offset?,
    val fitBounds: RoadFitBounds?,
)
