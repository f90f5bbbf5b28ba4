/*
 * Holds the server's reply to a route submission: stored id, route uuid, version, status, sha256
 * and updated_at.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsRouteSubmitResult(
    val id: Long,
    @SerializedName("route_uuid") val routeUuid: String,
    val version: Int,
    val status: String,
    val sha256: String,
    @SerializedName("updated_at") val updatedAt: Long,
)
