/*
 * Snapshot at one track reference that pairs local vehicle and road centre points with lane
 * boundary points and the current lane index.
 */
package cn.elrozo.coach.data.road

/**
 * laneTransitionId stays null unless the caller supplies one.
 */
data class Km3LanePreviewSample(
    val ref: Km3TrackRef,
    val segment: Int,
    val roadSectionId: String,
    val usage: Km3TrackUsage,
    val vehicleCenter: Km3LocalPoint,
    val roadCenter: Km3LocalPoint,
    val laneBoundaries: List<Km3LocalPoint>,
    val currentLaneIndex: Int,
    val insidePendingCandidate: Boolean,
    val laneTransitionId: String? = null,
)
