package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/** KM3 只读标注包。 */
data class Km3Annotations(
    @SerializedName("route_uses")
    val routeUses: List<Km3RouteUse> = emptyList(),
    @SerializedName("composition_confirmed")
    val compositionConfirmed: Boolean = false,
    @SerializedName("lane_transitions")
    val laneTransitions: List<Km3LaneTransition>? = null,
    val projects: List<Km3ProjectAnnotation> = emptyList(),
    val crosswalks: List<Km3CrosswalkAnnotation> = emptyList(),
)
