/*
 * Lane layout at a marker, under snake_case JSON keys; only roadSectionId is optional, defaulting
 * to null.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class Km3MarkerRoadContext(
    @SerializedName("road_section_id")
    val roadSectionId: String? = null,
    @SerializedName("lane_count")
    val laneCount: Int,
    @SerializedName("lane_width_m")
    val laneWidthMeters: Double,
    @SerializedName("lane_index")
    val laneIndex: Int,
)
