/*
 * Carries a road plan to be saved; Gson maps the properties to the snake_case JSON keys named in
 * the SerializedName annotations.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Only the two display origin coordinates may be null, and every field has to be passed in.
 */
data class RoadPlanSaveRequest(
    val id: Long,
    val version: Int,
    val name: String,
    @SerializedName("field_id") val fieldId: Long,
    @SerializedName("start_label") val startLabel: String,
    @SerializedName("display_origin_lat") val displayOriginLatitude: Double?,
    @SerializedName("display_origin_lng") val displayOriginLongitude: Double?,
    val complete: Boolean,
    val features: List<RoadFeature>,
)
