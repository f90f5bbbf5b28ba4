package cn.elrozo.coach.data.road

/**
 * Private and unused here; offsets are measured from the vehicle, in meters.
 */
private data class Km3LaneTransitionShape(
    val boundaryOffsetsFromVehicle: List<Double>,
    val laneCenterOffsetMeters: Double,
    val currentLaneIndex: Int,
)
