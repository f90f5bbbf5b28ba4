/*
 * Holds a serializable snapshot of a phone GPS recording together with its continuation
 * thresholds; Gson maps the fields to snake_case keys.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * 手机 GPS 录路线的续传源：轨迹、路线步骤与接续判定阈值的快照。
 */
data class PhoneGpsContinuationSource(
    @SerializedName("track_path")
    val trackPath: List<PhoneGpsTrackPoint>,
    @SerializedName("route_steps")
    val routeSteps: List<PhoneGpsRouteStep>,
    @SerializedName("started_at_ms")
    val startedAtMs: Long,
    @SerializedName("distance_threshold_m")
    val distanceThresholdMeters: Double,
    @SerializedName("direction_threshold_deg")
    val directionThresholdDegrees: Double,
) {
    /**
     * A new instance is built on each access, so out-of-range stored thresholds, for example a
     * distance of 0.0, throw here rather than when the source is created.
     */
    val thresholds: PhoneGpsContinuationThresholds
        get() = PhoneGpsContinuationThresholds(
            distanceMeters = distanceThresholdMeters,
            directionDegrees = directionThresholdDegrees,
        )
}
