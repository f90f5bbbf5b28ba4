/*
 * Holds the fields for creating a road plan; Gson maps three properties to snake_case JSON keys.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class RoadPlanCreateRequest(
    @SerializedName("client_create_id") val clientCreateId: String,
    val subject: Int,
    @SerializedName("field_id") val fieldId: Long,
    val name: String,
    @SerializedName("start_label") val startLabel: String = "",
)
