/*
 * Bundles a track fit with its display points and per-segment compression, bend and ratio results.
 */
package cn.elrozo.coach.road

data class PhoneGpsTrackOverviewPlan(
    val fit: PhoneGpsTrackFit,
    val points: List<PhoneGpsDisplayPoint>,
    val compressedSegmentIndexes: Set<Int>,
    val bendSegmentIndexes: Set<Int>,
    val compressedCount: Int,
    val appliedRatios: Map<Int, Float>,
)
