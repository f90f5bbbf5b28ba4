/*
 * Describes one road section: its id, the track reference where it starts, and its lane count and
 * lane width in meters.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class Km3RoadSection(
    @SerializedName("road_section_id")
    val roadSectionId: String,
    @SerializedName("start_ref")
    val startRef: Km3TrackRef,
    @SerializedName("lane_count")
    val laneCount: Int,
    @SerializedName("lane_width_m")
    val laneWidthMeters: Double
)
