/*
 * Holds the outcome of writing a road plan, which Gson maps from snake_case JSON keys through
 * @SerializedName; only the start coordinates are nullable.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class RoadPlanWriteResult(
  val id: Long,
  val version: Int,
  val status: String,
  @SerializedName("distance_m") val distanceMeters: Double,
  @SerializedName("start_lat") val startLatitude: Double? = null,
  @SerializedName("start_lng") val startLongitude: Double? = null,
  @SerializedName("feature_count") val featureCount: Int,
  @SerializedName("point_count") val pointCount: Int,
  @SerializedName("project_count") val projectCount: Int,
  @SerializedName("source_mode") val sourceMode: String,
  @SerializedName("rtk_quality_mode") val rtkQualityMode: String,
)
