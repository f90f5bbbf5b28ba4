/*
 * Records one lane being driven between two track references within a road section, along with the
 * record's origin and confidence.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Unlike a change candidate, it carries a single lane index instead of a from/to pair.
 */
data class Km3LaneObservation(
    @SerializedName("observation_id") val observationId: String,
    @SerializedName("road_section_id") val roadSectionId: String,
    @SerializedName("lane_index") val laneIndex: Int,
    @SerializedName("start_ref") val startRef: Km3TrackRef,
    @SerializedName("end_ref") val endRef: Km3TrackRef,
    val source: Km3LaneObservationSource,
    val confidence: Km3CandidateConfidence,
)
