package cn.elrozo.coach.data.road

/**
 * Lane geometry at one point of a lane transition; offsets are measured from the vehicle, in meters.
 */
internal data class Km3LaneTransitionShape(
    val boundaryOffsetsFromVehicle: List<Double>,
    val laneCenterOffsetMeters: Double,
    val currentLaneIndex: Int,
)
