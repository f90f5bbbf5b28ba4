package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * clientId is serialized as client_id; points default to empty and template to null. Every field
 * has a default, so Gson builds it through the no-arg constructor and a missing key keeps these.
 */
data class RoadFeature(
    @SerializedName("client_id") val clientId: String = "",
    val sort: Int = 0,
    val type: RoadFeatureType = RoadFeatureType.GROUP,
    val name: String = "",
    val template: RoadFeatureTemplate? = null,
    val points: List<RoadFeaturePoint> = emptyList()
)
