/*
 * Describes one road plan in full, covering identity, subject, field, status, modes, distance,
 * counts, feature list and timestamps, with Gson mapping snake_case JSON keys onto the properties.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Coordinates and completedAt are nullable and default to null, while createdAt and updatedAt
 * default to zero; these defaults apply only when Kotlin code calls the constructor without those
 * arguments.
 */
data class RoadPlanDetail(
    val id: Long,
    @SerializedName("client_create_id") val clientCreateId: String,
    val subject: Int,
    @SerializedName("field_id") val fieldId: Long,
    val name: String,
    @SerializedName("start_label") val startLabel: String = "",
    @SerializedName("display_origin_lat") val displayOriginLatitude: Double? = null,
    @SerializedName("display_origin_lng") val displayOriginLongitude: Double? = null,
    val status: String,
    @SerializedName("source_mode") val sourceMode: String,
    @SerializedName("rtk_quality_mode") val rtkQualityMode: String,
    @SerializedName("distance_m") val distanceMeters: Double,
    @SerializedName("start_lat") val startLatitude: Double? = null,
    @SerializedName("start_lng") val startLongitude: Double? = null,
    @SerializedName("feature_count") val featureCount: Int,
    @SerializedName("point_count") val pointCount: Int,
    @SerializedName("project_count") val projectCount: Int,
    val version: Int,
    val features: List<RoadFeature>,
    @SerializedName("created_at") val createdAt: Long = 0,
    @SerializedName("updated_at") val updatedAt: Long = 0,
    @SerializedName("completed_at") val completedAt: Long? = null,
)
