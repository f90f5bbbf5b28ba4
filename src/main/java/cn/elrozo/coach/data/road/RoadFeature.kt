package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * clientId is serialized as client_id; points default to empty and template to null.
 */
data class RoadFeature(
    @SerializedName("client_id") val clientId: String,
    val sort: Int,
    val type: RoadFeatureType,
    val name: String,
    val template: RoadFeatureTemplate? = null,
    val points: List<RoadFeaturePoint> = emptyList()
)
