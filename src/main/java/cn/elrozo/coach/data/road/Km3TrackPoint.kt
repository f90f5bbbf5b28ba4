/*
 * Holds one recorded position fix that Gson maps to JSON. Fields with units use suffixed keys such
 * as altitude_m or time_ms.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * When built in Kotlin, receiver metrics default to null if omitted. The sequence, segment, the
 * three enums, the coordinates and both timestamps must always be given.
 */
data class Km3TrackPoint(
    val sequence: Long,
    val segment: Int,
    val usage: Km3TrackUsage,
    val source: Km3TrackSource,
    val quality: Km3TrackQuality,
    val latitude: Double,
    val longitude: Double,
    @SerializedName("altitude_m") val altitudeMeters: Double? = null,
    @SerializedName("accuracy_m") val accuracyMeters: Double? = null,
    @SerializedName("speed_mps") val speedMetersPerSecond: Double? = null,
    @SerializedName("bearing_deg") val bearingDegrees: Double? = null,
    @SerializedName("visible_satellites") val visibleSatellites: Int? = null,
    @SerializedName("used_satellites") val usedSatellites: Int? = null,
    val hdop: Double? = null,
    @SerializedName("correction_age_s") val correctionAgeSeconds: Double? = null,
    @SerializedName("time_ms") val timeMs: Long,
    @SerializedName("elapsed_realtime_nanos") val elapsedRealtimeNanos: Long
)
