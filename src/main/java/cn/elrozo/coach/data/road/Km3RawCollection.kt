/*
 * Describes one recorded road collection as read from JSON: its track points, markers, road
 * sections, lane observations and lane-change candidates, plus a reference to where the route
 * ends.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class Km3RawCollection(
    @SerializedName("collection_id") val collectionId: String,
    @SerializedName("root_collection_id") val rootCollectionId: String,
    @SerializedName("parent_collection_id") val parentCollectionId: String? = null,
    val name: String,
    @SerializedName("field_id") val fieldId: Long,
    @SerializedName("source_mode") val sourceMode: Km3SourceMode,
    @SerializedName("created_at_ms") val createdAtMs: Long,
    @SerializedName("track_points") val trackPoints: List<Km3TrackPoint>,
    val markers: List<Km3Marker>,
    @SerializedName("road_sections") val roadSections: List<Km3RoadSection>,
    @SerializedName("lane_observations") val laneObservations: List<Km3LaneObservation>,
    @SerializedName("lane_change_candidates") val laneChangeCandidates: List<Km3LaneChangeCandidate>,
    @SerializedName("route_end_ref") val routeEndRef: Km3TrackRef
)
