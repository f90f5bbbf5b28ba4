/*
 * Edit request body with an optimistic version and snake_case JSON names for two fields.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class RoadPlanEditRequest(
    val id: Long,
    val version: Int,
    val name: String,
    @SerializedName("field_id") val fieldId: Long,
    @SerializedName("start_label") val startLabel: String,
)
