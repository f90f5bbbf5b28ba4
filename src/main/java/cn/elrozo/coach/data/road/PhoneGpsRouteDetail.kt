/*
 * Carries one phone GPS route's full record as Gson maps it from snake_case JSON keys, with the
 * route content kept as the raw body_json string beside its sha256 and version.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * The last three fields have Kotlin defaults of false, 0 and 0 for direct construction.
 */
data class PhoneGpsRouteDetail(
  val id: Long,
  @SerializedName("route_uuid") val routeUuid: String,
  @SerializedName("field_id") val fieldId: Long,
  val name: String,
  @SerializedName("product_line") val productLine: String,
  @SerializedName("schema_kind") val schemaKind: String,
  @SerializedName("schema_version") val schemaVersion: Int,
  @SerializedName("coord_sys") val coordSys: String,
  val status: String,
  val version: Int,
  val sha256: String,
  @SerializedName("body_json") val bodyJson: String,
  @SerializedName("exam_ready") val examReady: Boolean = false,
  @SerializedName("use_count") val useCount: Long = 0L,
  @SerializedName("updated_at") val updatedAt: Long = 0L,
)
