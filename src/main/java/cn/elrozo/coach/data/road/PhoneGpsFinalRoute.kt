package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * KM3 phone GPS final route document. JSON field names are the backend contract.
 */
data class PhoneGpsFinalRoute(
    @SerializedName("schema_kind") val schemaKind: String = "km3_phone_gps_route",
    @SerializedName("schema_version") val schemaVersion: Int = 3,
    @SerializedName("route_uuid") val routeUuid: String,
    @SerializedName("product_line") val productLine: String = "phone_gps",
    @SerializedName("coord_sys") val coordSys: String = "wgs84",
    @SerializedName("field_id") val fieldId: Long,
    val name: String,
    @SerializedName("track_path") val trackPath: List<PhoneGpsTrackPoint> = emptyList(),
    @SerializedName("route_steps") val routeSteps: List<PhoneGpsRouteStep>,
    @SerializedName("confirmed_at_ms") val confirmedAtMs: Long,
)
