/*
 * Holds one route's summary record as read from JSON through Gson. Each @SerializedName maps a
 * snake_case key onto its camelCase property, and properties without the annotation use their own
 * names as keys.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsRouteSummary(
    val id: Long,
    @SerializedName("route_uuid") val routeUuid: String,
    @SerializedName("field_id") val fieldId: Long,
    val name: String,
    @SerializedName("product_line") val productLine: String,
    @SerializedName("schema_kind") val schemaKind: String,
    @SerializedName("schema_version") val schemaVersion: Int,
    @SerializedName("coord_sys") val coordSys: String,
    val status: String,
    val version: Int,
    val sha256: String,
    @SerializedName("distance_m") val distanceMeters: Double = 0.0,
    @SerializedName("point_count") val pointCount: Int = 0,
    @SerializedName("marker_count") val markerCount: Int = 0,
    @SerializedName("project_count") val projectCount: Int = 0,
    @SerializedName("exam_ready") val examReady: Boolean = false,
    @SerializedName("use_count") val useCount: Long = 0,
    @SerializedName("updated_at") val updatedAt: Long = 0,
)
