/*
 * Records one lane transition of a given kind, bounded by start and end marker ids and linking two
 * road sections; Gson maps each field to snake_case keys.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class Km3LaneTransition(
    @SerializedName("transition_id")
    val transitionId: String,
    @SerializedName("collection_id")
    val collectionId: String,
    val kind: Km3LaneTransitionKind,
    @SerializedName("start_marker_id")
    val startMarkerId: String,
    @SerializedName("end_marker_id")
    val endMarkerId: String,
    @SerializedName("from_road_section_id")
    val fromRoadSectionId: String,
    @SerializedName("to_road_section_id")
    val toRoadSectionId: String,
)
