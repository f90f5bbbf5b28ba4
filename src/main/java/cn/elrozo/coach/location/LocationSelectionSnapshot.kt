/*
 * Bundles the source policy, the selection status and the current accepted sample, which may be
 * null, with two sequence counters that default to zero.
 */
package cn.elrozo.coach.location

data class LocationSelectionSnapshot(
    val policy: LocationSourcePolicy,
    val status: LocationSelectionStatus,
    val currentSample: AcceptedLocationSample?,
    val trackSampleSequence: Long = 0L,
    val trackSegmentSequence: Long = 0L,
)
