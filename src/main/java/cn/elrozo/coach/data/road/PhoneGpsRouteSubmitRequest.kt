/*
 * Holds a phone GPS route upload: its uuid, expected version, field id, name, fixed schema
 * descriptors, the route body as a JSON string and that body's sha256.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * productLine, schemaKind, schemaVersion and coordSys have fixed defaults, so callers usually pass
 * only the route identity, version, field, name, body and hash.
 */
data class PhoneGpsRouteSubmitRequest(
    @SerializedName("route_uuid") val routeUuid: String,
    @SerializedName("expected_version") val expectedVersion: Int,
    @SerializedName("field_id") val fieldId: Long,
    val name: String,
    @SerializedName("product_line") val productLine: String = "phone_gps",
    @SerializedName("schema_kind") val schemaKind: String = "km3_phone_gps_route",
    @SerializedName("schema_version") val schemaVersion: Int = 3,
    @SerializedName("coord_sys") val coordSys: String = "wgs84",
    @SerializedName("body_json") val bodyJson: String,
    val sha256: String,
)
