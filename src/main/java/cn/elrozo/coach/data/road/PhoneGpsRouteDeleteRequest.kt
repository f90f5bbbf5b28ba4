/*
 * Body of the delete call, which names the route by both numeric id and route_uuid, plus the
 * version the caller expects.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsRouteDeleteRequest(
    val id: Long,
    @SerializedName("route_uuid") val routeUuid: String,
    @SerializedName("expected_version") val expectedVersion: Int,
)
