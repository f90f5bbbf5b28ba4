/*
 * Pairs lane observations with lane-change candidates as one internal result.
 */
package cn.elrozo.coach.data.road

internal data class Km3ReframedRoadFacts(
    val observations: List<Km3LaneObservation>,
    val candidates: List<Km3LaneChangeCandidate>
)
