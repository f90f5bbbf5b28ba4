/*
 * Describes a detected lane change inside one road section, spanning two track references and
 * moving between two lane indices, with Gson mapping each field to snake_case JSON keys.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * A candidate built without an explicit status starts as PENDING.
 */
data class Km3LaneChangeCandidate(
    @SerializedName("candidate_id") val candidateId: String,
    @SerializedName("road_section_id") val roadSectionId: String,
    @SerializedName("start_ref") val startRef: Km3TrackRef,
    @SerializedName("end_ref") val endRef: Km3TrackRef,
    @SerializedName("from_lane_index") val fromLaneIndex: Int,
    @SerializedName("to_lane_index") val toLaneIndex: Int,
    @SerializedName("detection_source") val detectionSource: Km3TrackSource,
    val confidence: Km3CandidateConfidence,
    val status: Km3LaneCandidateStatus = Km3LaneCandidateStatus.PENDING,
)
