/*
 * Holds one collection's headline figures for Gson. Most keys are the snake_case names in
 * @SerializedName. Properties without that annotation, such as name and phase, keep their Kotlin
 * names as keys.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * schemaKind takes its fixed tag when a caller leaves it out. Start latitude and longitude are
 * nullable, so a summary can have no start position.
 */
data class Km3CollectionSummary(
    @SerializedName("schema_kind") val schemaKind: String = "km3_collection_v3",
    @SerializedName("local_key") val localKey: String,
    val name: String,
    val phase: Km3CollectionPhase,
    @SerializedName("source_mode") val sourceMode: Km3SourceMode,
    @SerializedName("created_at_ms") val createdAtMs: Long,
    @SerializedName("updated_at_ms") val updatedAtMs: Long,
    @SerializedName("distance_m") val distanceMeters: Double,
    @SerializedName("track_point_count") val trackPointCount: Int,
    @SerializedName("marker_count") val markerCount: Int,
    @SerializedName("road_section_count") val roadSectionCount: Int,
    @SerializedName("candidate_count") val candidateCount: Int,
    @SerializedName("project_count") val projectCount: Int,
    @SerializedName("start_latitude") val startLatitude: Double?,
    @SerializedName("start_longitude") val startLongitude: Double?,
)
