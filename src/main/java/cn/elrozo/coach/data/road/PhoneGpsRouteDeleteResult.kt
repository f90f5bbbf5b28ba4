/*
 * Gson-mapped outcome of a route delete: its id, route_uuid and deleted flag.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsRouteDeleteResult(
  val id: Long,
  @SerializedName("route_uuid") val routeUuid: String,
  val deleted: Boolean,
)
