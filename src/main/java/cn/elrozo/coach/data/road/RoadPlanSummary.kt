/*
 * Summarizes a saved road plan; Gson reads each snake_case JSON key named in a SerializedName
 * annotation into its camelCase property.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Only startLabel, the start coordinates and the three timestamps have defaults, so Kotlin callers
 * may leave them out. The nullable ones default to null, and createdAt and updatedAt default to
 * zero.
 */
data class RoadPlanSummary(
    val id: Long,
    @SerializedName("client_create_id") val clientCreateId: String,
    val subject: Int,
    @SerializedName("field_id") val fieldId: Long,
    val name: String,
    @SerializedName("start_label") val startLabel: String = "",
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
    @SerializedName("created_at") val createdAt: Long = 0L,
    @SerializedName("updated_at") val updatedAt: Long = 0L,
    @SerializedName("completed_at") val completedAt: Long? = null,
)
