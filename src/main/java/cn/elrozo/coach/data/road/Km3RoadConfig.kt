/*
 * Holds a road layout that Gson maps from snake_case JSON keys: lane count, lane width in meters
 * and the current lane index.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class Km3RoadConfig(
    @SerializedName("lane_count")
    val laneCount: Int,
    @SerializedName("lane_width_m")
    val laneWidthMeters: Double,
    @SerializedName("current_lane_index")
    val currentLaneIndex: Int
)
