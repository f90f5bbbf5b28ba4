/*
 * Holds one recorded position fix for a road feature: segment, coordinates, time, source and
 * usage, plus optional GNSS quality values, with snake_case JSON keys mapped by Gson.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Only segment, lat, lng, timeMs, source, usage and fixType lack defaults, so Kotlin callers must
 * always pass them.
 */
data class RoadFeaturePoint(
    val segment: Int,
    val lat: Double,
    val lng: Double,
    @SerializedName("time_ms") val timeMs: Long,
    val source: String,
    val usage: String,
    @SerializedName("accuracy_m") val accuracyMeters: Double? = null,
    @SerializedName("speed_mps") val speedMetersPerSecond: Double? = null,
    @SerializedName("bearing_deg") val bearingDegrees: Double? = null,
    @SerializedName("satellites_used") val satellitesUsed: Int? = null,
    @SerializedName("fix_type") val fixType: String,
    val hdop: Double? = null,
    @SerializedName("correction_age_s") val correctionAgeSeconds: Double? = null,
    val role: String? = null,
)
